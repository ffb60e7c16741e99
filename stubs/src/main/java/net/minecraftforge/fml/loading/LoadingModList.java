// Stand-in for Forge's LoadingModList: the installed companion stand-ins (bdb.mods, one jar each) plus every mod a META-INF/mods.toml declares.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.host.Loader;

public final class LoadingModList {
    private static final Logger LOG = LoggerFactory.getLogger("FML");
    /** Companion mods installed when bdb.mods is not set. */
    public static final String DEFAULT_MODS = "dragonminez@2.2.1,noeabosses@1.2.2,dmzultra@0.7.0,dmzrealtime@1.2.7,"
            + "dmzcharacterslots@1.0.0,dmzsparking@1.0.0,dmzplus@1.0.0";
    /**
     * Unlike Forge, which parses mods.toml with a real TOML parser, these patterns match only a
     * double-quoted value on a line of its own that starts with modId or version.
     */
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern VERSION = Pattern.compile("(?m)^\\s*version\\s*=\\s*\"([^\"]+)\"");
    private static LoadingModList instance;

    private final List<ModFileInfo> files;
    private final List<ModFileInfo> declared;
    private final List<ModFile> overlays = new ArrayList<>();
    private final Map<String, ModFileInfo> byId = new LinkedHashMap<>();

    private LoadingModList(List<ModFileInfo> companions, List<ModFileInfo> declared) {
        List<ModFileInfo> all = new ArrayList<>(companions);
        all.addAll(declared);
        this.files = List.copyOf(all);
        this.declared = List.copyOf(declared);
        // With a repeated mod id, the first file in list order wins, and companions come before
        // declared files, whereas Forge's loader reports duplicate mods as an error.
        for (ModFileInfo file : files)
            for (ModInfo mod : file.getMods()) byId.putIfAbsent(mod.getModId(), file);
    }

    public static synchronized LoadingModList get() {
        if (instance == null) {
            instance = build();
            LOG.info("Loading mod list: {}", instance.byId.keySet().stream()
                    .map(id -> id + "@" + instance.byId.get(id).getMods().stream().filter(m -> m.getModId().equals(id))
                            .findFirst().orElseThrow().getVersion()).toList());
        }
        return instance;
    }

    /** Null when no mod file holds that mod. */
    public ModFileInfo getModFileById(String modId) {
        return byId.get(modId);
    }

    public List<ModInfo> getMods() {
        List<ModInfo> mods = new ArrayList<>();
        for (ModFileInfo file : files) mods.addAll(file.getMods());
        return mods;
    }

    public List<ModFileInfo> getModFiles() {
        return files;
    }

    /** Host side: the mod files found through a META-INF/mods.toml (the mods under test, not the stand-ins). */
    public List<ModFileInfo> getDeclaredModFiles() {
        return declared;
    }

