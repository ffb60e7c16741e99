// Stand-in for DragonMineZ's DragonDefinition: a summonable dragon, its ball set, wish screen (catalog) and wish count.
package com.dragonminez.common.dragonball;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DragonDefinition {
    private static final Map<String, DragonDefinition> DEFINITIONS = new LinkedHashMap<>();

    static {
        register(new DragonDefinition("shenron", "earth", "shenron", 1));
        register(new DragonDefinition("porunga", "namek", "porunga", 3));
        register(new DragonDefinition("super_shenron", "super", "super_shenron", 2));
        register(new DragonDefinition("toronbo", "cereal", "shenron", 1));
    }

    private final String id;
    private final String ballSetId;
    private final String wishScreenId;
    private final int wishCount;

    public DragonDefinition(String id, String ballSetId, String wishScreenId, int wishCount) {
        this.id = id;
        this.ballSetId = ballSetId;
        this.wishScreenId = wishScreenId;
        this.wishCount = wishCount;
    }

    public static void register(DragonDefinition definition) { DEFINITIONS.put(definition.id, definition); }
    public static DragonDefinition get(String id) { return id == null ? null : DEFINITIONS.get(id); }
    public static Collection<DragonDefinition> all() { return DEFINITIONS.values(); }

    public String getId() { return id; }
    public String getBallSetId() { return ballSetId; }
    /** The catalog (wish list) key this dragon's menu shows. */
    public String getWishScreenId() { return wishScreenId; }
    public int getWishCount() { return wishCount; }
}
