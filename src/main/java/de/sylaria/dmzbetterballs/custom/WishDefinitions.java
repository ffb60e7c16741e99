package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.wish.Wish;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.sylaria.dmzbetterballs.compat.dmz22.CharacterStatWish;
import de.sylaria.dmzbetterballs.compat.dmz22.FormMasteryWish;
import de.sylaria.dmzbetterballs.compat.dmz22.NativeAttributeWishes;
import de.sylaria.dmzbetterballs.compat.dmz22.NativeSkillWishes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.LoggerFactory;

/**
 * The configured wishes, kept in {@code dmzbetterdragonballs-wishes.json} in Forge's config
 * folder. A missing file means no configured wishes.
 * <pre>
 * {"wishes": [{"id": "ns:path", "dragon": "shenron", "name": "…", "description": "…",
 *   "order": 0, "enabled": true, "replaces": "",
 *   "rewards": [{"type": "item", "item": "minecraft:diamond", "amount": 3}],
 *   "requirements": [{"type": "rpg_level", "level": 10}]}]}
 * </pre>
 * id: lowercase "namespace:path". dragon: a DragonMineZ catalog key as /bdb dragons lists it, or
 * noeabosses:super_shenron, dmzultra:space_super_shenron, dmzultra:crafted_namekian. name and
 * description are shown as translation keys or plain text. order (0-65535, default 0) sorts a
 * dragon's entries, ties keep file order. enabled defaults to true. replaces (default "") names the
 * native wish whose place the entry takes: its name key as /bdb dragon-info lists it, or the Ultra
 * wish id. An enabled entry needs at least one reward; requirements are optional.
 * <p>
 * Rewards, one action each: tp {amount}; fixed_tp {amount}; progressive_potential {};
 * alignment {target: 100|50|0}; health, ki, stamina {amount, percent: false}; xp {amount};
 * xp_levels {amount}; item {item, amount}; effect {effect, seconds, level}; form_mastery {group,
 * form, amount (decimal)}; attributes {amount}; character_stat {stat: strength|strike_power|
 * resistance|vitality|ki_power|energy, amount}; skill {skill: jump|sprint|kicontrol, level,
 * unlock: false}; rpg_xp {amount}. Requirements: rpg_level {level}. Numbers are whole and at
 * least 1 unless stated; unknown keys are refused.
 */
public final class WishDefinitions {
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("dmzbetterdragonballs-wishes.json");
    private static final String ID = "[a-z0-9_.-]+:[a-z0-9_./-]+";
    private static final String POTENTIAL = "wish.dmzbetterdragonballs.potential.name";

    /** Entries by dragon in menu order. Replaced as a whole, only by a load that fully succeeded. */
    private static volatile Map<String, List<ProviderEntry>> active = Map.of();

    private WishDefinitions() {
    }

    /** wish is null for a disabled entry; replaces is "" when the entry replaces nothing. */
    public record ProviderEntry(String id, ConfiguredWish wish, String replaces) {}

    public static void load() throws Exception {
        var built = build(read());
        active = built;
        LoggerFactory.getLogger("BetterDragonBalls").info("Loaded {} configured wishes",
                built.values().stream().mapToInt(List::size).sum());
    }

    public static void validate() throws IOException {
        build(read());
    }

