/*
 * Runs a two-step handshake that ties a client's wish menu to one summon and one row order before
 * ordinal picks are accepted. opened stores a pending opening and sends Begin; identify checks the
 * client's Open reply against it and the live dragon, matches the client's row hash to the native
 * or displayed order, stores a Session and sends Ready with a ticket. accept translates picks
 * through that Session into catalog indices and discards it; a ticketless request passes only when
 * no binding, tracking or configured wish is involved.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;
import com.yami.dmzsparking.dragonballs.DragonWishes;

import de.sylaria.dmzbetterballs.compat.noea.WishNetwork;
import de.sylaria.dmzbetterballs.core.PotentialWish;
import de.sylaria.dmzbetterballs.core.Rewards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.IntFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.PacketDistributor;

/**
 * Converts the native ordinal wire packet into a protected menu interaction. The server
 * ticket is issued only after it has identified a summon that has not granted its wish yet.
 */
public final class MenuConfirmations {
    public interface BoundPacket {
        UUID betterballs$ticket();
        void betterballs$bind(UUID ticket);
    }

    /**
     * generation is random per opening, so a reply to an earlier opening does not match.
     */
    private record Opening(UUID summon, WishMenuBinding binding, UUID generation) {}
    record Row(int index, String id) {}
    record Session(UUID ticket, WishMenuBinding binding, List<Row> rows, int limit) {
        /**
         * Returns null on a ticket, binding or limit mismatch, an empty or oversized pick list, an
         * out-of-range position, or a row whose catalog id changed. Example: with a potential row
         * hidden at catalog index 2, client pick 2 resolves to catalog index 3.
         */
        List<Integer> resolve(UUID presented, WishMenuBinding current, int currentLimit,
                List<Integer> picks, int catalogSize, IntFunction<String> currentId) {
            if (!ticket.equals(presented) || !binding.equals(current) || limit != currentLimit
                    || picks.isEmpty() || picks.size() > limit) return null;
            ArrayList<Integer> translated = new ArrayList<>(picks.size());
            for (Integer index : picks) {
                if (index == null || index < 0 || index >= rows.size()) return null;
                Row row = rows.get(index);
                if (row.index < 0 || row.index >= catalogSize || !row.id.equals(currentId.apply(row.index))) return null;
                translated.add(row.index);
            }
            return List.copyOf(translated);
        }
    }
    private static final Map<ServerPlayer, Opening> pending = new WeakHashMap<>();
    private static final Map<ServerPlayer, Session> issued = new WeakHashMap<>();

