/*
 * Captures, when a player opens a dragon's wish menu, the character, dragon, ball set and menu
 * rows that menu was built for, so later code can check that a selection still refers to it. Each
 * main-hand interaction stores a binding per player and a row history per dragon. current
 * re-derives the binding and returns it only if nothing changed, and permits rejects slots whose
 * rows shifted between openings. Profiles come from optional character mods or default to vanilla,
 * and scopes are SHA-256 digests of these identifiers.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;
import com.inmopx.dmzcharacterslots.api.CharacterSlotApi;

import de.sylaria.dmzbetterballs.compat.noea.NoeaCatalog;
import de.sylaria.dmzbetterballs.core.WishSerializationCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/** Confirmed custom wish menu contract for a specific active character and dragon. */
@Mod.EventBusSubscriber(modid = "dmzbetterdragonballs")
public record WishMenuBinding(UUID player, String profile, UUID summon, String provider, String ballSet, String catalog) {
    /**
     * Weak keys let entries go with their players and dragons; a value in opened is null when the
     * opened menu produced no binding.
     */
    private static final Map<ServerPlayer, WishMenuBinding> opened = new WeakHashMap<>();
    private static final Map<DragonWishEntity, MenuHistory> histories = new WeakHashMap<>();
    /**
     * Accumulates across openings of one dragon; identityChanged, personal and the ambiguous bits
     * are only ever set, never cleared.
     */
    private static final class MenuHistory {
        List<String> previous;
        UUID player;
        String profile;
        String provider;
        String set;
        boolean personal;
        boolean identityChanged;
        final BitSet ambiguous = new BitSet();

        void observe(List<String> rows, UUID owner, String character, String dragon, String ballSet, boolean hasCustom) {
            if (previous != null) {
                identityChanged |= !owner.equals(player) || !Objects.equals(character, profile)
                        || !dragon.equals(provider) || !Objects.equals(ballSet, set);
                // For example, previous rows [A, B, C] and new rows [A, X] mark index 1 as changed
                // and index 2 as removed; rows appended beyond the old size are not marked.
                for (int i = 0; i < Math.min(previous.size(), rows.size()); i++) if (!previous.get(i).equals(rows.get(i))) ambiguous.set(i);
                if (rows.size() < previous.size()) ambiguous.set(rows.size(), previous.size());
            }
            previous = rows; player = owner; profile = character; provider = dragon; set = ballSet;
            personal |= hasCustom;
        }
    }

    /** Rejects selections in personal menus whose identity or rows changed between openings. */
    public static boolean permits(DragonWishEntity dragon, List<Integer> selections) {
        var history = histories.get(dragon);
        // Menus that never showed a custom wish are not checked; otherwise any null, negative or
        // ambiguous slot rejects the whole selection.
        if (history == null || !history.personal) return true;
        if (history.identityChanged) return false;
        for (var slot : selections) {
            if (slot == null || slot < 0 || history.ambiguous.get(slot)) return false;
        }
        return true;
    }

    static String digest(String value) {
        // Lowercase hex of SHA-256, always 64 characters; every Java platform must provide
        // SHA-256, so the catch is not expected to run.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    private static WishMenuBinding snapshot(ServerPlayer player, DragonWishEntity dragon, boolean opening) {
        DragonDefinition def = dragon.getDragonDefinition();
        if (def == null) return null;
        List<Wish> list = WishManager.getAllWishes().get(def.getWishScreenId());
        if (list == null) list = List.of();
        boolean personal = list.stream().anyMatch(w -> w instanceof ConfiguredWish);
        // Outside an opening, a menu without custom wishes is dropped before any profile lookup or
        // hashing.
        if (!opening && !personal) return null;
        var profile = profile(player);
        // Custom wishes contribute their stored definition hash and others a digest of their JSON,
        // so changing any row changes the catalog digest.
        var rows = list.stream().map(wish -> wish instanceof ConfiguredWish w ? w.definitionHash : digest(WishSerializationCompat.toJson(wish))).toList();
        // History is updated only on openings, including menus without custom wishes, so current
        // never alters it.
        if (opening) histories.computeIfAbsent(dragon, unused -> new MenuHistory()).observe(rows, player.m_20148_(), profile, def.getId(), def.getBallSetId(), personal);
        if (!personal || profile == null) return null;
        return new WishMenuBinding(player.m_20148_(), profile, dragon.m_20148_(), def.getId(), def.getBallSetId(), digest(String.join("", rows)));
    }