    /** Always holds a "wishes" array, so callers can edit it in place. */
    public static JsonObject read() throws IOException {
        var config = new JsonObject();
        if (!Files.exists(FILE)) {
            config.add("wishes", new JsonArray());
            return config;
        }
        JsonElement root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8));
        if (!root.isJsonObject() || root.getAsJsonObject().has("wishes") && !root.getAsJsonObject().get("wishes").isJsonArray())
            throw new IOException(FILE + " must hold an object with a \"wishes\" array");
        config = root.getAsJsonObject();
        if (!config.has("wishes")) config.add("wishes", new JsonArray());
        return config;
    }

    /**
     * Validates the whole configuration first, so a rejected edit leaves the file as it was. The
     * text goes to a sibling file that then atomically replaces the target.
     */
    public static void save(JsonObject config) throws IOException {
        build(config);
        Files.createDirectories(FILE.toAbsolutePath().getParent());
        Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(
                new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(config) + "\n");
        try (FileChannel file = FileChannel.open(temporary, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            while (bytes.hasRemaining()) file.write(bytes);
            file.force(true);
        }
        Files.move(temporary, FILE, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Never null; empty when the dragon has no configured entries. */
    public static List<ProviderEntry> forProvider(String provider) {
        return active.getOrDefault(provider, List.of());
    }

    /**
     * Ids in the file as it is now, so an entry that failed to load can still be addressed. An
     * unreadable file suggests nothing.
     */
    public static Stream<ResourceLocation> configuredIds() {
        var ids = new ArrayList<ResourceLocation>();
        try {
            for (JsonElement entry : read().getAsJsonArray("wishes"))
                if (entry.isJsonObject() && entry.getAsJsonObject().get("id") instanceof JsonPrimitive id
                        && id.getAsString().matches(ID)) ids.add(new ResourceLocation(id.getAsString()));
        } catch (IOException | RuntimeException unreadable) {
            return Stream.empty();
        }
        return ids.stream();
    }

    /**
     * Returns a copy with the configured wishes of every dragon key in place. Earlier configured
     * wishes are unwrapped first, so applying twice gives the same lists.
     */
    public static Map<String, List<Wish>> apply(Map<String, List<Wish>> wishes) {
        var result = unwrap(wishes);
        var current = active;
        for (var dragon : result.entrySet()) {
            List<Wish> list = dragon.getValue();
            // Appended entries go before a trailing potential wish, so that wish stays last.
            int end = list.size();
            if (end > 0 && list.get(end - 1).getName().equals(POTENTIAL)) end--;
            for (ProviderEntry entry : current.getOrDefault(dragon.getKey(), List.of())) {
                // Disabled entries leave the native list untouched.
                if (entry.wish() == null) continue;
                if (entry.replaces().isEmpty()) {
                    list.add(end++, entry.wish());
                    continue;
                }
                // Only a native wish can be replaced, so a second entry naming the same wish finds
                // no slot and is left out. A name that matches nothing also leaves the entry out.
                for (int index = 0; index < list.size(); index++) {
                    if (!(list.get(index) instanceof ConfiguredWish) && list.get(index).getName().equals(entry.replaces())) {
                        list.set(index, entry.wish().replacing(list.get(index)));
                        break;
                    }
                }
            }
        }
        return result;
    }

    /** Returns a copy without configured wishes, with every replaced native wish back in its slot. */
    public static Map<String, List<Wish>> unwrap(Map<String, List<Wish>> wishes) {
        var result = new LinkedHashMap<String, List<Wish>>();
        for (var dragon : wishes.entrySet()) {
            var list = new ArrayList<Wish>();
            for (Wish wish : dragon.getValue()) {
                while (wish instanceof ConfiguredWish configured) wish = configured.replaced;
                if (wish != null) list.add(wish);
            }
            result.put(dragon.getKey(), list);
        }
        return result;
    }

    /**
     * Rebuilds a wish from the definition frozen in a claim, whatever the file now says and even
     * if the entry is disabled. The definition must be the claimed wish of that provider.
     */
    public static ConfiguredWish restoreClaim(String definitionJson, String provider, String wishId) throws IOException {
        try {
            var built = entry(JsonParser.parseString(definitionJson).getAsJsonObject(), definitionJson);
            if (!built.wish().stableId.equals(wishId) || !built.dragon().equals(provider))
                throw new IOException("Claim definition is not " + wishId + " of " + provider);
            // Used even when disabled, which the menus would leave out.
            return built.wish();
        } catch (RuntimeException invalid) {
            throw new IOException("Claim definition cannot be rebuilt: " + invalid.getMessage(), invalid);
        }
    }

    private record Built(String dragon, int order, boolean enabled, ConfiguredWish wish, String replaces) {
        ProviderEntry entry() { return new ProviderEntry(wish.stableId, enabled ? wish : null, replaces); }
    }

    /** Builds every entry or throws the first problem, naming the entry and the 1-based slot. */
    private static Map<String, List<ProviderEntry>> build(JsonObject config) {
        var built = new ArrayList<Built>();
        var ids = new HashSet<String>();
        JsonArray entries = config.getAsJsonArray("wishes");
        for (int index = 0; index < entries.size(); index++) {
            JsonElement element = entries.get(index);
            String label = "Wish " + (index + 1);
            try {
                if (!element.isJsonObject()) throw new IllegalArgumentException("expected a JSON object");
                JsonObject entry = element.getAsJsonObject();
                if (entry.get("id") instanceof JsonPrimitive id) label = "Wish " + id.getAsString();
                Built wish = entry(entry, entry.toString());
                if (!ids.add(wish.wish().stableId)) throw new IllegalArgumentException("duplicate id");
                built.add(wish);
            } catch (RuntimeException error) {
                throw new IllegalArgumentException(label + ": " + error.getMessage(), error);
            }
        }
        // The sort is stable, so entries with equal order keep their file order.
        built.sort(Comparator.comparingInt(Built::order));
        var grouped = new LinkedHashMap<String, List<ProviderEntry>>();
        for (Built wish : built) grouped.computeIfAbsent(wish.dragon(), unused -> new ArrayList<>()).add(wish.entry());
        grouped.replaceAll((dragon, list) -> List.copyOf(list));
        return Map.copyOf(grouped);
    }

    private static Built entry(JsonObject entry, String json) {
        var fields = new Fields(entry);
        String id = fields.text("id", null);
        if (!id.matches(ID)) throw new IllegalArgumentException("\"id\" must be a lowercase namespace:path");
        String dragon = fields.text("dragon", null);
        if (dragon.isBlank()) throw new IllegalArgumentException("\"dragon\" must not be empty");
        int order = fields.whole("order", 0, 65535, 0);
        boolean enabled = fields.flag("enabled", true);
        String replaces = fields.text("replaces", "");
        // Disabled entries are built as well, so the whole file is checked either way.
        ConfiguredWish wish = wish(fields, json, id);
        fields.done();
        if (enabled && wish.actionTypes.isEmpty()) throw new IllegalArgumentException("an enabled wish needs at least one reward");
        return new Built(dragon, order, enabled, wish, replaces);
    }

    private static ConfiguredWish wish(Fields fields, String json, String id) {
        String name = fields.text("name", null);
        if (name.isBlank()) throw new IllegalArgumentException("\"name\" must not be empty");
        var types = new ArrayList<String>();
        var rewards = new ArrayList<ConfiguredWish.Reward>();
        var requirements = new ArrayList<Predicate<ServerPlayer>>();
        List<JsonObject> list = fields.array("rewards");
        for (int slot = 0; slot < list.size(); slot++) {
            try {
                var reward = new Fields(list.get(slot));
                types.add(reward.text("type", null));
                rewards.add(reward(reward, types.get(slot)));
                reward.done();
            } catch (RuntimeException error) {
                throw new IllegalArgumentException("reward " + (slot + 1) + ": " + error.getMessage(), error);
            }
        }
        list = fields.array("requirements");
        for (int slot = 0; slot < list.size(); slot++) {
            try {
                var requirement = new Fields(list.get(slot));
                requirements.add(requirement(requirement, requirement.text("type", null)));
                requirement.done();
            } catch (RuntimeException error) {
                throw new IllegalArgumentException("requirement " + (slot + 1) + ": " + error.getMessage(), error);
            }
        }
        return new ConfiguredWish(id, WishMenuBinding.digest(json), json, types, name,
                fields.text("description", ""), rewards, requirements);
    }

    private static ConfiguredWish.Reward reward(Fields reward, String type) {
        return switch (type) {
            case "tp" -> ConfiguredWish.tp(reward.amount());
            case "fixed_tp" -> ConfiguredWish.fixedTp(reward.amount());
            case "progressive_potential" -> ConfiguredWish.progressivePotential();
            case "alignment" -> ConfiguredWish.alignment(reward.whole("target", 0, 100, null));
            case "health", "ki", "stamina" -> ConfiguredWish.recover(ConfiguredWish.Recovery.valueOf(type.toUpperCase(Locale.ROOT)),
                    reward.amount(), reward.flag("percent", false));
            case "xp" -> ConfiguredWish.xp(reward.amount());
            case "xp_levels" -> levels(reward.amount());
            case "item" -> ConfiguredWish.item(new ResourceLocation(reward.text("item", null)), reward.amount());
            case "effect" -> ConfiguredWish.effect(new ResourceLocation(reward.text("effect", null)),
                    reward.whole("seconds", 1, Integer.MAX_VALUE / 20, null), reward.whole("level", 1, 256, null));
            // These four use the DragonMineZ 2.2.1 API, so nothing native is built on another version.
            case "form_mastery" -> {
                require(type, "dragonminez", "2.2.1");
                yield new ConfiguredWish.MasteryReward(new FormMasteryWish(reward.text("group", null),
                        reward.text("form", null), reward.decimal("amount")));
            }
            case "attributes" -> {
                require(type, "dragonminez", "2.2.1");
                int amount = reward.amount();
                yield new ConfiguredWish.AttributeReward(amount, NativeAttributeWishes.create(amount));
            }
            case "character_stat" -> {
                require(type, "dragonminez", "2.2.1");
                yield new ConfiguredWish.StatReward(CharacterStatWish.create(reward.text("stat", null), reward.amount()));
            }
            case "skill" -> {
                require(type, "dragonminez", "2.2.1");
                String skill = reward.text("skill", null);
                int level = reward.whole("level", 1, Integer.MAX_VALUE, null);
                yield new ConfiguredWish.SkillReward(skill, level, reward.flag("unlock", false),
                        NativeSkillWishes.create(skill, level));
            }
            case "rpg_xp" -> {
                require(type, "dmzultra", "0.7.0");
                yield UltraRpgWishes.experience(reward.amount());
            }
            default -> throw new IllegalArgumentException("unknown reward type \"" + type + "\"");
        };
    }

    /** Whole experience levels; no Reward class exists for them. */
    private static ConfiguredWish.Reward levels(int amount) {
        return player -> player.m_6749_(amount);
    }

    private static Predicate<ServerPlayer> requirement(Fields requirement, String type) {
        if (!type.equals("rpg_level")) throw new IllegalArgumentException("unknown requirement type \"" + type + "\"");
        require(type, "dmzultra", "0.7.0");
        int level = requirement.whole("level", 1, Integer.MAX_VALUE, null);
        return player -> UltraRpgWishes.hasLevel(player, level);
    }

    /** Refuses a reward or requirement whose mod is absent or not at the exact version it is written for. */
    private static void require(String type, String mod, String version) {
        if (!version(mod).equals(version)) throw new IllegalArgumentException(type + " requires " + mod + " " + version);
    }

    private static String version(String mod) {
        return ModList.get().getModContainerById(mod).map(container -> container.getModInfo().getVersion().toString()).orElse("");
    }

    /** Typed reads of one JSON object that remember which keys were read, so done() can refuse the rest. */
    private static final class Fields {
        private final JsonObject object;
        private final Set<String> read = new HashSet<>();

        Fields(JsonObject object) {
            this.object = object;
        }

        private JsonElement get(String key, boolean required) {
            read.add(key);
            JsonElement value = object.get(key);
            if (value == null && required) throw new IllegalArgumentException("\"" + key + "\" is missing");
            return value;
        }

        String text(String key, String fallback) {
            JsonElement value = get(key, fallback == null);
            if (value == null) return fallback;
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
                throw new IllegalArgumentException("\"" + key + "\" must be a string");
            return value.getAsString();
        }

        boolean flag(String key, boolean fallback) {
            JsonElement value = get(key, false);
            if (value == null) return fallback;
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean())
                throw new IllegalArgumentException("\"" + key + "\" must be true or false");
            return value.getAsBoolean();
        }

        int amount() {
            return whole("amount", 1, Integer.MAX_VALUE, null);
        }

        /** A fraction, a string or a number out of range is refused rather than rounded or clamped. */
        int whole(String key, int min, int max, Integer fallback) {
            JsonElement value = get(key, fallback == null);
            if (value == null) return fallback;
            try {
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    int number = value.getAsBigDecimal().intValueExact();
                    if (number >= min && number <= max) return number;
                }
            } catch (ArithmeticException notWhole) {
                // Reported below with the range.
            }
            throw new IllegalArgumentException("\"" + key + "\" must be a whole number from " + min + " to " + max);
        }

        double decimal(String key) {
            JsonElement value = get(key, true);
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                double number = value.getAsDouble();
                if (Double.isFinite(number) && number > 0) return number;
            }
            throw new IllegalArgumentException("\"" + key + "\" must be a number above 0");
        }

        /** A missing array reads as empty; every element must be an object. */
        List<JsonObject> array(String key) {
            JsonElement value = get(key, false);
            if (value == null) return List.of();
            if (!value.isJsonArray()) throw new IllegalArgumentException("\"" + key + "\" must be an array");
            var list = new ArrayList<JsonObject>();
            for (JsonElement element : value.getAsJsonArray()) {
                if (!element.isJsonObject()) throw new IllegalArgumentException("\"" + key + "\" must hold only objects");
                list.add(element.getAsJsonObject());
            }
            return list;
        }

        void done() {
            for (String key : object.keySet())
                if (!read.contains(key)) throw new IllegalArgumentException("unknown key \"" + key + "\"");
        }
    }
}
