// Stand-in for DragonMineZ's HealContext: marks heals made by the system or by an ally's technique on this thread.
package com.dragonminez.common.combat;

public final class HealContext {
    private static final ThreadLocal<String> KIND = new ThreadLocal<>();

    private HealContext() {}

    public static boolean isSystemHeal() { return "system".equals(KIND.get()); }
    public static boolean isAllyTechniqueHeal() { return "ally".equals(KIND.get()); }

    /** Runs a heal marked as kind ("system" or "ally"). */
    public static void run(String kind, Runnable heal) {
        String previous = KIND.get();
        KIND.set(kind);
        try { heal.run(); } finally { if (previous == null) KIND.remove(); else KIND.set(previous); }
    }
}
