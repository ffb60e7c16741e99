// Stand-in for dmzultra's moment bus: listeners receive player moments (TP gains, custom beats) by source.
package com.dmzultra.engage;

import com.dragonminez.common.events.DMZEvent;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MomentBus {
    public enum Source { TP_GAINED, CUSTOM }

    public record Moment(ServerPlayer player, Source source, String key) {}

    private record Listener(String id, Set<Source> sources, Consumer<Moment> call) {}

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private MomentBus() {}

    /** Registers a listener that stays active regardless of feature toggles. */
    public static void listenAlways(String id, Set<Source> sources, Consumer<Moment> call) {
        LISTENERS.add(new Listener(id, Set.copyOf(sources), call));
    }

    /** Delivers the moment to every listener of its source; returns how many received it. */
    public static int post(Moment moment) {
        int delivered = 0;
        for (Listener listener : LISTENERS) {
            if (!listener.sources.contains(moment.source())) continue;
            listener.call.accept(moment);
            delivered++;
        }
        return delivered;
    }

    @SubscribeEvent
    public static void onTp(DMZEvent.TPGainEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && event.getTpGain() > 0) post(new Moment(player, Source.TP_GAINED, "tp_gained"));
    }
}
