// Stand-in for Paper's server (see README): block data, its palette and the materials' block kinds.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.Switch;

/**
 * Block data is a material plus sorted string properties. Each distinct form gets a palette id (a
 * char), which is what chunks store; id 0 is air.
 */
final class Blocks {
    static final char AIR = 0;
    private static final Set<String> DIRECTIONAL = Set.of("CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "FURNACE",
            "BLAST_FURNACE", "SMOKER", "DISPENSER", "DROPPER", "OBSERVER", "PISTON", "STICKY_PISTON", "LECTERN", "LOOM",
            "HOPPER", "BARREL", "END_PORTAL_FRAME", "ANVIL", "GRINDSTONE", "LADDER", "REPEATER", "CAMPFIRE",
            "LIGHTNING_ROD", "END_ROD", "RED_BED", "WALL_TORCH", "REDSTONE_WALL_TORCH");
    private static final Set<String> TILES = Set.of("CHEST", "TRAPPED_CHEST", "BARREL", "BREWING_STAND", "SPAWNER");
    private static final Map<String, Character> IDS = new HashMap<>();
    private static final List<BlockData> DATA = new ArrayList<>();
    private static final char[] DEFAULTS = new char[Material.values().length];

    static {
        id(create(Material.AIR, new TreeMap<>()));
    }

    private Blocks() { }

    static synchronized char id(BlockData data) {
        String key = data.getAsString();
        Character id = IDS.get(key);
        if (id == null) {
            id = (char) DATA.size();
            IDS.put(key, id);
            DATA.add(data.clone());
        }
        return id;
    }

    /** The id of the material's plain data, e.g. minecraft:stone. */
    static synchronized char id(Material material) {
        char id = DEFAULTS[material.ordinal()];
        if (id == 0 && material != Material.AIR) id = DEFAULTS[material.ordinal()] = id(create(material, new TreeMap<>()));
        return id;
    }

    static synchronized char id(String canonical) {
        Character id = IDS.get(canonical);
        return id != null ? id : id(parse(canonical));
    }

    /** A fresh copy of the data with this id. */
    static synchronized BlockData data(char id) { return DATA.get(id).clone(); }

    static synchronized String string(char id) { return DATA.get(id).getAsString(); }

    static synchronized Material material(char id) { return DATA.get(id).getMaterial(); }

    static boolean isTile(Material material) { return TILES.contains(material.name()) || Tag.ALL_SIGNS.isTagged(material); }

