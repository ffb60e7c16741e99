// Stand-in for Forge EventBus's Event: base of all events, with cancelling for @Cancelable event classes.
package net.minecraftforge.eventbus.api;

/**
 * Unlike Forge's Event, this stub has no result (getResult, setResult, hasResult) and no phase.
 */
public class Event {
    private static final ClassValue<Boolean> CANCELABLE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            for (Class<?> c = type; c != null; c = c.getSuperclass())
                if (c.isAnnotationPresent(Cancelable.class)) return true;
            return false;
        }
    };
    private boolean canceled;

    public Event() {}

    public boolean isCancelable() {
        return CANCELABLE.get(getClass());
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable())
            throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: "
                    + getClass().getCanonicalName());
        canceled = cancel;
    }
}
