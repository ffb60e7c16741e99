// Stand-in for DragonMineZ's Wish: a dragon wish row (name and description are translation keys) granted to a player.
package com.dragonminez.common.wish;

import com.dragonminez.common.util.gson.GsonUtils;

import net.minecraft.server.level.ServerPlayer;

public abstract class Wish {
    private final String type;
    private final String name;
    private final String description;

    protected Wish(String type, String name, String description) {
        this.type = type;
        this.name = name;
        this.description = description;
    }

    public String getType() { return type; }
    public String getName() { return name; }
    public String getDescription() { return description; }

    /** The wish as its network JSON (with its "type"). */
    public String toJson() { return GsonUtils.NETWORK.toJson(this, Wish.class); }

    public abstract void grant(ServerPlayer player);
}
