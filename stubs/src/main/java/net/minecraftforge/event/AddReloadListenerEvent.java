// Stand-in for Forge's AddReloadListenerEvent: posted as the data packs reload; mods add their reload listeners.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }

    /** Host: the listeners added, in order. */
    public List<PreparableReloadListener> standin$listeners() { return listeners; }
}
