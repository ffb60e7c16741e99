// Stand-in for Forge EventBus's ASMEventHandler: the listener made from one @SubscribeEvent method.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventListener;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.objectweb.asm.Type;

public final class ASMEventHandler implements IEventListener {
    private final Object instance;
    private final Method method;
    private final SubscribeEvent info;
    private final String readable;

    /** target is the Class for a static method, else the object the method is called on; either way the text names the class. */
    public ASMEventHandler(Object target, Method method) {
        this.instance = Modifier.isStatic(method.getModifiers()) ? null : target;
        this.method = method;
        this.info = method.getAnnotation(SubscribeEvent.class);
        this.readable = "ASM: class " + (target instanceof Class<?> c ? c : target.getClass()).getName() + " " + method.getName() + Type.getMethodDescriptor(method);
        method.setAccessible(true);
    }

    public SubscribeEvent getSubInfo() {
        return info;
    }

    @Override
    public void invoke(Event event) {
        if (event.isCanceled() && !info.receiveCanceled()) return;
        try {
            method.invoke(instance, event);
        } catch (InvocationTargetException e) {
            throw EventBus.<RuntimeException>sneaky(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return readable;
    }
}