    /** Parses minecraft:name or minecraft:name[key=value,...]. */
    static BlockData parse(String data) {
        String text = data.startsWith("minecraft:") ? data.substring(10) : data;
        int bracket = text.indexOf('[');
        String name = bracket < 0 ? text : text.substring(0, bracket);
        Material material;
        try {
            material = Material.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("Unknown block " + data);
        }
        TreeMap<String, String> properties = new TreeMap<>();
        if (bracket >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("Malformed block data " + data);
            String body = text.substring(bracket + 1, text.length() - 1);
            for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
                int eq = pair.indexOf('=');
                if (eq <= 0 || eq == pair.length() - 1) throw new IllegalArgumentException("Malformed block data " + data);
                // Property names and values are not checked against the block, unlike Bukkit,
                // which rejects properties the block does not have.
                properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return create(material, properties);
    }

    static BlockData create(Material material, TreeMap<String, String> properties) {
        if (!material.isBlock()) throw new IllegalArgumentException(material + " is not a block");
        String n = material.name();
        List<Class<?>> kinds = new ArrayList<>();
        kinds.add(BlockData.class);
        if (n.endsWith("_STAIRS")) kinds.add(Stairs.class);
        else if (n.endsWith("_SLAB")) kinds.add(Slab.class);
        else if (n.endsWith("_DOOR")) kinds.add(Door.class);
        else if (n.endsWith("_BUTTON") || n.equals("LEVER")) kinds.add(Switch.class);
        else if (n.endsWith("_LEAVES")) kinds.add(Leaves.class);
        else if (Tag.ALL_SIGNS.isTagged(material) && !n.endsWith("_WALL_SIGN")) kinds.add(Rotatable.class);
        else if (DIRECTIONAL.contains(n) || n.endsWith("_WALL_SIGN") || n.endsWith("_GLAZED_TERRACOTTA")) {
            kinds.add(Directional.class);
        }
        if (n.endsWith("_TRAPDOOR")) {
            kinds.add(Directional.class);
            kinds.add(Bisected.class);
        }
        return (BlockData) Proxy.newProxyInstance(Blocks.class.getClassLoader(), kinds.toArray(Class<?>[]::new),
                new Handler(material, properties));
    }

    /** Answers the data interfaces' getters and setters from the property map. */
    private record Handler(Material material, TreeMap<String, String> properties) implements InvocationHandler {
        /**
         * Odd rotation values map to null here, and setRotation rejects those faces, unlike
         * Bukkit, where all sixteen values are valid, e.g. 1 as SOUTH_SOUTH_WEST.
         */
        private static final BlockFace[] ROTATIONS = {BlockFace.SOUTH, null, BlockFace.SOUTH_WEST, null, BlockFace.WEST,
                null, BlockFace.NORTH_WEST, null, BlockFace.NORTH, null, BlockFace.NORTH_EAST, null, BlockFace.EAST,
                null, BlockFace.SOUTH_EAST, null};

        @Override public Object invoke(Object proxy, Method method, Object[] args) {
            return switch (method.getName()) {
                case "getMaterial" -> material;
                case "getAsString", "toString" -> asString();
                case "hashCode" -> asString().hashCode();
                // Equality compares the printed strings, and properties that were never set are
                // not printed, unlike Paper, whose data always carries every property; so chest
                // data with facing=north set is unequal to plain chest data and gets its own
                // palette id, though both face north.
                case "equals" -> args[0] instanceof BlockData other && Proxy.isProxyClass(other.getClass())
                        && other.getAsString().equals(asString());
                case "clone" -> create(material, new TreeMap<>(properties));
                case "getFacing" -> BlockFace.valueOf(get("facing", "north"));
                case "setFacing" -> set("facing", args[0]);
                case "getRotation" -> ROTATIONS[Integer.parseInt(properties.getOrDefault("rotation", "0"))];
                case "setRotation" -> set("rotation", rotation((BlockFace) args[0]));
                case "getHalf" -> Set.of("TOP", "UPPER").contains(get("half", "bottom"))
                        ? Bisected.Half.TOP : Bisected.Half.BOTTOM;
                case "setHalf" -> set("half", material.name().endsWith("_DOOR")
                        ? (args[0] == Bisected.Half.TOP ? "upper" : "lower") : args[0]);
                case "getType" -> Slab.Type.valueOf(get("type", "bottom"));
                case "setType" -> set("type", args[0]);
                case "getAttachedFace" -> FaceAttachable.AttachedFace.valueOf(get("face", "wall"));
                case "setAttachedFace" -> set("face", args[0]);
                case "setPersistent" -> set("persistent", args[0]);
                // Any other BlockData method, such as matches or merge, throws here, where
                // Bukkit's data implements them.
                default -> throw new UnsupportedOperationException(method.toString());
            };
        }

        private String get(String key, String fallback) {
            return properties.getOrDefault(key, fallback).toUpperCase(Locale.ROOT);
        }

        private Object set(String key, Object value) {
            properties.put(key, value.toString().toLowerCase(Locale.ROOT));
            return null;
        }

        private static int rotation(BlockFace face) {
            for (int i = 0; i < ROTATIONS.length; i++) if (ROTATIONS[i] == face) return i;
            throw new IllegalArgumentException("No rotation for " + face);
        }

        private String asString() {
            StringBuilder out = new StringBuilder(material.getKey().toString());
            if (!properties.isEmpty()) {
                out.append('[');
                properties.forEach((key, value) -> out.append(key).append('=').append(value).append(','));
                out.setCharAt(out.length() - 1, ']');
            }
            return out.toString();
        }
    }
}
