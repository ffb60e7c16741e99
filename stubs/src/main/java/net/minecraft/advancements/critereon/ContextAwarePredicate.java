// Stand-in for Minecraft's ContextAwarePredicate (SRG names): an entity condition; ANY accepts everything.
package net.minecraft.advancements.critereon;

public class ContextAwarePredicate {
    /** ANY */
    public static final ContextAwarePredicate f_285567_ = new ContextAwarePredicate();

    /** Host: a condition other than ANY (its details are not modelled). */
    public ContextAwarePredicate() {}
}
