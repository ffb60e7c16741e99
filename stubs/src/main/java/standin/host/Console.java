// Host: a console for the stand-in game: "/command" runs as an operator; verbs play the player's and the client's part.
package standin.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;

import net.minecraft.client.gui.components.Button;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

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
        register("halt", "halt <point>[, <point>...]  - the server halts hard, unsaved, once the next grant reached these points in order: item <id>, playerdata <name>, cooldown <set>", args -> {
            if (args.isBlank()) throw new IllegalArgumentException("usage: halt <point>[, <point>...]");
            Game.haltAt(args.trim().split("\\s*,\\s*"));
            System.out.println("The server halts at " + args.trim());
        });
        register("summon", "summon <dragon>  - summon shenron, porunga or super_shenron beside the player; prints its entity id", args -> {
            if (Game.player() == null) throw new IllegalStateException("Nobody is online");
            DragonWishEntity dragon = DragonWishEntity.summon(Game.player(), args.trim());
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
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!quit && (line = in.readLine()) != null) {
            try {
                handle(line);
            } catch (Game.Halted e) {
                System.out.println(e.getMessage());
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        Game.stop();
    }
}
