// Stand-in for Paper's server (see README): a plain in-memory server on one thread, saved to its folder.
package standin;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Switch;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts with the vanilla worlds "world" and "world_nether", loads the plug-ins from plugins/*.jar
 * (and any extra jar or class folder given), then enables them. Time passes only through tick().
 * The public methods are what the console's verbs call, and what tests call.
 */
public final class StandinServer implements Server {
    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        }
    }

    final Path root;
    final PluginManagerImpl plugins = new PluginManagerImpl(this);
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Server");
    private final SchedulerImpl scheduler = new SchedulerImpl(this);
    private final Items items = new Items();
    private final ConsoleSender console = new ConsoleSender(this);
    private final Map<String, WorldImpl> worlds = new LinkedHashMap<>();
    private final Map<String, PlayerImpl> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Thread thread = Thread.currentThread();
    long currentTick;

    private StandinServer(Path root, PrintStream out) {
        this.root = root.toAbsolutePath().normalize();
        this.out = out;
    }

    /** Starts a server in the folder, with the plug-ins in its plugins/ folder and the extra ones given. */
    public static StandinServer start(Path root, PrintStream out, List<Path> extraPlugins) {
        if (Bukkit.getServer() != null) throw new IllegalStateException("A server is already running");
        StandinServer server = new StandinServer(root, out);
        Bukkit.setServer(server);
        // As a server does, the main worlds take level-seed from server.properties when it is set.
        Properties properties = new Properties();
        try (var reader = Files.newBufferedReader(server.root.resolve("server.properties"))) {
            properties.load(reader);
        } catch (IOException absent) {
            // No server.properties: random seeds.
        }
        WorldCreator world = new WorldCreator("world"), nether = new WorldCreator("world_nether").environment(World.Environment.NETHER);
        String seed = properties.getProperty("level-seed", "");
        if (!seed.isBlank()) {
            world.seed(Long.parseLong(seed.trim()));
            nether.seed(Long.parseLong(seed.trim()));
        }
        server.createWorld(world);
        server.createWorld(nether);
        List<Path> sources = new ArrayList<>();
        Path pluginFolder = server.root.resolve("plugins");
        if (Files.isDirectory(pluginFolder)) {
            try (DirectoryStream<Path> jars = Files.newDirectoryStream(pluginFolder, "*.jar")) {
                jars.forEach(sources::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        sources.addAll(extraPlugins);
        for (Path source : sources) {
            try {
                server.plugins.load(source);
            } catch (IOException | ReflectiveOperationException | RuntimeException failure) {
                server.logger.log(Level.SEVERE, "Could not load plug-in " + source, failure);
            }
        }
        for (JavaPlugin plugin : server.plugins.loaded()) server.plugins.enable(plugin);
        server.print("Done: " + server.plugins.loaded().size() + " plug-in(s), worlds " + server.worlds.keySet());
        return server;
    }

    /** Disables the plug-ins, then saves the players and every world. */
    public void stop() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.loaded());
        Collections.reverse(loaded);
        for (JavaPlugin plugin : loaded) plugins.disable(plugin);
        for (PlayerImpl player : players.values()) savePlayer(player);
        for (WorldImpl world : worlds.values()) saveWorld(world);
        Bukkit.setServer(null);
        print("Stopped");
    }

    void print(String line) { out.println(line); }

    void callEvent(Event event) { plugins.callEvent(event); }

    WorldImpl mainWorld() { return worlds.get("world"); }

    /** Advances time: each tick runs the due tasks, then moves every entity. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            scheduler.tick(currentTick);
            for (WorldImpl world : List.copyOf(worlds.values())) world.tick();
        }
    }

    public CommandSender console() { return console; }

    /** Runs a command line (without its slash) for the sender. */
    public boolean dispatch(CommandSender sender, String line) { return plugins.dispatch(sender, line); }

    /** A player joins: back where they left, or at the main world's spawn the first time. */
    public Player join(String name) {
        PlayerImpl player = players.get(name);
        if (player == null) {
            Path file = root.resolve("playerdata").resolve(name + ".yml");
            YamlConfiguration saved = WorldStore.read(file);
            WorldImpl world = saved.contains("world") ? worlds.get(saved.getString("world")) : null;
            Location at = world == null ? mainWorld().getSpawnLocation()
                    : new Location(world, saved.getDouble("x"), saved.getDouble("y"), saved.getDouble("z"));
            player = new PlayerImpl(name, at);
            if (world != null) player.load(saved);
            players.put(name, player);
        }
        if (player.online) return player;
        player.online = true;
        WorldImpl world = player.world;
        world.entityMap().put(player.uuid, player);
        player.teleport(player.getLocation());
        print(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void op(String name) {
        PlayerImpl player = (PlayerImpl) join(name);
        player.op = true;
        print("Made " + name + " a server operator");
    }

    public List<String> messages(Player player) { return List.copyOf(((PlayerImpl) player).messages); }

    public void clearMessages(Player player) { ((PlayerImpl) player).messages.clear(); }

    /** Whether the player's next clicks are made sneaking. */
    public void sneak(Player player, boolean sneaking) { ((PlayerImpl) player).sneaking = sneaking; }

    /** A right click with the held item on the air, or on the block's face (by default the one toward the player's eyes). */
    public void use(Player player, Block block, BlockFace face) { interact(player, block, face, true); }

    /** A left click with the held item, on the air or on the block's face. */
    public void hit(Player player, Block block, BlockFace face) { interact(player, block, face, false); }

    private void interact(Player player, Block clicked, BlockFace clickedFace, boolean right) {
        Block block = clicked == null || clicked.getType().isAir() ? null : clicked;
        Action action = block == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        ItemStack held = player.getInventory().getItemInMainHand();
        BlockFace face = block == null ? null : clickedFace != null ? clickedFace : faceToward(block, player.getEyeLocation());
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, held.getType().isAir() ? null : held, block, face);
        callEvent(event);
        // As in the game, a right click on a block with a block in hand places it against that face.
        Block target = block == null ? null : block.getRelative(face);
        // A right click on a container opens it, unless the player sneaks.
        if (!event.isCancelled() && right && block != null && !player.isSneaking() && block.getState() instanceof Container container) {
            // A loot table set on the container is rolled on its first opening, before it opens.
            TileData tile = ((BlockImpl) block).tile();
            NamespacedKey table = tile.lootTable;
            tile.lootTable = null;
            if (table != null) callEvent(new LootGenerateEvent(block.getWorld(), container, () -> table));
            player.openInventory(container.getInventory());
        } else if (!event.isCancelled() && right && target != null && held.getType().isBlock() && !held.getType().isAir()
                && target.getType().isAir() && !pressed(block, player)) {
            target.setType(held.getType());
            if (player.getGameMode() != GameMode.CREATIVE) held.setAmount(held.getAmount() - 1);
            if (held.getAmount() == 0) player.getInventory().setItemInMainHand(null);
            print("placed " + held.getType() + " at " + target.getX() + " " + target.getY() + " " + target.getZ());
        }
    }

    /** A button, lever, door or trapdoor takes a right click (unless the player sneaks) instead of the block in hand. */
    private static boolean pressed(Block block, Player player) {
        return !player.isSneaking() && (block.getBlockData() instanceof Switch || block.getType().name().endsWith("DOOR"));
    }

    /** The face through which the line from the eye to the block's centre enters the block. */
    private static BlockFace faceToward(Block block, Location eye) {
        double[] from = {eye.getX(), eye.getY(), eye.getZ()}, low = {block.getX(), block.getY(), block.getZ()};
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
        BlockFace face = BlockFace.UP;
        double entry = Double.NEGATIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            double d = low[axis] + 0.5 - from[axis];
            if (d == 0) continue;
            double t = ((d > 0 ? low[axis] : low[axis] + 1) - from[axis]) / d;
            if (t > entry) {
                entry = t;
                face = faces[axis][d > 0 ? 0 : 1];
            }
        }
        return face;
    }

    /** The player breaks the block, unless a plug-in cancels it. */
    public boolean breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        callEvent(event);
        if (event.isCancelled()) return false;
        block.setType(Material.AIR);
        return true;
    }

    /**
     * The player shoots the held bow, at the point if one is given, else where they look: the
     * arrow leaves their eyes at three blocks a tick, unless a plug-in cancels the shot.
     */
    public void shoot(Player player, Location aim) {
        ItemStack bow = player.getInventory().getItemInMainHand();
        if (bow.getType() != Material.BOW) throw new IllegalStateException(player.getName() + " holds no bow");
        Location eye = player.getEyeLocation();
        Mobs.ArrowImpl arrow = new Mobs.ArrowImpl(eye);
        arrow.shooter = player;
        arrow.velocity = (aim == null ? eye.getDirection() : aim.toVector().subtract(eye.toVector()).normalize()).multiply(3);
        EntityShootBowEvent event = new EntityShootBowEvent(player, bow, arrow);
        callEvent(event);
        if (!event.isCancelled()) ((WorldImpl) player.getWorld()).add(arrow);
    }

    /**
     * The player crafts the recipe (namespace:key, or a key of any namespace) from the inventory:
     * the ingredients are taken and the result given, unless one is missing or a plug-in cancels it.
     */
    /**
     * A click on a raw slot of the player's open view (the top inventory first, then the player's
     * own). Unless a listener cancels it, the item there moves to the other side, as a shift-click does.
     */
    public void click(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            print("nothing open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, player, rawSlot);
        ((PlayerImpl) player).inClick = true;
        try {
            callEvent(event);
        } finally {
            ((PlayerImpl) player).inClick = false;
        }
        ItemStack item = event.getCurrentItem();
        if (event.isCancelled() || item == null || view != player.getOpenInventory()) return;
        int top = view.getTopInventory().getSize();
        Inventory from = rawSlot < top ? view.getTopInventory() : view.getBottomInventory();
        Inventory to = rawSlot < top ? view.getBottomInventory() : view.getTopInventory();
        from.setItem(rawSlot < top ? rawSlot : rawSlot - top, null);
        to.addItem(item).values().forEach(left -> from.setItem(rawSlot < top ? rawSlot : rawSlot - top, left));
        print("moved " + item.getType() + " x" + item.getAmount());
    }

    public boolean craft(Player player, String key) {
        Recipe recipe = key.contains(":") ? recipes.get(NamespacedKey.fromString(key)) : recipes.values().stream()
                .filter(r -> ((Keyed) r).getKey().getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
        if (recipe == null) throw new IllegalArgumentException("No recipe " + key);
        Map<Material, Integer> needs = new LinkedHashMap<>();
        if (recipe instanceof ShapedRecipe shaped) {
            for (String row : shaped.getShape()) {
                for (char symbol : row.toCharArray()) {
                    ItemStack ingredient = shaped.getIngredientMap().get(symbol);
                    if (ingredient != null) needs.merge(ingredient.getType(), 1, Integer::sum);
                }
            }
        } else {
            for (ItemStack ingredient : ((ShapelessRecipe) recipe).getIngredientList()) needs.merge(ingredient.getType(), 1, Integer::sum);
        }
        for (Map.Entry<Material, Integer> need : needs.entrySet()) {
            if (!player.getInventory().contains(need.getKey(), need.getValue())) {
                print("cannot craft " + key + ": needs " + need.getValue() + " " + need.getKey());
                return false;
            }
        }
        CraftItemEvent event = new CraftItemEvent(recipe, player);
        callEvent(event);
        if (event.isCancelled()) return false;
        PlayerInventoryImpl inventory = (PlayerInventoryImpl) player.getInventory();
        // Plain stacks are used before named or enchanted ones.
        needs.forEach((material, count) -> {
            for (int slot = 0; slot < 2 * inventory.storageSize() && count > 0; slot++) {
                ItemStack there = inventory.slots[slot % inventory.storageSize()];
                if (there == null || there.getType() != material || there.hasItemMeta() == slot < inventory.storageSize()) continue;
                int taken = Math.min(count, there.getAmount());
                there.setAmount(there.getAmount() - taken);
                if (there.getAmount() == 0) inventory.slots[slot % inventory.storageSize()] = null;
                count -= taken;
            }
        });
        for (ItemStack left : inventory.addItem(recipe.getResult()).values()) player.getWorld().dropItemNaturally(player.getLocation(), left);
        print("crafted " + recipe.getResult().getType() + " from " + key);
        return true;
    }

    /** The player picks up experience. */
    public void xp(Player player, int amount) { ((PlayerImpl) player).pickUpExperience(amount); }

    public void damage(Player player, double amount) { player.damage(amount); }

    /** Sets the loot table that the container there rolls when it is first opened, as a map maker's /data does. */
    public void loot(Block block, String key) {
        if (!(block.getState() instanceof Container)) throw new IllegalArgumentException(block.getType() + " holds no loot");
        ((BlockImpl) block).tile().lootTable = NamespacedKey.fromString(key);
        print("loot table " + key + " set at " + block.getX() + " " + block.getY() + " " + block.getZ());
    }

    /** The block's data, what a spawner spawns, what a sign's front reads, and the biome. */
    public String describe(Block block) {
        String text = "";
        if (block.getState() instanceof Sign sign) {
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < 4; i++) lines.add(org.bukkit.ChatColor.stripColor(sign.getLine(i)));
            text = " reads " + String.join(" | ", lines);
        }
        return block.getX() + " " + block.getY() + " " + block.getZ() + " " + block.getBlockData().getAsString()
                + (block.getState() instanceof CreatureSpawner spawner ? " spawns " + spawner.getSpawnedType() : "") + text
                + " in " + block.getBiome();
    }

    /** One line per non-empty slot of the player's inventory, then of the open view's top inventory. */
    public List<String> inventory(Player player) {
        List<String> lines = new ArrayList<>();
        describe(lines, "slot", player.getInventory());
        if (player.getOpenInventory() != null) describe(lines, "open", player.getOpenInventory().getTopInventory());
        return lines;
    }

    private static void describe(List<String> lines, String label, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) lines.add(label + " " + slot + ": " + item.getType() + " x" + item.getAmount()
                    + (item.getItemMeta() != null && item.getItemMeta().hasDisplayName()
                    ? " \"" + org.bukkit.ChatColor.stripColor(item.getItemMeta().getDisplayName()) + "\"" : ""));
        }
    }

    /** The title and the pages, one line each, of the written book in the player's inventory slot. */
    public List<String> read(Player player, int slot) {
        ItemStack item = player.getInventory().getItem(slot);
        if (item == null || !(item.getItemMeta() instanceof org.bukkit.inventory.meta.BookMeta book)) return List.of("no book in slot " + slot);
        List<String> lines = new ArrayList<>();
        lines.add("\"" + ChatColor.stripColor(book.getTitle()) + "\"");
        for (String page : book.getPages()) lines.add("| " + ChatColor.stripColor(page).replace("\n", " / "));
        return lines;
    }

    public List<String> entities(World world) { return ((WorldImpl) world).entities().stream().map(EntityImpl::describe).toList(); }

    private void savePlayer(PlayerImpl player) {
        YamlConfiguration yaml = new YamlConfiguration();
        player.save(yaml);
        WorldStore.write(yaml, root.resolve("playerdata").resolve(player.name + ".yml"));
    }

    private void saveWorld(WorldImpl world) {
        YamlConfiguration level = new YamlConfiguration();
        level.set("uid", world.getUID().toString());
        level.set("seed", world.getSeed());
        level.set("environment", world.getEnvironment().name());
        level.set("spawn.x", world.spawn.getX());
        level.set("spawn.y", world.spawn.getY());
        level.set("spawn.z", world.spawn.getZ());
        level.set("time", world.time);
        level.set("daylight-cycle", world.daylightCycle);
        level.set("pdc", world.pdc.save());
        WorldStore.write(level, world.folder.resolve("level.yml"));
        for (ChunkImpl chunk : world.chunks()) WorldStore.writeChunk(chunk);
    }

    @Override public Logger getLogger() { return logger; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == thread; }
    @Override public PluginManagerImpl getPluginManager() { return plugins; }
    @Override public SchedulerImpl getScheduler() { return scheduler; }

    @Override public PluginCommand getPluginCommand(Plugin plugin, String name) {
        PluginCommand command = plugins.command(name);
        return command != null && command.getPlugin() == plugin ? command : null;
    }

    @Override public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    @Override public World getWorld(String name) { return worlds.get(name); }

    @Override public World getWorld(UUID uid) {
        return worlds.values().stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    /** Loads the world from its folder or creates it; WorldInitEvent fires before any of its chunks generate. */
    @Override public World createWorld(WorldCreator creator) {
        WorldImpl existing = worlds.get(creator.name());
        if (existing != null) return existing;
        Path folder = root.resolve(creator.name());
        YamlConfiguration level = WorldStore.read(folder.resolve("level.yml"));
        boolean known = level.contains("uid");
        long seed = known ? level.getLong("seed") : creator.seed() != null ? creator.seed() : new Random().nextLong();
        World.Environment environment = known ? World.Environment.valueOf(level.getString("environment")) : creator.environment();
        ChunkGenerator generator = creator.generator() != null ? creator.generator() : new VanillaGenerator(environment);
        WorldImpl world = new WorldImpl(this, folder, creator.name(), known ? UUID.fromString(level.getString("uid")) : UUID.randomUUID(),
                seed, environment, generator, creator.biomeProvider());
        if (world.biomes == null) world.biomes = generator.getDefaultBiomeProvider(world);
        if (world.biomes == null) world.biomes = new VanillaGenerator(environment).getDefaultBiomeProvider(world);
        if (known) {
            world.time = level.getLong("time");
            world.daylightCycle = level.getBoolean("daylight-cycle", true);
            world.pdc = PdcImpl.load(level.getStringList("pdc"));
        }
        worlds.put(creator.name(), world);
        callEvent(new WorldInitEvent(world));
        world.spawn = known ? new Location(world, level.getDouble("spawn.x"), level.getDouble("spawn.y"), level.getDouble("spawn.z"))
                : findSpawn(world);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) world.loadedChunk((world.spawn.getBlockX() >> 4) + dx, (world.spawn.getBlockZ() >> 4) + dz);
        }
        return world;
    }

    /** The first column with terrain, looking outward from 0,0 chunk ring by chunk ring. */
    private static Location findSpawn(WorldImpl world) {
        for (int r = 0; r <= 16; r++) {
            for (int cx = -r; cx <= r; cx++) {
                for (int cz = -r; cz <= r; cz++) {
                    if (Math.max(Math.abs(cx), Math.abs(cz)) != r) continue;
                    ChunkImpl chunk = world.terrain(cx, cz);
                    for (int i = 0; i < 256; i++) {
                        int y = chunk.highest(i & 15, i >> 4);
                        if (y >= world.getMinHeight()) return new Location(world, (cx << 4 | (i & 15)) + 0.5, y + 1, (cz << 4 | (i >> 4)) + 0.5);
                    }
                }
            }
        }
        return new Location(world, 0.5, 64, 0.5);
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(p -> p.online).toList(); }

    @Override public Player getPlayer(String name) {
        PlayerImpl player = players.get(name);
        return player != null && player.online ? player : null;
    }

    @Override public BlockData createBlockData(String data) { return Blocks.parse(data); }
    @Override public BlockData createBlockData(Material material) { return Blocks.data(Blocks.id(material)); }
    @Override public ItemFactory getItemFactory() { return items; }

    @Override public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be 9-54 in steps of 9");
        return new InventoryImpl(holder, size, title);
    }

    @Override public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new BossBarImpl(title, color);
    }

    @Override public boolean addRecipe(Recipe recipe) {
        NamespacedKey key = ((Keyed) recipe).getKey();
        if (recipes.containsKey(key)) return false;
        recipes.put(key, recipe);
        return true;
    }

    @Override public Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }
    @Override public Iterator<Recipe> recipeIterator() { return List.copyOf(recipes.values()).iterator(); }
}
