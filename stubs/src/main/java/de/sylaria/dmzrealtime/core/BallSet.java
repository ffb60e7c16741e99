// Stand-in for dmzrealtime's BallSet: the dragon-ball sets whose wishes start a real-time cooldown.
package de.sylaria.dmzrealtime.core;

public enum BallSet {
    EARTH("earth", 24L * 3_600_000L), NAMEK("namek", 48L * 3_600_000L), SUPER("super", 72L * 3_600_000L);

    private final String id;
    private final long duration;

    BallSet(String id, long duration) { this.id = id; this.duration = duration; }

    public String id() { return id; }

    /** Cooldown length in milliseconds. */
    public long duration() { return duration; }

    /** The set with this id (DragonMineZ's DragonDefinition.getBallSetId(): earth, namek, super); null for others. */
    public static BallSet byId(String id) {
        for (BallSet set : values()) if (set.id.equals(id)) return set;
        return null;
    }
}
