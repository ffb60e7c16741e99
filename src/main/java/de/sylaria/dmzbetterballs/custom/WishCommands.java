/*
 * Provides an operator command tree under "bdb" for inspecting dragon wish catalogs and editing
 * the JSON wish configuration in place. register builds one literal per action, and each action
 * routes to execute or message under its own action name. execute reads the config from
 * WishDefinitions, finds or changes entries in its "wishes" array and saves it. It then reloads
 * the definitions, rebuilds the server wish registry and syncs it to every online player. Any
 * exception thrown along the way is reported to the command source, and the command returns 0.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncWishesS2C;
import com.dragonminez.common.wish.DragonWishRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzbetterdragonballs")
public final class WishCommands {
    private WishCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Every subcommand hangs off this root, so the requires check here covers all of them; the
        // suggestion providers below repeat the same check on their own.
        var root = Commands.m_82127_("bdb").requires(source -> source.m_6761_(Commands.f_165684_));
        root.then(WishReview.commands());
        // dragons() returns a TreeSet, so the names appear sorted.
        root.then(Commands.m_82127_("dragons").executes(c -> message(c, String.join(", ", dragons()))));
        // reset-dragon needs a trailing "confirm" literal, so typing only the dragon id wipes
        // nothing; dragon-info runs directly on the id.
        for (var action : new String[] {"dragon-info", "reset-dragon"}) {
            // Suggestions are rebuilt from dragons() on each request, and are empty for a source
            // that fails the root's check.
            var dragon = Commands.m_82129_("dragon", ResourceLocationArgument.m_106984_())
                    .suggests((ctx, builder) -> ctx.getSource().m_6761_(Commands.f_165684_)
                    ? SharedSuggestionProvider.m_82970_(dragons(), builder) : builder.buildFuture());
            if (action.equals("reset-dragon")) {
                dragon.then(Commands.m_82127_("confirm").executes(c -> execute(c, action)));
            } else {
                dragon.executes(c -> execute(c, action));
            }
            root.then(Commands.m_82127_(action).then(dragon));
        }
        root.then(Commands.m_82127_("validate").executes(c -> execute(c, "validate")));
        root.then(Commands.m_82127_("reload").executes(c -> execute(c, "reload")));
        root.then(Commands.m_82127_("list").executes(c -> execute(c, "list")));
        // greedyString takes the rest of the line, so the JSON definition may contain spaces but
        // must be the last argument.
        root.then(Commands.m_82127_("put").then(Commands.m_82129_("definition", StringArgumentType.greedyString())
                .executes(c -> execute(c, "put"))));
        // As with reset-dragon, remove only runs after an extra "confirm" literal.
        for (var action : new String[] {"enable", "disable", "info", "remove"}) {
            var id = wishId();
            if (action.equals("remove")) {
                id.then(Commands.m_82127_("confirm").executes(c -> execute(c, action)));
            } else {
                id.executes(c -> execute(c, action));
            }
            root.then(Commands.m_82127_(action).then(id));
        }
        for (var action : new String[] {"rename", "description", "order", "reward-list", "reward-add", "reward-edit",
                "reward-remove", "requirement-list", "requirement-add", "requirement-edit", "requirement-remove"}) {
            // Each action gets a new id node, so the executes or children set for one action never
            // attach to another.
            var id = wishId();
            // This value node is only attached for the edit actions and the default branch; the
            // list and remove actions never use it.
            var value = Commands.m_82129_("value", StringArgumentType.greedyString()).executes(c -> execute(c, action));
            switch (action) {
                case "reward-list", "requirement-list" -> id.executes(c -> execute(c, action));
                case "reward-edit", "reward-remove", "requirement-edit", "requirement-remove" -> {
                    // Slots are one-based (1 to 16); execute subtracts one before indexing.
                    var slot = Commands.m_82129_("slot", IntegerArgumentType.integer(1, 16));
                    if (action.endsWith("-edit")) {
                        slot.then(value);
                    } else {
                        slot.executes(c -> execute(c, action));
                    }
                    id.then(slot);
                }
                case "order" -> id.then(Commands.m_82129_("order", IntegerArgumentType.integer(0, 65535))
                        .executes(c -> execute(c, action)));
                default -> id.then(value);
            }
            root.then(Commands.m_82127_(action).then(id));
        }
        root.then(Commands.m_82127_("help").executes(c ->
                message(c, "/bdb dragons | dragon-info | reset-dragon | list | info | put | rename | description | order | enable | disable | remove | reward-list | reward-add | reward-edit | reward-remove | requirement-list | requirement-add | requirement-edit | requirement-remove | validate | reload")));
        event.getDispatcher().register(root);
    }

    /**
     * Suggests wish ids from WishDefinitions.configuredIds(), behind the same source check as the
     * root.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> wishId() {
        return Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                .suggests((ctx, builder) -> ctx.getSource().m_6761_(Commands.f_165684_)
                ? SharedSuggestionProvider.m_82957_(WishDefinitions.configuredIds(), builder) : builder.buildFuture());
    }

    /**
     * Returns 1 as the command's success result; failures in execute return 0 instead.
     */
    private static int message(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }

    /**
     * Sorted ids of dragons with server wish catalogs, plus add-on dragons whose catalogs are not
     * in DragonWishRegistry.
     */
    private static Set<String> dragons() {
        var ids = new TreeSet<>(DragonWishRegistry.getServerWishes().keySet());
        var mods = ModList.get();
        // Dragons from add-on mods that use their own wish menu
        if (mods.isLoaded("noeabosses")) ids.add("noeabosses:super_shenron");
        // The dmzultra dragons are added only when that mod's version string matches exactly.
        if (mods.getModContainerById("dmzultra").filter(mod -> mod.getModInfo().getVersion().toString().equals("0.7.0")).isPresent()) {
            ids.add("dmzultra:space_super_shenron");
            ids.add("dmzultra:crafted_namekian");
        }
        return ids;
    }

    /**
     * Resolves the "dragon" argument against dragons(): typing "shenron" parses as
     * minecraft:shenron, and this returns "shenron" if that bare id is listed. Unknown ids throw,
     * which execute turns into an error message.
     */
    private static String dragonId(CommandContext<CommandSourceStack> c) {
        var id = ResourceLocationArgument.m_107011_(c, "dragon");
        var ids = dragons();
        if (ids.contains(id.toString())) return id.toString();
        // Dragons registered without a namespace are parsed as minecraft:<path>
        if (id.m_135827_().equals("minecraft") && ids.contains(id.m_135815_())) return id.m_135815_();
        throw new IllegalArgumentException("Unknown dragon " + id);
    }

    private static int execute(CommandContext<CommandSourceStack> c, String action) {
        try {
        // dragon-info reads only the live registry, not the config; with no catalog it lists the
        // configured entries instead, marking those whose wish() is null.
        if (action.equals("dragon-info")) {
            var dragon = dragonId(c);
            var catalog = DragonWishRegistry.getServerWishes().get(dragon);
            if (catalog == null) return message(c, dragon + " (native menu). Configured entries: "
                    + WishDefinitions.forProvider(dragon).stream().map(e -> e.id() + (e.wish() == null ? " (disabled)" : "")).toList());
            return message(c, dragon + ": " + String.join(", ", catalog.stream().map(w -> w.getName()).toList()));
        }
        // The config is read again on every call, and each change below edits this object before
        // it is saved.
        var config = WishDefinitions.read();
        var entries = config.getAsJsonArray("wishes");
        if (action.equals("list")) {
            // Ids are listed in file order.
            var ids = new ArrayList<String>(); entries.forEach(e -> ids.add(e.getAsJsonObject().get("id").getAsString()));
            return message(c, String.join(", ", ids));
        }
        if (action.equals("reset-dragon")) {
            // asList gives a live view of the array, so removeIf deletes every entry whose
            // "dragon" field matches. With no match it returns early, with no save or reload.
            var dragon = dragonId(c); var removed = entries.asList().removeIf(entry -> dragon.equals(entry.getAsJsonObject().get("dragon").getAsString()));
            if (!removed) return message(c, "No configured wishes for " + dragon); WishDefinitions.save(config);
        } else {
            if (action.equals("validate") || action.equals("reload")) {
                // validate only reports the result; reload also validates, then goes on to the
                // reload and sync at the end without saving.
                WishDefinitions.validate(); if (action.equals("validate")) return message(c, "Wish definitions are valid.");
            } else {
                JsonObject definition = null; String id;
                if (action.equals("put")) { definition = JsonParser.parseString(StringArgumentType.getString(c, "definition")).getAsJsonObject(); id = definition.get("id").getAsString(); }
                else id = ResourceLocationArgument.m_107011_(c, "id").toString();
                // Linear search by id; an index equal to the array size means not found.
                int index = 0; while (index < entries.size() && !entries.get(index).getAsJsonObject().get("id").getAsString().equals(id)) index++;
                if (action.equals("put")) {
                    // put inserts or replaces: an entry with the same id is overwritten in place,
                    // otherwise the definition is appended.
                    if (index == entries.size()) entries.add(definition); else entries.set(index, definition);
                } else {
                    if (index == entries.size()) throw new IllegalArgumentException("Unknown wish " + id);
                    if (action.equals("info")) return message(c, entries.get(index).toString());
                    var wish = entries.get(index).getAsJsonObject();
                    // A missing rewards or requirements array is created even for actions like
                    // enable or rename, so those saves can add an empty "rewards" array to the
                    // entry.
                    var collection = action.startsWith("requirement-") ? "requirements" : "rewards";
                    if (!wish.has(collection)) wish.add(collection, new JsonArray());
                    switch (action) {
                        case "remove" -> entries.remove(index);
                        case "enable", "disable" -> wish.addProperty("enabled", action.equals("enable"));
                        case "rename", "description" -> wish.addProperty(action.equals("rename") ? "name" : "description", StringArgumentType.getString(c, "value"));
                        case "order" -> wish.addProperty("order", IntegerArgumentType.getInteger(c, "order"));
                        case "reward-list", "requirement-list" -> { return message(c, wish.getAsJsonArray(collection).toString()); }
                        case "reward-add", "requirement-add" -> wish.getAsJsonArray(collection).add(JsonParser.parseString(StringArgumentType.getString(c, "value")).getAsJsonObject());
                        case "reward-edit", "reward-remove", "requirement-edit", "requirement-remove" -> {
                            // Example: slot 1 becomes index 0. With two entries, slot 3 (index 2)
                            // is rejected; the argument's range already keeps the index at 0 or
                            // above.
                            var slot = IntegerArgumentType.getInteger(c, "slot") - 1; var array = wish.getAsJsonArray(collection);
                            if (slot >= array.size()) throw new IllegalArgumentException("No entry at this position");
                            if (action.endsWith("-edit")) array.set(slot, JsonParser.parseString(StringArgumentType.getString(c, "value")).getAsJsonObject());
                            else array.remove(slot);
                        }
                        default -> throw new IllegalArgumentException("Unknown action");
                    }
                }
                // Only reached by mutating actions; info and the list actions have already
                // returned.
                WishDefinitions.save(config);
            }
        }
        // reset-dragon, reload and every save end here: load the definitions, replace the registry
        // with unwrap of the current server wishes, and send the result to each connected player.
        var server = c.getSource().m_81377_();
        WishDefinitions.load();
        DragonWishRegistry.setServerWishes(WishDefinitions.unwrap(DragonWishRegistry.getServerWishes()));
        for (var player : server.m_6846_().m_11314_()) NetworkHandler.sendToPlayer(new SyncWishesS2C(DragonWishRegistry.getServerWishes()), player);
        return message(c, "Wish definitions active.");
        } catch (Exception error) {
            c.getSource().m_81352_(Component.m_237113_("Wish configuration: " + error.getMessage()));
            return 0;
        }
    }
}