    static void opened(ServerPlayer player, DragonWishEntity dragon, WishMenuBinding binding) {
        // A new opening cancels any earlier opening or unused session.
        invalidate(player);
        Opening opening = new Opening(dragon.m_20148_(), binding, UUID.randomUUID());
        pending.put(player, opening);
        WishNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MenuProtocol.Begin(opening.summon, opening.generation));
    }

    public static void invalidate(ServerPlayer player) { pending.remove(player); issued.remove(player); }

    public static String displayHash(List<? extends Wish> rows) {
        return namesHash(rows.stream().map(Wish::getName).toList());
    }
    public static String namesHash(List<String> names) {
        StringBuilder encoded = new StringBuilder();
        // Length prefixes keep different lists from encoding alike: ["ab","c"] gives "2/ab1/c"
        // while ["a","bc"] gives "1/a2/bc".
        for (String name : names) encoded.append(name.length()).append('/').append(name);
        return WishMenuBinding.digest(encoded.toString());
    }

    public static void identify(ServerPlayer player, MenuProtocol.Open request) {
        Opening opening = pending.get(player);
        // The summon must be a dragon in the player's level that has not granted its wish and
        // whose owner name equals the player's name.
        if (opening == null || !opening.generation.equals(request.generation())
                || !opening.summon.equals(request.summon())
                || !(player.m_284548_().m_8791_(opening.summon) instanceof DragonWishEntity dragon)
                || dragon.hasGrantedWish() || !dragon.getOwnerName().equals(player.m_7755_().getString())) return;
        // Removed before the binding check, so each opening gets at most one attempt.
        pending.remove(player);
        WishMenuBinding live = WishMenuBinding.current(player, dragon);
        if (!Objects.equals(live, opening.binding)) return;
        UUID ticket = UUID.randomUUID();
        // With no binding, a ticket is sent but no session is stored, so accept returns null for
        // it.
        if (live != null) {
            DragonDefinition definition = dragon.getDragonDefinition();
            List<Wish> catalog = WishManager.getAllWishes().get(definition.getWishScreenId());
            if (catalog == null) return;
            ArrayList<String> nativeNames = new ArrayList<>(catalog.size());
            ArrayList<Row> nativeRows = new ArrayList<>(catalog.size());
            ArrayList<String> displayNames = new ArrayList<>(catalog.size());
            ArrayList<Row> displayRows = new ArrayList<>(catalog.size());
            for (int i = 0; i < catalog.size(); i++) {
                Wish wish = catalog.get(i);
                String nativeName = wish.getName();
                Row row = new Row(i, wish instanceof ConfiguredWish personal ? personal.stableId : nativeName);
                nativeNames.add(nativeName); nativeRows.add(row);
                String shown = nativeName;
                // On super_shenron a PotentialWish shows the player's next potential tier and is
                // left out of the displayed order when next is 0; the native order keeps every
                // row.
                if (wish instanceof PotentialWish && "super_shenron".equals(definition.getWishScreenId())) {
                    int next = Rewards.next(Rewards.potential(player));
                    if (next == 0) continue;
                    shown = "wish.dmzbetterdragonballs.potential" + next + ".name";
                }
                displayNames.add(shown); displayRows.add(row);
            }
            List<Row> rows;
            // An unmatched row hash issues nothing.
            if (namesHash(displayNames).equals(request.rows())) rows = displayRows;
            else if (namesHash(nativeNames).equals(request.rows())) rows = nativeRows;
            else return;
            int limit = limit(dragon);
            if (limit <= 0 || limit != request.limit()) return;
            issued.put(player, new Session(ticket, live, List.copyOf(rows), limit));
        }
        WishNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MenuProtocol.Ready(request.screen(), ticket, live != null));
    }

    private static int limit(DragonWishEntity dragon) {
        // The nested class is loaded only on first use, after the mod check has passed.
        if (ModList.get().isLoaded("dmzsparking")) return Sparking.limit(dragon);
        return dragon.getDragonDefinition().getWishCount();
    }

    private static final class Sparking {
        static int limit(DragonWishEntity dragon) { return DragonWishes.countOf(dragon); }
    }

    public static List<Integer> accept(ServerPlayer player, DragonWishEntity dragon, UUID ticket,
            List<Integer> picks) {
        WishMenuBinding current = WishMenuBinding.current(player, dragon);
        // Without a ticket, picks pass unchanged only if there is no live binding, the dragon is
        // untracked, the catalog holds no ConfiguredWish, and the binding permits the picks.
        if (ticket == null) {
            List<Wish> catalog = WishManager.getAllWishes().get(dragon.getDragonDefinition().getWishScreenId());
            return current == null && !WishMenuBinding.tracked(player, dragon.m_20148_())
                    && (catalog == null || catalog.stream().noneMatch(ConfiguredWish.class::isInstance))
                    && WishMenuBinding.permits(dragon, picks) ? picks : null;
        }
        Session session = issued.get(player);
        if (session == null || current == null) return null;
        List<Wish> catalog = WishManager.getAllWishes().get(dragon.getDragonDefinition().getWishScreenId());
        List<Integer> translated = session.resolve(ticket, current, limit(dragon), picks, catalog.size(), index -> {
            Wish wish = catalog.get(index);
            return wish instanceof ConfiguredWish custom ? custom.stableId : wish.getName();
        });
        if (translated == null) return null;
        // A successful translation consumes the session; a failed one leaves it in place.
        issued.remove(player);
        return translated;
    }

    private MenuConfirmations() {}
}