    private static class Slots {
        static String active(ServerPlayer player) {
            // The active character counts only if it belongs to this player; otherwise the result
            // is null, which checkedScope rejects.
            return CharacterSlotApi.get().getActiveCharacter(player)
                    .filter(profile -> player.m_20148_().equals(profile.playerId))
                    .map(profile -> profile.characterId)
                    .map(UUID::toString)
                    .orElse(null);
        }
    }

    /** Resolves the active character scope; "vanilla" when no supported character-slot mod is present. */
    public static String profile(ServerPlayer player) {
        // The character-slot mod takes precedence; the other mod is used only at exact version
        // 0.7.0, and it falls back to vanilla when its slots are disabled.
        if (ModList.get().isLoaded("dmzcharacterslots")) return Slots.active(player);
        var ultra = ModList.get().getModContainerById("dmzultra");
        if (ultra.isPresent() && ultra.get().getModInfo().getVersion().toString().equals("0.7.0")) return UltraSlots.profile(player);
        return "vanilla";
    }

    private static class UltraSlots {
        static String profile(ServerPlayer player) {
            return com.dmzultra.slots.api.Slots.enabled() ? "ultra-" + com.dmzultra.slots.api.Slots.characterId(player) : "vanilla";
        }
    }

    /** Canonical settlement scope. Ultra profiles check the vanilla scope before their own. */
    public static String checkedScope(ServerPlayer player, String profile, String provider, String ballSet) throws IOException {
        return checkedScope(player, profile, provider, ballSet, null);
    }
    public static String checkedScope(ServerPlayer player, String profile, String provider, String ballSet, UUID verifiedContinuation) throws IOException {
        if (profile == null) throw new IOException("No active wish character");
        var run = WishServerRun.get(player.f_8924_);
        // The vanilla scope is checked without the continuation id; only the profile's own scope
        // receives it.
        if (profile.startsWith("ultra-")) run.check(scope(player.m_20148_(), "vanilla", provider, ballSet));
        var scope = scope(player.m_20148_(), profile, provider, ballSet);
        run.check(scope, verifiedContinuation);
        return scope;
    }

    /** Digest of player, profile, provider and ball set. */
    public static String scope(UUID player, String profile, String provider, String ballSet) {
        // Newlines separate the fields, so profile "ab" with provider "c" hashes differently from
        // "a" with "bc".
        return digest(player + "\n" + profile + "\n" + provider + "\n" + ballSet);
    }

    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Only the main hand is handled, since Forge fires this event once per hand, and only when
        // the dragon's owner name matches the player's.
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof DragonWishEntity dragon
                && dragon.getOwnerName().equals(player.m_7755_().getString())
                && event.getHand() == InteractionHand.MAIN_HAND) {
            var menu = snapshot(player, dragon, true);
            // A null binding is stored too and replaces any earlier one, so current and tracked
            // then fail for this player.
            opened.put(player, menu);
            MenuConfirmations.opened(player, dragon, menu);
        }
    }

    @SubscribeEvent public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) invalidate(player);
    }
    /** Drops the menu, confirmation and compat state held for the player. */
    public static void invalidate(ServerPlayer player) {
        opened.remove(player);
        MenuConfirmations.invalidate(player);
        if (ModList.get().isLoaded("noeabosses")) NoeaCatalog.invalidate(player);
        var ultra = ModList.get().getModContainerById("dmzultra");
        if (ultra.isPresent() && "0.7.0".equals(ultra.get().getModInfo().getVersion().toString())) {
            CraftedWishes.invalidate(player);
            UltraSpaceGrants.invalidate(player);
        }
    }

    public static boolean tracked(ServerPlayer player, UUID summon) {
        var menu = opened.get(player);
        return menu != null && menu.summon().equals(summon);
    }

    /** Returns the exact snapshot only when the definition and custom hash are unchanged. */
    public static WishMenuBinding current(ServerPlayer player, DragonWishEntity dragon) {
        var stored = opened.get(player);
        // Record equality compares all six components, so a different summon, character, provider,
        // ball set or row list returns null.
        return stored != null && stored.equals(snapshot(player, dragon, false)) ? stored : null;
    }
}
