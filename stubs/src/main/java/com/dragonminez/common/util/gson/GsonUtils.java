// Stand-in for DragonMineZ's GsonUtils: the Gson used on the network, with a "type"-keyed adapter for wishes.
package com.dragonminez.common.util.gson;

import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.AttributesWish;
import com.dragonminez.common.wish.wishes.CommandWish;
import com.dragonminez.common.wish.wishes.ItemWish;
import com.dragonminez.common.wish.wishes.SkillWish;
import com.dragonminez.common.wish.wishes.TPSWish;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializer;

import java.util.Map;

public final class GsonUtils {
    private static final Gson PLAIN = new Gson();
    private static final Map<String, Class<? extends Wish>> WISH_TYPES = Map.of(
            "tps", TPSWish.class, "skill", SkillWish.class, "command", CommandWish.class, "attributes", AttributesWish.class,
            "item", ItemWish.class);

    /** Wishes are written with their runtime fields (transient ones left out) and read back by "type". */
    public static final Gson NETWORK = new GsonBuilder()
            .registerTypeHierarchyAdapter(Wish.class, (JsonSerializer<Wish>) (wish, type, context) -> PLAIN.toJsonTree(wish))
            .registerTypeHierarchyAdapter(Wish.class, (JsonDeserializer<Wish>) (json, type, context) -> {
                JsonObject object = json.getAsJsonObject();
                JsonElement kind = object.get("type");
                Class<? extends Wish> target = kind == null ? null : WISH_TYPES.get(kind.getAsString());
                if (target == null) throw new JsonParseException("Unknown wish type " + kind);
                return PLAIN.fromJson(object, target);
            })
            .create();

    private GsonUtils() {}
}
