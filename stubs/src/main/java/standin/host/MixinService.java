// Forge stand-in's launcher part: the IMixinService the real Mixin library runs through (class bytes from .class resources, logs via slf4j).
package standin.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class MixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private static volatile IMixinTransformerFactory transformerFactory;
    private final ContainerHandleVirtual primary = new ContainerHandleVirtual("standin");

    /** The transformer factory Mixin offered this service, or null before MixinBootstrap.init(). */
    static IMixinTransformerFactory transformerFactory() {
        return transformerFactory;
    }

    private static ClassLoader loader() {
        return MixinService.class.getClassLoader();
    }

    @Override
    public String getName() {
        return "Forge stand-in";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) transformerFactory = factory;
        super.offer(internal);
    }

    @Override
    public CompatibilityLevel getMinCompatibilityLevel() {
        return CompatibilityLevel.JAVA_8;
    }

    @Override
    public CompatibilityLevel getMaxCompatibilityLevel() {
        return CompatibilityLevel.JAVA_17;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    /** Only the agent that reports the side: one JVM runs client and server, so the configs' client lists apply. */
    @Override
    public Collection<String> getPlatformAgents() {
        return List.of(MixinSideAgent.class.getName());
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return primary;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    @Override
    protected ILogger createLogger(String name) {
        return new Slf4jLogger(name);
    }

    // IClassProvider

    @Override
    public URL[] getClassPath() {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            try {
                urls.add(Path.of(entry).toUri().toURL());
            } catch (MalformedURLException | RuntimeException ignored) {
                // not a usable entry
            }
        }
        return urls.toArray(new URL[0]);
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    // IClassBytecodeProvider

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        String resource = name.replace('.', '/') + ".class";
        // runTransformers is ignored here. The bytes come from Agent.overlay when it returns some
        // for the class, else straight from the .class resource. Mixin's ModLauncher service runs
        // the launcher's transformers over the class when the flag is set.
        byte[] own = Agent.overlay(name.replace('.', '/'));
        try (InputStream in = own != null ? new ByteArrayInputStream(own) : loader().getResourceAsStream(resource)) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    /** Mixin's log lines, through slf4j (same {} placeholders). */
    static final class Slf4jLogger extends LoggerAdapterAbstract {
        private final org.slf4j.Logger log;

        Slf4jLogger(String name) {
            super(name);
            log = LoggerFactory.getLogger(name);
        }

        @Override
        public String getType() {
            return "slf4j";
        }

        @Override
        public void catching(Level level, Throwable t) {
            log(level, "Catching " + t, t);
        }

        @Override
        public void log(Level level, String message, Object... params) {
            switch (level) {
                case FATAL, ERROR -> log.error(message, params);
                case WARN -> log.warn(message, params);
                case INFO -> log.info(message, params);
                case DEBUG -> log.debug(message, params);
                default -> log.trace(message, params);
            }
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            switch (level) {
                case FATAL, ERROR -> log.error(message, t);
                case WARN -> log.warn(message, t);
                case INFO -> log.info(message, t);
                case DEBUG -> log.debug(message, t);
                default -> log.trace(message, t);
            }
        }

        @Override
        public <T extends Throwable> T throwing(T t) {
            log.warn("Throwing " + t, t);
            return t;
        }
    }
}
