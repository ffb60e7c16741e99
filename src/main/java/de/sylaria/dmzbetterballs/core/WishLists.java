/*
 * Rewrites the per-dragon wish lists after filtering them through NoeaAvailability. For porunga
 * and super_shenron it drops existing potential wishes, puts a fixed-size NativeTPWish in place of
 * one TP wish and, for super_shenron only, appends a PotentialWish. Then, for shenron, porunga and
 * super_shenron, it removes any old alignment wishes and inserts the three AlignmentWish entries.
 * New lists are built instead of editing the source ones, and rerunning on an already improved map
 * yields the same lists rather than duplicates.
 */
package de.sylaria.dmzbetterballs.core;

import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.TPSWish;
import com.google.gson.JsonParser;

import de.sylaria.dmzbetterballs.compat.NoeaAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

public final class WishLists {
    public static Map<String, List<Wish>> improve(Map<String, List<Wish>> source) {
        source = NoeaAvailability.availableWishes(source);
        HashMap<String, List<Wish>> result = new HashMap<>(source);
        for (Map.Entry<String, List<Wish>> entry : source.entrySet()) {
            String id = entry.getKey();
            if (!id.equals("porunga") && !id.equals("super_shenron")) continue;
            boolean superWish = id.equals("super_shenron"); ArrayList<Wish> list = new ArrayList<>(); boolean replaced = false;
            // If the list holds exactly one TP wish, that wish is replaced whatever its name.
            long tpCount = entry.getValue().stream().filter(w -> w instanceof TPSWish).count();
            for (Wish wish : entry.getValue()) {
                // Skill wishes of super_shenron are serialized and dropped when the JSON mentions
                // potentialunlock, which catches potential wishes from other sources. Because &&
                // binds tighter than ||, this test applies to super_shenron only.
                if (wish instanceof PotentialWish || wish.getName().equals("wish.dmzbetterdragonballs.potential.name") || superWish
                    && wish.getType().equals("skill") && WishSerializationCompat.toJson(wish).contains("potentialunlock")) continue;
                // Only the first matching TP wish becomes a NativeTPWish, worth 30,000,000 for
                // super_shenron and 15,000,000 for porunga. Later matches are kept as they are.
                if (wish instanceof TPSWish && (wish instanceof NativeTPWish || tpCount == 1 || wish.getName().equals(superWish ? "wish.dmzplus.super_shenron.power.name" : "wish.porunga.tps.name"))) {
                    if (!replaced) {
                        if (superWish && !(wish instanceof NativeTPWish)) LoggerFactory.getLogger("BetterDragonBalls").info("DMZ Plus effective Super TP wish = {} TP; source wish {}", JsonParser.parseString(WishSerializationCompat.toJson(wish)).getAsJsonObject().get("amount"), wish.getName());
                        list.add(new NativeTPWish(superWish ? 30_000_000 : 15_000_000)); replaced = true;
                    } else list.add(wish); continue;
                }
                list.add(wish);
            }
            // If no TP wish matched, a NativeTPWish is appended anyway.
            if (!replaced) list.add(new NativeTPWish(superWish ? 30_000_000 : 15_000_000));
            if (superWish) list.add(new PotentialWish());
            result.put(id, list);
        }
        for (Map.Entry<String, List<Wish>> entry : result.entrySet()) {
            if (!Set.of("shenron", "porunga", "super_shenron").contains(entry.getKey())) continue;
            ArrayList<Wish> list = new ArrayList<>(entry.getValue()); list.removeIf(w -> AlignmentWish.ours(w.getName()));
            // Alignment wishes go before a trailing potential wish. For example, [tp, potential]
            // becomes [tp, good, neutral, evil, potential].
            int insert = list.size(); if (insert > 0 && list.get(insert - 1).getName().equals("wish.dmzbetterdragonballs.potential.name")) insert--;
            list.addAll(insert, List.of(new AlignmentWish(100), new AlignmentWish(50), new AlignmentWish(0))); entry.setValue(list);
        }
        return result;
    }
}
