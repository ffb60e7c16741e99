// Stand-in for dmzultra's Space Super Shenron wish catalogue: offered ids, menu lines, refusals and grants.
package com.dmzultra.space.balls;

import com.dmzultra.ultraqol.wish.QolWishes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class WishService {
    static final String UNBOUND = "space_unbound";
    static final String FORTUNE = "space_fortune";
    static final String RECALL = "space_recall";
    private static final List<String> NATIVE = List.of(UNBOUND, FORTUNE, RECALL);

    private WishService() {}

    /** Ids offered to this player, in menu order. */
    public static List<String> ids(ServerPlayer player) {
        List<String> ids = new ArrayList<>(NATIVE);
        ids.add(QolWishes.NIGHT_VISION);
        return List.copyOf(ids);
    }

    /** One line per offered id; ids without a native wish get a plain placeholder line. */
    public static List<BallNet.WishLine> lines(ServerPlayer player) {
        List<BallNet.WishLine> lines = new ArrayList<>();
        for (String id : ids(player)) {
            Component why = refusal(player, id, 0);
            lines.add(new BallNet.WishLine(id, why == null, Component.m_237115_("wish.dmzultra.space." + id),
                    Component.m_237115_("wish.dmzultra.space." + id + ".desc"), why, chooser(id),
                    QolWishes.owns(id) ? "qol" : "space", 1));
        }
        return List.copyOf(lines);
    }

    /** Why the wish cannot be made with that choice, or null when it can. */
    public static Component refusal(ServerPlayer player, String id, int choice) {
        Component why = null;
        if (!NATIVE.contains(id) && !QolWishes.owns(id)) why = Component.m_237115_("gui.dmzultra.space.wish.why.unknown");
        else if (UNBOUND.equals(id) && UnboundRelease.maxed(player)) why = Component.m_237115_("gui.dmzultra.space.wish.why.maxed");
        else if (chooser(id) > 0 && (choice < 0 || choice >= player.f_8924_.m_6846_().m_11314_().size()))
            why = Component.m_237115_("gui.dmzultra.space.wish.why.target");
        return why;
    }

    /** Grants the wish; its name, or null when refused. */
    public static Component grant(ServerPlayer player, String id, int target, int epoch) {
        Component granted;
        if (QolWishes.owns(id)) granted = QolWishes.grant(player, id, epoch);
        else if (refusal(player, id, target) != null) granted = null;
        else granted = switch (id) {
            case UNBOUND -> UnboundRelease.apply(player);
            case FORTUNE -> {
                player.m_6756_(500);
                yield Component.m_237115_("wish.dmzultra.space.space_fortune");
            }
            default -> {
                ServerPlayer chosen = player.f_8924_.m_6846_().m_11314_().get(target);
                chosen.m_213846_(Component.m_237110_("message.dmzultra.space.recalled", player.m_20148_().toString()));
                yield Component.m_237115_("wish.dmzultra.space.space_recall");
            }
        };
        return granted;
    }

    /** Number of targets the wish asks for (0 = none). */
    private static int chooser(String id) { return RECALL.equals(id) ? 1 : 0; }
}
