/*
 * Decides once whether the Noea-based Potential persistence path is used. It checks the
 * generation, the noeabosses mod file, three class files against fixed SHA-256 digests, and the
 * mod's mixin config. CompatPlugin uses the cached answer to choose between
 * PotentialPersistence22NoeaMixin and PotentialPersistenceMixin. A mismatch or an unreadable
 * resource throws IllegalStateException rather than returning false, so loading stops instead of
 * quietly falling back.
 */
package de.sylaria.dmzbetterballs.mixin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLLoader;

/** Decides whether Noea's audited Potential hooks are present and verified. */
public final class NoeaPotentialCompat {
    /**
     * Null means not yet decided. A check that throws leaves it null, so the next call repeats the
     * whole check.
     */
    private static Boolean enabled;
    private static final String ROOT = "com/butterjaffa/noeabosses/";
    static final Map<String, String> AUDITED = Map.of(
            ROOT + "NativeSkillRefresh.class", "24477dea12fa6c02462f26e59cbefed3e1a7efee8b1e677fa8189c153317578f",
            ROOT + "mixin/NativeSkillRefreshMixin.class",
            "d7de6d5a80160d1c93fff6a7f51181ab7a3cdc829422bdab83e8a0401b306049",
            ROOT + "mixin/NativeSkillLevelAccess.class",
            "d0cbe913d7781344822974021a3bee5d083d8719fcbc7e46414dd9488340c42b");

    private NoeaPotentialCompat() {}

    /**
     * Throws when the hex SHA-256 of the bytes differs from the audited digest. A resource missing
     * from AUDITED maps to null, so it never matches.
     */
    static void verify(String resource, byte[] bytes) {
        try {
            String actual = java.util.HexFormat.of().formatHex(
                    java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
            if (!actual.equals(AUDITED.get(resource)))
                throw new IllegalStateException("Unsupported Noea Potential bytecode: " + resource
                        + " SHA-256=" + actual + ". Compatibility audit required; "
                        + "refusing competing or unverified Potential hooks.");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized boolean enabled() {
        if (enabled != null) return enabled;
        if (!DmzGeneration.modern()) return enabled = false;
        var mod = FMLLoader.getLoadingModList().getModFileById("noeabosses");
        if (mod == null) return enabled = false;
        Path helper = mod.getFile().findResource(ROOT + "NativeSkillRefresh.class");
        Path redirect = mod.getFile().findResource(ROOT + "mixin/NativeSkillRefreshMixin.class");
        // Returns false only when both probed files are missing. If just one is present, the loop
        // below goes on to read all three files.
        if (!Files.exists(helper) && !Files.exists(redirect)) return enabled = false;
        try {
            // Every audited file must be present and match, so a jar holding only one of the
            // probed pair fails here rather than being treated as unsupported.
            for (var expected : AUDITED.entrySet())
                verify(expected.getKey(), Files.readAllBytes(
                        mod.getFile().findResource(expected.getKey())));
            // The redirect must also be registered: the config's package must equal the Noea mixin
            // package, and its mixins array must list NativeSkillRefreshMixin. One match in the
            // array is enough.
            try (var reader = Files.newBufferedReader(
                    mod.getFile().findResource("noeabosses.mixins.json"))) {
                var root = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                boolean registered = "com.butterjaffa.noeabosses.mixin"
                        .equals(root.get("package").getAsString());
                boolean found = false;
                for (var value : root.getAsJsonArray("mixins"))
                    found |= value.getAsString().equals("NativeSkillRefreshMixin");
                if (!registered || !found)
                    throw new IllegalStateException("Audited Noea Potential redirect is not registered");
            }
            enabled = true;
            org.slf4j.LoggerFactory.getLogger("dmzbetterdragonballs")
                    .info("Selected earned-Potential preservation: audited Noea helper, redirect and accessor bytecode verified (version-independent)");
            return true;
        } catch (IOException | com.google.gson.JsonParseException e) {
            throw new IllegalStateException("Cannot inspect Noea Potential "
                    + "compatibility; refusing unverified hooks", e);
        }
    }
}
