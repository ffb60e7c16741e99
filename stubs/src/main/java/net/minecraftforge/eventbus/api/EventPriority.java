// Stand-in for Forge EventBus's EventPriority: listener order, HIGHEST first; entries also mark priority groups in listener lists.
package net.minecraftforge.eventbus.api;

public enum EventPriority implements IEventListener {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST;

    @Override
    public void invoke(Event event) {}
}
