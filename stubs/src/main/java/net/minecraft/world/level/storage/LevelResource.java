// Stand-in for Minecraft's LevelResource (SRG names): well-known paths inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** PLAYER_DATA_DIR */
    public static final LevelResource f_78176_ = new LevelResource("playerdata");
    /** LEVEL_DATA_FILE */
    public static final LevelResource f_78178_ = new LevelResource("level.dat");
    /** ROOT */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** getId */
    public String m_78187_() { return id; }

    @Override public String toString() { return "/" + id; }
}
