// Stand-in for Forge EventBus's IEventBus: listener registration and posting.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    void unregister(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** Runs the listeners; true when the event ended canceled. */
    boolean post(Event event);

    /** Hands every listener (priority markers included) to the dispatcher, which decides whether to run it. */
    boolean post(Event event, IEventBusInvokeDispatcher dispatcher);
}
