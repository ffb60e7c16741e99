// Forge stand-in's launcher part: the Java agent that starts the real Mixin library with the mods' configs and passes every loaded class to it.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Agent {
    private static final Logger LOG = LoggerFactory.getLogger("Agent");
    /** Prefixes of classes never handed to Mixin: the JDK, the libraries and this launcher. */
    private static final String[] SKIP = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
            "org/slf4j/", "com/google/", "io/netty/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/maven/",
            "standin/host/Agent", "standin/host/Mixin"};
    /** Bytes given for a class that Mixin failed on, so that class cannot load (ClassFormatError). */
    private static final byte[] BROKEN = "MIXIN FAILED: see the log".getBytes(StandardCharsets.US_ASCII);
    private static final List<Throwable> FAILURES = new CopyOnWriteArrayList<>();
    private static volatile Instrumentation instrumentation;
    private static volatile List<String> configs = List.of();
    /** Class bytes by internal name from the installed versioned stand-in jars, served instead of the shared stand-ins. */
    private static final Map<String, byte[]> OVERLAY = new HashMap<>();

    private Agent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        instrumentation = inst;
        openLambdaTypes(inst);
        for (ModFile overlay : FMLLoader.getLoadingModList().getOverlays()) {
            try (JarFile jar = new JarFile(overlay.getFilePath().toFile())) {
                for (JarEntry entry : Collections.list(jar.entries()))
                    if (entry.getName().endsWith(".class"))
                        OVERLAY.put(entry.getName().substring(0, entry.getName().length() - 6), jar.getInputStream(entry).readAllBytes());
            }
            LOG.info("Stand-in classes of {}", overlay.getFilePath().getFileName());
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setObfuscationContext("searge");
        List<String> found = mixinConfigs();
        for (String config : found) {
            Mixins.addConfiguration(config);
            LOG.info("Mixin config {}", config);
        }
        configs = List.copyOf(found);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        if (MixinService.transformerFactory() == null) throw new IllegalStateException("Mixin offered no transformer factory");
        IMixinTransformer transformer = MixinService.transformerFactory().createTransformer();
        inst.addTransformer(new Transformer(transformer), false);
        LOG.info("Mixin {} started with service {} (side {})", MixinBootstrap.VERSION,
                org.spongepowered.asm.service.MixinService.getService().getName(),
                MixinEnvironment.getCurrentEnvironment().getSide());
    }

    /** True once premain has run in this JVM. */
    public static boolean active() {
        return instrumentation != null;
    }

    public static Instrumentation instrumentation() {
        return instrumentation;
    }

    /** The mixin configs given to Mixin. */
    public static List<String> configs() {
        return configs;
    }

    /** The installed version's own bytes of a class (internal name), or null when the shared stand-in serves. */
    static byte[] overlay(String internalName) {
        return OVERLAY.get(internalName);
    }

    /** Every error Mixin raised while transforming a class (each such class was refused). */
    public static List<Throwable> mixinFailures() {
        return List.copyOf(FAILURES);
    }

    /**
     * The configs of each classpath root that holds a META-INF/mods.toml: its manifest's MixinConfigs, or, without one
     * (a class folder), every *.mixins.json at that root.
     */
    private static List<String> mixinConfigs() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (ModFileInfo file : FMLLoader.getLoadingModList().getDeclaredModFiles()) {
            Path root = file.getFile().findResource("");
            Path manifestFile = root.resolve("META-INF/MANIFEST.MF");
            String listed = null;
            if (Files.isRegularFile(manifestFile)) {
                try (InputStream in = Files.newInputStream(manifestFile)) {
                    listed = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                }
            }
            if (listed != null) {
                for (String name : listed.split(",")) if (!name.isBlank()) names.add(name.trim());
            } else {
                List<String> local = new ArrayList<>();
                try (DirectoryStream<Path> jsons = Files.newDirectoryStream(root, "*.mixins.json")) {
                    jsons.forEach(p -> local.add(p.getFileName().toString()));
                }
                local.sort(null);
                names.addAll(local);
            }
            for (String name : names)
                if (!Files.isRegularFile(root.resolve(name)) && Agent.class.getClassLoader().getResource(name) == null)
                    throw new IllegalStateException("Mixin config " + name + " of " + file + " is missing");
        }
        return new ArrayList<>(names);
    }

    /** The event bus reads listener lambdas' constant pools (as Forge's type resolver does). */
    private static void openLambdaTypes(Instrumentation inst) {
        Set<Module> readers = new java.util.HashSet<>(List.of(Agent.class.getModule(), ClassLoader.getSystemClassLoader().getUnnamedModule()));
        inst.redefineModule(Object.class.getModule(), Set.of(), Map.of("jdk.internal.reflect", readers),
                Map.of("java.lang", readers), Set.of(), Map.of());
    }

    private static final class Transformer implements ClassFileTransformer {
        private final IMixinTransformer mixin;

        Transformer(IMixinTransformer mixin) {
            this.mixin = mixin;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (className == null || redefined != null || loader == null || loader == ClassLoader.getPlatformClassLoader())
                return null;
            for (String prefix : SKIP) if (className.startsWith(prefix)) return null;
            String name = className.replace('/', '.');
            try {
                byte[] own = OVERLAY.get(className);
                byte[] out = mixin.transformClassBytes(name, name, own != null ? own : bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                LOG.error("Mixin failed on class {}; it will not load", name, t);
                FAILURES.add(t);
                return BROKEN;
            }
        }
    }
}
