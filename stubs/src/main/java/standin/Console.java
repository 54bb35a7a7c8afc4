// Stand-in for Paper's server (see README): the console; each line of standard input is one verb.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * java standin.Console <server folder> [plug-in jar or class folder ...]. Plays the server's part and
 * the current player's (the last to join); commands run as that player, or as the console if none.
 */
public final class Console {
    private final StandinServer server;
    private Player player;
    private boolean sneaking;

    private Console(StandinServer server) { this.server = server; }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: Console <server folder> [plug-in jar or folder ...]");
            System.exit(2);
        }
        List<Path> extra = new ArrayList<>();
        for (int i = 1; i < args.length; i++) extra.add(Path.of(args[i]));
        Console console = new Console(StandinServer.start(Path.of(args[0]), System.out, extra));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            try {
                if (!console.run(line.trim())) break;
            } catch (RuntimeException failure) {
                System.out.println("error: " + failure.getMessage());
            }
        }
        console.server.stop();
    }

    /** Runs one verb; false after "stop". */
    boolean run(String line) {
        if (line.startsWith("/")) {
            server.dispatch(player == null ? server.console() : player, line.substring(1));
            return true;
        }
        String[] words = line.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "stop" -> { return false; }
            case "console" -> server.dispatch(server.console(), line.substring(7).trim().replaceFirst("^/", ""));
            case "join" -> player = server.join(words[1]);
            case "op" -> server.op(words[1]);
            case "gamemode" -> player().setGameMode(GameMode.valueOf(words[1].toUpperCase(Locale.ROOT)));
            case "tp" -> {
                World world = server.getWorld(words[1]);
                if (world == null) throw new IllegalArgumentException("No world " + words[1]);
                player().teleport(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4])));
                print("teleported to " + words[1] + " " + words[2] + " " + words[3] + " " + words[4]);
            }
            case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "give" -> {
                Material material = Material.matchMaterial(words[1]);
                if (material == null) throw new IllegalArgumentException("No material " + words[1]);
                player().getInventory().addItem(new ItemStack(material, words.length > 2 ? Integer.parseInt(words[2]) : 1));
                print("gave " + material);
            }
            case "hold" -> player().getInventory().setHeldItemSlot(Integer.parseInt(words[1]));
            case "sneak" -> {
                sneaking = true;
                try {
                    return run(line.substring(5).trim());
                } finally {
                    sneaking = false;
                }
            }
            case "use", "hit" -> {
                server.sneak(player(), sneaking);
                Block block = words.length > 3 ? block(words, 1) : null;
                BlockFace face = words.length > 4 ? BlockFace.valueOf(words[4].toUpperCase(Locale.ROOT)) : null;
                if (verb.equals("use")) server.use(player(), block, face); else server.hit(player(), block, face);
                server.sneak(player(), false);
            }
            case "break" -> print(server.breakBlock(player(), block(words, 1)) ? "broken" : "not broken");
            case "block" -> print(server.describe(block(words, 1)));
            case "loot" -> server.loot(block(words, 1), words[4]);
            case "shoot" -> server.shoot(player(), words.length > 3
                    ? new Location(player().getWorld(), Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3])) : null);
            case "craft" -> server.craft(player(), words[1]);
            case "xp" -> server.xp(player(), Integer.parseInt(words[1]));
            case "damage" -> server.damage(player(), Double.parseDouble(words[1]));
            case "inv" -> server.inventory(player()).forEach(this::print);
            case "click" -> server.click(player(), Integer.parseInt(words[1]));
            case "read" -> server.read(player(), Integer.parseInt(words[1])).forEach(this::print);
            case "entities" -> server.entities(player().getWorld()).forEach(this::print);
            default -> print("unknown verb " + verb);
        }
        return true;
    }

    private Player player() {
        if (player == null) throw new IllegalStateException("No player: join <name> first");
        return player;
    }

    private Block block(String[] words, int from) {
        return player().getWorld().getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    private void print(String line) { System.out.println(line); }
}
