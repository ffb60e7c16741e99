/*
 * Serializes a wish to JSON with WishSerializer22 when DmzGeneration.modern() is true and with the
 * wish's own toJson otherwise. WishLists uses it to inspect skill and TP wishes.
 */
package de.sylaria.dmzbetterballs.core;

import com.dragonminez.common.wish.Wish;

import de.sylaria.dmzbetterballs.compat.dmz22.WishSerializer22;
import de.sylaria.dmzbetterballs.mixin.DmzGeneration;

public final class WishSerializationCompat {
    private WishSerializationCompat() {}

    public static String toJson(Wish wish) {
        return DmzGeneration.modern() ? WishSerializer22.toJson(wish) : wish.toJson();
    }
}
