// Stand-in for Minecraft's Language (host helper): the en_us table translatable components read.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * No Minecraft counterpart (replaces net.minecraft.locale.Language). Filled lazily from every
 * assets/<ns>/lang/en_us.json on the classpath; the host may add more with load(Path root) or put(..).
 */
public final class StandinLang {
    private static final Map<String, String> TABLE = new ConcurrentHashMap<>();
    private static volatile boolean loaded;

    private StandinLang() {}

    /** The translation of key, or the key itself when unknown. */
    public static String get(String key) {
        if (!loaded) loadClasspath();
        return TABLE.getOrDefault(key, key);
    }

    public static boolean has(String key) {
        if (!loaded) loadClasspath();
        return TABLE.containsKey(key);
    }

    public static void put(String key, String value) { TABLE.put(key, value); }

    /** Reads one lang JSON object ({"key": "text", ...}). */
    public static void load(Reader json) {
        JsonObject object = JsonParser.parseReader(json).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) TABLE.put(e.getKey(), e.getValue().getAsString());
    }

    /** Loads root/assets/{@literal *}/lang/en_us.json; root is a directory or the root of a zip file system. */
    public static void load(Path root) throws IOException {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path ns : namespaces) {
                Path file = ns.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file)) {
                    try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { load(r); }
                }
            }
        }
    }

    /** Loads the lang files of every classpath root that has an assets folder (directories and jars). */
    public static synchronized void loadClasspath() {
        if (loaded) return;
        loaded = true;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = StandinLang.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                try {
                    if ("file".equals(url.getProtocol())) {
                        load(Paths.get(url.toURI()).getParent());
                    } else if ("jar".equals(url.getProtocol())) {
                        String spec = url.toString();
                        URI jar = URI.create(spec.substring(0, spec.indexOf("!/")));
                        FileSystem fs;
                        boolean mine = false;
                        try { fs = FileSystems.newFileSystem(jar, Map.of()); mine = true; }
                        catch (FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(jar); }
                        try { load(fs.getPath("/")); } finally { if (mine) fs.close(); }
                    }
                } catch (Exception e) {
                    System.err.println("StandinLang: cannot read " + url + ": " + e);
                }
            }
        } catch (IOException e) {
            System.err.println("StandinLang: cannot list lang files: " + e);
        }
    }

    /** Reads one lang JSON stream (e.g. a single resource). */
    public static void load(InputStream in) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) { load(r); }
    }
}
