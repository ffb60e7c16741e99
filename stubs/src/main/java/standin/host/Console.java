// Host: a console for the stand-in game: "/command" runs as an operator; verbs play the player's and the client's part.
package standin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.butterjaffa.noeabosses.NoeaBosses;
import com.dmzultra.nballs.wish.NballsWishNet;
import com.dmzultra.slots.api.Slots;
import com.dmzultra.space.balls.BallNet;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.inmopx.dmzcharacterslots.snapshot.CharacterSwitchService;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Console {
    /** A host verb; args is the rest of the line (may be empty). */
    public interface Verb {
        void run(String args) throws Exception;
    }

    private record Entry(String usage, Verb verb) {}

    private static final Map<String, Entry> VERBS = new LinkedHashMap<>();
    private static Path world;
    private static boolean quit;

    private Console() {}

    /** Adds (or replaces) a verb; usage is shown by help. */
    public static void register(String name, String usage, Verb verb) {
        VERBS.put(name, new Entry(usage, verb));
    }

    static {
        register("join", "join <name>  - the local player joins", args -> {
            if (args.isBlank()) throw new IllegalArgumentException("usage: join <name>");
            System.out.println("Joined as " + Game.join(args.trim()).m_36316_().getName());
        });
        register("logout", "logout  - the local player leaves", args -> {
            Game.logout();
            System.out.println("Logged out");
        });
        register("tick", "tick [n]  - run n game ticks (default 1)", args -> {
            int n = args.isBlank() ? 1 : Integer.parseInt(args.trim());
            Game.tick(n);
            System.out.println(Game.server() == null ? "Server stopped" : "Tick " + Game.server().m_129921_());
        });
        register("stop", "stop  - stop the server (saves the world)", args -> {
            Game.stop();
            System.out.println("Server stopped");
        });
        register("start", "start  - start the server again on the same world", args -> {
            Game.start(world);
            System.out.println("Server started on " + world);
        });
        register("halt", "halt <point>[, <point>...]  - the server halts hard, unsaved, once the next grant reached these points in order: item <id>, playerdata <name>, cooldown <set>, booked <set>, file <name>, ledger <detail>, chat <text>, data <name>", args -> {
            if (args.isBlank()) throw new IllegalArgumentException("usage: halt <point>[, <point>...]");
            Game.haltAt(args.trim().split("\\s*,\\s*"));
            System.out.println("The server halts at " + args.trim());
        });
        register("summon", "summon <dragon>  - summon shenron, porunga, super_shenron or noeabosses:super_shenron beside the player; prints its entity id;"
                + " space_super_shenron gathers the Super Dragon Balls and summons it (see menu);"
                + " summon namekian [tier] crafts a Namekian ball set (tier 1-3, default 3) and summons its dragon (see board)", args -> {
            ServerPlayer player = Game.player();
            if (player == null) throw new IllegalStateException("Nobody is online");
            if (args.trim().equals("space_super_shenron")) {
                if (!Game.summonSpace()) throw new IllegalStateException("The Super Dragon Balls cannot be gathered or summoned now");
                System.out.println("Summoned space_super_shenron");
                return;
            }
            if (args.trim().startsWith("namekian")) {
                String tier = args.trim().substring("namekian".length()).trim();
                System.out.println("Summoned namekian of set " + Game.summonNamekian(tier.isEmpty() ? 3 : Integer.parseInt(tier)));
                return;
            }
            Entity dragon = args.trim().equals("noeabosses:super_shenron") && ModList.get().isLoaded("noeabosses")
                    ? NoeaBosses.summon(player, player.m_20185_() + 2, player.m_20186_(), player.m_20189_())
                    : DragonWishEntity.summon(player, args.trim());
            if (dragon == null) throw new IllegalArgumentException("Unknown dragon '" + args.trim() + "'");
            System.out.println("Summoned " + args.trim() + " as entity " + dragon.m_19879_());
        });
        register("interact", "interact <entityId>  - the player right-clicks that entity (tick to let the game answer)", args -> {
            if (Game.server() == null) throw new IllegalStateException("No server running");
            Entity target = Game.server().m_129783_().m_6815_(Integer.parseInt(args.trim()));
            if (target == null) throw new IllegalArgumentException("No entity " + args.trim());
            Game.interact(target);
            System.out.println("Right-clicked entity " + target.m_19879_());
        });
        register("buttons", "buttons  - list the open screen's buttons, numbered", args -> {
            List<Button> buttons = Game.buttons();
            if (buttons.isEmpty()) System.out.println("No screen with buttons is open");
            for (int i = 0; i < buttons.size(); i++)
                System.out.println((i + 1) + ". " + buttons.get(i).m_6035_().getString() + (buttons.get(i).f_93623_ ? "" : "  (inactive)"));
        });
        register("press", "press <label or number>  - press a button of the open screen", args -> {
            String label = args.trim();
            List<Button> buttons = Game.buttons();
            if (label.matches("[0-9]+")) {
                int number = Integer.parseInt(label);
                if (number < 1 || number > buttons.size()) throw new IllegalArgumentException("No button " + number + "; type buttons");
                label = buttons.get(number - 1).m_6035_().getString();
            }
            System.out.println(Game.press(label) ? "Pressed " + label : "No active button '" + label + "'; type buttons");
        });
        register("skills", "skills  - open DragonMineZ's skills screen (then buttons lists the skills)", args -> {
            Side.run(LogicalSide.CLIENT, () -> Game.client().m_91152_(new SkillsMenuScreen()));
            System.out.println("Opened the skills screen");
        });
        register("character", "character <name>  - dmzcharacterslots: the player switches to that character (a new one starts blank)", args -> {
            if (Game.player() == null || args.isBlank()) throw new IllegalArgumentException("usage: character <name> (online)");
            UUID id = UUID.nameUUIDFromBytes(("Character:" + args.trim()).getBytes(StandardCharsets.UTF_8));
            Side.run(LogicalSide.SERVER, () -> {
                try {
                    CharacterSwitchService.switchCharacter(Game.player(), id);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            System.out.println("Playing character " + args.trim());
        });
        register("slot", "slot <n>  - dmzultra: the player activates character slot n", args -> {
            if (Game.player() == null || args.isBlank()) throw new IllegalArgumentException("usage: slot <n> (online)");
            Side.run(LogicalSide.SERVER, () -> Slots.activate(Game.player(), Integer.parseInt(args.trim())));
            System.out.println("Active slot " + args.trim());
        });
        register("menu", "menu  - list the Space Super Shenron's wish menu, numbered (closed rows are marked)", args -> {
            List<BallNet.MenuS2C.Row> rows = Game.spaceMenu();
            if (rows.isEmpty()) System.out.println("No Space Super Shenron menu was received");
            for (int i = 0; i < rows.size(); i++)
                System.out.println((i + 1) + ". " + rows.get(i).name() + (rows.get(i).open() ? "" : "  (closed)"));
        });
        register("choose", "choose <name or number> [target]  - pick a row of that menu (target: a player index, for wishes that ask one)", args -> {
            String label = args.trim();
            int target = 0;
            List<BallNet.MenuS2C.Row> rows = Game.spaceMenu();
            if (label.matches(".* [0-9]+") && !label.matches("[0-9]+")) {
                target = Integer.parseInt(label.substring(label.lastIndexOf(' ') + 1));
                label = label.substring(0, label.lastIndexOf(' '));
            }
            if (label.matches("[0-9]+")) {
                int number = Integer.parseInt(label);
                if (number < 1 || number > rows.size()) throw new IllegalArgumentException("No row " + number + "; type menu");
                label = rows.get(number - 1).name();
            }
            System.out.println(Game.choose(label, target) ? "Chose " + label : "No open row '" + label + "'; type menu");
        });
        register("board", "board  - list the rows of the crafted Namekian wish board the client last received, numbered", args -> {
            NballsWishNet.BoardS2C board = NballsWishNet.clientBoard;
            if (board == null) { System.out.println("No crafted wish board received"); return; }
            System.out.println("Set " + board.set() + " epoch " + board.epoch() + ", " + board.left() + " wishes left");
            for (int i = 0; i < board.rows().size(); i++) {
                NballsWishNet.BoardS2C.Row row = board.rows().get(i);
                System.out.println((i + 1) + ". " + Component.m_237115_(row.name()).getString() + (row.open() ? "" : "  (closed)"));
            }
        });
        register("pick", "pick <number>... [farewell]  - the client picks those rows of the crafted board (tick to let the game answer)", args -> {
            NballsWishNet.BoardS2C board = NballsWishNet.clientBoard;
            if (board == null) throw new IllegalStateException("No crafted wish board received");
            List<NballsWishNet.Pick> picks = new ArrayList<>();
            boolean farewell = false;
            for (String word : args.trim().split("\\s+")) {
                if (word.equals("farewell")) { farewell = true; continue; }
                int number = Integer.parseInt(word);
                if (number < 1 || number > board.rows().size()) throw new IllegalArgumentException("No row " + number + "; type board");
                picks.add(new NballsWishNet.Pick(board.rows().get(number - 1).id(), List.of(), ""));
            }
            Game.pickCrafted(new NballsWishNet.ChooseC2S(board.set(), board.epoch(), List.copyOf(picks), farewell));
            System.out.println("Picked " + picks.size() + " row(s)" + (farewell ? ", farewell" : ""));
        });
        register("send", "send <channel> <hex>  - the client sends raw bytes on a network channel (message index first), as a modified client would", args -> {
            String[] parts = args.trim().split("\\s+", 2);
            if (parts.length < 2) throw new IllegalArgumentException("usage: send <channel> <hex>");
            SimpleChannel channel = NetworkRegistry.standin$channel(parts[0]);
            if (channel == null) throw new IllegalArgumentException("No channel " + parts[0]);
            byte[] bytes = HexFormat.of().parseHex(parts[1].replace(" ", ""));
            Side.run(LogicalSide.CLIENT, () -> channel.standin$sendRaw(bytes));
            System.out.println("Sent " + bytes.length + " bytes on " + parts[0]);
        });
        register("mods", "mods  - list the installed mods", args -> {
            for (ModContainer mod : ModList.get().getMods())
                System.out.println(mod.getModId() + " " + mod.getModInfo().getVersion());
        });
        register("help", "help  - this list; a line starting with / runs as an operator command", args -> {
            for (Entry e : VERBS.values()) System.out.println("  " + e.usage());
        });
        register("quit", "quit  - stop the server and leave", args -> quit = true);
    }

    /** Runs one console line. */
    public static void handle(String line) throws Exception {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return;
        if (trimmed.startsWith("/")) {
            boolean asConsole = Game.player() == null;
            List<String> messages = Game.command(trimmed);
            if (asConsole) messages.forEach(m -> System.out.println("[server] " + m));
            return;
        }
        int space = trimmed.indexOf(' ');
        String name = space < 0 ? trimmed : trimmed.substring(0, space);
        Entry entry = VERBS.get(name);
        if (entry == null) {
            System.out.println("Unknown verb '" + name + "'; type help");
            return;
        }
        entry.verb().run(space < 0 ? "" : trimmed.substring(space + 1));
    }

    public static void main(String[] args) throws Exception {
        world = Path.of(System.getProperty("bdb.world", "run/world"));
        Game.setEcho(true);
        Game.start(world);
        System.out.println("Server started on " + world.toAbsolutePath().normalize() + "; type help");
        read(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private static void read(BufferedReader in) throws IOException {
        String line;
        while (!quit && (line = in.readLine()) != null) {
            try {
                handle(line);
            } catch (Game.Halted e) {
                System.out.println(e.getMessage());
                // A killed server's thread is gone with its thread-local state: the console goes on in a new thread.
                Thread next = new Thread(() -> {
                    try { read(in); } catch (IOException failure) { throw new UncheckedIOException(failure); }
                });
                next.start();
                return;
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        Game.stop();
    }
}