    private static LoadingModList build() {
        List<ModFileInfo> companions = new ArrayList<>();
        String spec = System.getProperty("bdb.mods", DEFAULT_MODS);
        for (String entry : spec.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) continue;
            int at = entry.indexOf('@');
            if (at <= 0 || at == entry.length() - 1) throw new IllegalArgumentException("bdb.mods entry is not id@version: " + entry);
            String id = entry.substring(0, at);
            companions.add(new ModFileInfo(new ModFile(companionJar(id, entry.substring(at + 1))), List.of(new ModInfo(id, entry.substring(at + 1)))));
        }
        List<ModFileInfo> declared = new ArrayList<>();
        try {
            for (URL url : Collections.list(LoadingModList.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                Path root = rootOf(url, "META-INF/mods.toml");
                String toml;
                try (InputStream in = url.openStream()) {
                    toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                List<ModInfo> mods = new ArrayList<>();
                // Splitting on [[ separates the table array entries, and only [[mods]] entries
                // count; in each one, the first modId and version are used, a missing version
                // becomes 0.0NONE, and a version starting with ${ takes the jar manifest's
                // Implementation-Version.
                for (String section : toml.split("\\[\\[")) {
                    if (!section.startsWith("mods]]")) continue;
                    Matcher id = MOD_ID.matcher(section);
                    if (!id.find()) continue;
                    Matcher version = VERSION.matcher(section);
                    String v = version.find() ? version.group(1) : "0.0NONE";
                    if (v.startsWith("${")) v = jarVersion(root);
                    mods.add(new ModInfo(id.group(1), v));
                }
                if (!mods.isEmpty()) declared.add(new ModFileInfo(new ModFile(root), mods));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LoadingModList list = new LoadingModList(companions, declared);
        for (ModFileInfo file : companions)
            if (file.getFile().getFilePath().getFileName().toString().endsWith("-" + file.getMods().get(0).getVersion().toString() + ".jar"))
                list.overlays.add(file.getFile());
        return list;
    }

    /** Host side: the installed versioned stand-in jars; the classes each holds are that version's own form of shared stand-ins. */
    public List<ModFile> getOverlays() {
        return overlays;
    }

    /** The classpath root (jar or folder) that holds the given resource URL. */
    public static Path rootOf(URL url, String resource) {
        try {
            if (url.getProtocol().equals("jar")) {
                String spec = url.getPath();
                return Path.of(new URI(spec.substring(0, spec.indexOf("!/"))));
            }
            Path path = Path.of(url.toURI());
            // For a folder root, the path climbs one parent per resource segment, so
            // META-INF/mods.toml (two segments) found under .../classes gives .../classes.
            for (int i = resource.split("/").length; i > 0; i--) path = path.getParent();
            return path;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(url.toString(), e);
        }
    }

    private static String jarVersion(Path root) {
        if (Files.isRegularFile(root)) {
            try (JarFile jar = new JarFile(root.toFile())) {
                if (jar.getManifest() != null) {
                    String v = jar.getManifest().getMainAttributes().getValue("Implementation-Version");
                    if (v != null) return v;
                }
            } catch (IOException ignored) {
                // no manifest version
            }
        }
        return "0.0NONE";
    }

    /**
     * The jar of a stand-in companion mod: {@code <stubs jar without .jar>-<id>-<version>.jar} (that version's own
     * classes) or {@code <stubs jar without .jar>-<id>.jar} beside the stubs jar, or, when the
     * stubs are a class folder, {@code dmzbetterdragonballs-stubs-*-<id>.jar} in the folder's parent. Without one, the
     * classpath root holding the mod's @Mod class stands in (a warning is logged).
     */
    private static Path companionJar(String id, String version) {
        try {
            Path stubs = Path.of(LoadingModList.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(stubs)) {
                String name = stubs.getFileName().toString();
                Path versioned = stubs.resolveSibling(name.substring(0, name.length() - 4) + "-" + id + "-" + version + ".jar");
                if (Files.isRegularFile(versioned)) return versioned;
                Path jar = stubs.resolveSibling(name.substring(0, name.length() - 4) + "-" + id + ".jar");
                if (Files.isRegularFile(jar)) return jar;
            } else if (stubs.getParent() != null) {
                try (DirectoryStream<Path> found = Files.newDirectoryStream(stubs.getParent(), "dmzbetterdragonballs-stubs-*-" + id + ".jar")) {
                    List<Path> jars = new ArrayList<>();
                    found.forEach(jars::add);
                    Collections.sort(jars);
                    if (!jars.isEmpty()) return jars.get(jars.size() - 1);
                }
            }
            String modClass = Loader.COMPANIONS.get(id);
            URL url = modClass == null ? null : LoadingModList.class.getClassLoader().getResource(modClass.replace('.', '/') + ".class");
            if (url != null) {
                Path root = rootOf(url, modClass.replace('.', '/') + ".class");
                LOG.warn("No mod jar for {} beside {}; using {}", id, stubs, root);
                return root;
            }
            LOG.warn("No mod file for {} (no stand-in jar or class)", id);
            return stubs.resolveSibling(id + ".jar");
        } catch (URISyntaxException | IOException e) {
            throw new IllegalStateException("Cannot locate the mod file of " + id, e);
        }
    }
}
