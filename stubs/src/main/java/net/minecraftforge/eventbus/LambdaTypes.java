// Stand-in helper of Forge EventBus's addListener: finds the event type a listener lambda takes.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;

import org.objectweb.asm.Type;

/**
 * A lambda's class keeps its implementation method in its constant pool; the event is that
 * method's last parameter (captured values come first). Reading the pool needs java.lang opened and
 * jdk.internal.reflect exported to this code, which the stand-in's agent does at start.
 */
final class LambdaTypes {
    private LambdaTypes() {}

    static Class<?> lastParameter(Class<?> lambda) {
        Object pool;
        Method size, ref;
        try {
            Method get = Class.class.getDeclaredMethod("getConstantPool");
            get.setAccessible(true);
            pool = get.invoke(lambda);
            size = pool.getClass().getMethod("getSize");
            ref = pool.getClass().getMethod("getMemberRefInfoAt", int.class);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Cannot read the listener lambda's type: run with the stand-in agent "
                    + "(or --add-opens java.base/java.lang=ALL-UNNAMED --add-exports java.base/jdk.internal.reflect=ALL-UNNAMED)"
                    + ", or use addListener(priority, receiveCanceled, Class, Consumer)", e);
        }
        try {
            for (int i = (int) size.invoke(pool) - 1; i > 0; i--) {
                String[] member;
                try {
                    member = (String[]) ref.invoke(pool, i);
                } catch (ReflectiveOperationException | RuntimeException notAMember) {
                    continue;
                }
                if (member == null || member.length < 3 || !member[2].startsWith("(") || member[1].equals("<init>")
                        || member[0].equals("java/lang/Object") || member[0].replace('/', '.').equals(lambda.getName()))
                    continue;
                Type[] args = Type.getArgumentTypes(member[2]);
                if (args.length == 0 || args[args.length - 1].getSort() != Type.OBJECT) continue;
                return Class.forName(args[args.length - 1].getClassName(), false, lambda.getClassLoader());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot resolve the event type of " + lambda, e);
        }
        throw new IllegalStateException("Cannot resolve the event type of " + lambda);
    }
}
