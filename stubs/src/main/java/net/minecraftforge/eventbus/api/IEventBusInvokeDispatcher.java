// Stand-in for Forge EventBus's IEventBusInvokeDispatcher: decides how each listener of a post is called.
package net.minecraftforge.eventbus.api;

public interface IEventBusInvokeDispatcher {
    void invoke(IEventListener listener, Event event);
}
