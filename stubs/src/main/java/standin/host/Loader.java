// Forge stand-in's launcher part: constructs the installed mods' @Mod classes and registers their @Mod.EventBusSubscriber classes.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Loader {
    private static final Logger LOG = LoggerFactory.getLogger("FML");
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    /** The @Mod class of each stand-in companion mod, in construction order. */
    public static final Map<String, String> COMPANIONS;
    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("dragonminez", "com.dragonminez.DragonMineZ");
        m.put("noeabosses", "com.butterjaffa.noeabosses.NoeaBosses");
        m.put("dmzultra", "com.dmzultra.DmzUltra");
        m.put("dmzrealtime", "de.sylaria.dmzrealtime.DmzRealtime");
        m.put("dmzcharacterslots", "com.inmopx.dmzcharacterslots.CharacterSlots");
        m.put("dmzsparking", "com.yami.dmzsparking.DmzSparking");
        m.put("dmzplus", "com.kiziro.dmzplus.DmzPlus");
        COMPANIONS = java.util.Collections.unmodifiableMap(m);
    }
    private static final Map<String, IEventBus> MOD_BUSES = new ConcurrentHashMap<>();
    private static final ThreadLocal<String> CONSTRUCTING = new ThreadLocal<>();
    private static boolean started;

    private Loader() {}

    /** Constructs every installed mod once: the stand-in companions first, then the mods declared by a mods.toml. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        ModList mods = ModList.get();
        // Mods are constructed one at a time on the calling thread: first the companions in the
        // fixed COMPANIONS order, then each declared file's mods in listing order. Forge instead
        // sorts mods by their declared dependencies and constructs them on parallel workers.
        for (var companion : COMPANIONS.entrySet()) {
            String id = companion.getKey();
            if (!mods.isLoaded(id)) continue;
            construct(id, companion.getValue());
            // A companion's subscribers are looked for only under its @Mod class's package. For
            // example, "com.dmzultra.DmzUltra" gives "com/dmzultra/". Forge takes them from the
            // scan data of the whole mod file.
            String pkg = companion.getValue().substring(0, companion.getValue().lastIndexOf('.') + 1).replace('.', '/');
            subscribers(id, FMLLoader.getLoadingModList().getModFileById(id), pkg);
        }
        for (ModFileInfo file : FMLLoader.getLoadingModList().getDeclaredModFiles()) {
            Map<String, String> modClasses = new LinkedHashMap<>();
            for (ClassNode node : scan(file, "")) {
                AnnotationNode mod = annotation(node, MOD);
                if (mod != null) modClasses.put((String) value(mod, "value"), node.name.replace('/', '.'));
            }
            for (ModInfo info : file.getMods()) {
                String cls = modClasses.get(info.getModId());
                if (cls == null) {
                    LOG.warn("No @Mod class for {} in {}", info.getModId(), file.getFile().getFilePath());
                    continue;
                }
                construct(info.getModId(), cls);
                subscribers(info.getModId(), file, "");
            }
        }
        // Every remaining mixin target loads now, so each mixin the plugin chose is applied (and logged) at start.
        org.spongepowered.asm.mixin.MixinEnvironment.getCurrentEnvironment().audit();
    }

    public static synchronized boolean started() {
        return started;
    }

    /** The mod-specific event bus (Mod.EventBusSubscriber.Bus.MOD) of a mod. */
    public static IEventBus modBus(String modId) {
        return MOD_BUSES.computeIfAbsent(modId, id -> new EventBus("mod:" + id));
    }

    /** The id of the mod whose constructor is running on this thread, else null. */
    public static String constructing() {
        return CONSTRUCTING.get();
    }

    private static void construct(String id, String className) {
        CONSTRUCTING.set(id);
        try {
            Class<?> type = Class.forName(className, true, Loader.class.getClassLoader());
            Object instance = type.getDeclaredConstructor().newInstance();
            ModList.get().getModContainerById(id).ifPresent(container -> container.setMod(instance));
            LOG.info("Constructed mod {}", id);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to construct mod " + id, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + id, e);
        } finally {
            CONSTRUCTING.remove();
        }
    }

    @SuppressWarnings("unchecked")
    private static void subscribers(String modId, ModFileInfo file, String packagePrefix) {
        for (ClassNode node : scan(file, packagePrefix)) {
            AnnotationNode sub = annotation(node, SUBSCRIBER);
            if (sub == null) continue;
            Object target = value(sub, "modid");
            if (target != null && !target.equals(modId)) continue;
            String[] bus = (String[]) value(sub, "bus");
            boolean modBus = bus != null && bus[1].equals("MOD");
            List<String[]> dists = (List<String[]>) value(sub, "value");
            String name = node.name.replace('/', '.');
            try {
                // Client-only subscribers too: one JVM runs the client and the server.
                (modBus ? modBus(modId) : MinecraftForge.EVENT_BUS).register(Class.forName(name, true, Loader.class.getClassLoader()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Cannot load event subscriber " + name, e);
            }
            LOG.info("Registered event subscriber {} of {} on the {} bus{}", name, modId, modBus ? "mod" : "forge",
                    dists != null && dists.stream().allMatch(d -> d[1].equals("CLIENT")) ? " (client)" : "");
        }
    }

    private static List<ClassNode> scan(ModFileInfo file, String packagePrefix) {
        Path root = file.getFile().findResource("");
        Path start = root.resolve(packagePrefix);
        if (!Files.isDirectory(start)) return List.of();
        List<ClassNode> nodes = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(start)) {
            for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".class")).sorted()::iterator) {
                try (InputStream in = Files.newInputStream(p)) {
                    ClassNode node = new ClassNode();
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    nodes.add(node);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot scan " + start, e);
        }
        return nodes;
    }

    private static AnnotationNode annotation(ClassNode node, String desc) {
        if (node.visibleAnnotations == null) return null;
        for (AnnotationNode a : node.visibleAnnotations) if (a.desc.equals(desc)) return a;
        return null;
    }

    private static Object value(AnnotationNode a, String name) {
        if (a.values == null) return null;
        for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(name)) return a.values.get(i + 1);
        return null;
    }
}
