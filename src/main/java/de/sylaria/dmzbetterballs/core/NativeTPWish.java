/*
 * A TPSWish whose translation keys embed the amount: for example, amount 5 gives keys ending in
 * tp5.name and tp5.desc.
 */
package de.sylaria.dmzbetterballs.core;

import com.dragonminez.common.wish.wishes.TPSWish;

public final class NativeTPWish extends TPSWish {
    public NativeTPWish(int amount) {
        super("wish.dmzbetterdragonballs.tp" + amount + ".name", "wish.dmzbetterdragonballs.tp" + amount + ".desc", amount);
    }
}
