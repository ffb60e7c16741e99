// Stand-in for Forge EventBus's EventBus: typed dispatch with priorities, cancelling and per-event listener lists.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IEventBusInvokeDispatcher;
import net.minecraftforge.eventbus.api.IEventListener;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forge builds its buses through BusBuilder and can create them shut down, so that post does
 * nothing until the bus is started; this stub takes only a name and always runs the listeners.
 */
public class EventBus implements IEventBus {
    private static final Logger LOG = LoggerFactory.getLogger("EventBus");
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private record Entry(Class<?> type, EventPriority priority, int depth, long seq, IEventListener listener) {}

    private final String name;
    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    private final Map<Object, List<Entry>> registered = new IdentityHashMap<>();
    private final Map<Class<?>, List<IEventListener>> lists = new ConcurrentHashMap<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public synchronized void register(Object target) {
        if (registered.containsKey(target)) return;
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        List<Entry> added = new ArrayList<>();
        for (Method m : owner.getMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(m.getModifiers()) != statics) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take exactly one Event");
            ASMEventHandler handler = new ASMEventHandler(target, m);
            added.add(entry(params[0], handler.getSubInfo().priority(), handler));
        }
        if (added.isEmpty()) LOG.warn("{} has no {} @SubscribeEvent methods", owner, statics ? "static" : "instance");
        registered.put(target, added);
        entries.addAll(added);
        lists.clear();
    }

    @Override
    public synchronized void unregister(Object target) {
        List<Entry> removed = registered.remove(target);
        if (removed != null) {
            entries.removeAll(removed);
            lists.clear();
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        addListener(priority, receiveCanceled, eventTypeOf(consumer), consumer);
    }

    @Override
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        entries.add(entry(eventType, priority, new ConsumerListener<>(eventType, receiveCanceled, consumer)));
        lists.clear();
    }

    @Override
    public boolean post(Event event) {
        return post(event, IEventListener::invoke);
    }

    @Override
    public boolean post(Event event, IEventBusInvokeDispatcher dispatcher) {
        IEventListener current = null;
        try {
            for (IEventListener listener : listeners(event.getClass())) {
                current = listener;
                dispatcher.invoke(listener, event);
            }
        } catch (Throwable t) {
            // Forge passes a failure to the bus's exception handler before rethrowing it, while
            // this stub only logs it and rethrows.
            LOG.error("Exception on bus {} while firing {} at listener {}", name, event.getClass().getName(), current, t);
            throw t;
        }
        return event.isCancelable() && event.isCanceled();
    }

    /** The listener list for an event type: each priority group, led by its EventPriority marker. */
    public List<IEventListener> listeners(Class<?> eventType) {
        return lists.computeIfAbsent(eventType, type -> {
            List<Entry> matching = new ArrayList<>();
            for (Entry e : entries) if (e.type().isAssignableFrom(type)) matching.add(e);
            matching.sort(Comparator.comparing(Entry::priority).thenComparingInt(Entry::depth).thenComparingLong(Entry::seq));
            List<IEventListener> list = new ArrayList<>();
            EventPriority group = null;
            for (Entry e : matching) {
                if (e.priority() != group) list.add(group = e.priority());
                list.add(e.listener());
            }
            return List.copyOf(list);
        });
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }

    private static Entry entry(Class<?> type, EventPriority priority, IEventListener listener) {
        int depth = 0;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) depth++;
        return new Entry(type, priority, depth, SEQUENCE.incrementAndGet(), listener);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> eventTypeOf(Consumer<T> consumer) {
        Class<?> type = null;
        for (Type t : consumer.getClass().getGenericInterfaces())
            if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class && p.getActualTypeArguments()[0] instanceof Class<?> c)
                type = c;
        if (type == null) type = LambdaTypes.lastParameter(consumer.getClass());
        if (!Event.class.isAssignableFrom(type))
            throw new IllegalArgumentException("Listener " + consumer + " does not take an Event but " + type);
        return (Class<T>) type;
    }

    @SuppressWarnings("unchecked")
    static <E extends Throwable> E sneaky(Throwable t) throws E {
        throw (E) t;
    }

    private static final class ConsumerListener<T extends Event> implements IEventListener {
        private final Class<T> type;
        private final boolean receiveCanceled;
        private final Consumer<T> consumer;

        ConsumerListener(Class<T> type, boolean receiveCanceled, Consumer<T> consumer) {
            this.type = type;
            this.receiveCanceled = receiveCanceled;
            this.consumer = consumer;
        }

        @Override
        public void invoke(Event event) {
            if (!event.isCanceled() || receiveCanceled) consumer.accept(type.cast(event));
        }

        @Override
        public String toString() {
            return "Listener " + consumer.getClass().getName() + " for " + type.getName();
        }
    }
}
