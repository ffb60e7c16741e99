// Stand-in for Forge EventBus's IEventListener: one entry of an event's listener list.
package net.minecraftforge.eventbus.api;

public interface IEventListener {
    void invoke(Event event);
}
