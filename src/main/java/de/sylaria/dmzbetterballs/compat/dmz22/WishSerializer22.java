/*
 * Serializes a wish to JSON with DMZ's network Gson instance, typed as the Wish base class.
 */
package de.sylaria.dmzbetterballs.compat.dmz22;

import com.dragonminez.common.util.gson.GsonUtils;
import com.dragonminez.common.wish.Wish;

public final class WishSerializer22 {
    private WishSerializer22() {}

    public static String toJson(Wish wish) {
        return GsonUtils.NETWORK.toJson(wish, Wish.class);
    }
}
