// Stand-in for Paper's server (see README): worlds, chunks and players saved to the server folder.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.bukkit.Location;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

/** A chunk file holds its palette, block ids per section, biomes, and its data, tiles and entities as YAML. */
final class WorldStore {
    private WorldStore() { }

    private static Path chunkFile(WorldImpl world, int x, int z) { return world.folder.resolve("chunks").resolve(x + "_" + z + ".dat"); }

    static boolean hasChunk(WorldImpl world, int x, int z) { return Files.exists(chunkFile(world, x, z)); }

    /**
     * Each chunk goes to its own gzip file holding a palette, block ids, biome names and YAML,
     * unlike Paper, which keeps chunks in Anvil region files.
     */
    static void writeChunk(ChunkImpl chunk) {
        Path file = chunkFile(chunk.world, chunk.x, chunk.z);
        Map<Character, Integer> local = new HashMap<>();
        List<String> palette = new ArrayList<>();
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("pdc", chunk.pdc.save());
        chunk.tiles.forEach((key, tile) -> tile.save(yaml.createSection("tiles." + key)));
        List<EntityImpl> entities = chunk.loaded ? chunk.world.entities().stream()
                .filter(e -> !(e instanceof PlayerImpl) && e.chunkX() == chunk.x && e.chunkZ() == chunk.z).toList() : chunk.stored;
        for (int i = 0; i < entities.size(); i++) entities.get(i).save(yaml.createSection("entities." + i));
        try {
            Files.createDirectories(file.getParent());
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
                out.writeBoolean(chunk.populated);
                for (char[] section : chunk.sections) {
                    if (section == null) continue;
                    for (char id : section) local.computeIfAbsent(id, ignored -> { palette.add(Blocks.string(id)); return palette.size() - 1; });
                }
                out.writeInt(palette.size());
                for (String data : palette) out.writeUTF(data);
                for (char[] section : chunk.sections) {
                    out.writeBoolean(section != null);
                    if (section != null) for (char id : section) out.writeShort(local.get(id));
                }
                for (Biome biome : chunk.biomes) out.writeUTF(biome == null ? "" : biome.name());
                byte[] text = yaml.saveToString().getBytes(StandardCharsets.UTF_8);
                out.writeInt(text.length);
                out.write(text);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static ChunkImpl readChunk(WorldImpl world, int x, int z) {
        Path file = chunkFile(world, x, z);
        if (!Files.exists(file)) return null;
        ChunkImpl chunk = new ChunkImpl(world, x, z);
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            chunk.populated = in.readBoolean();
            char[] palette = new char[in.readInt()];
            for (int i = 0; i < palette.length; i++) palette[i] = Blocks.id(in.readUTF());
            for (int s = 0; s < chunk.sections.length; s++) {
                if (!in.readBoolean()) continue;
                chunk.sections[s] = new char[4096];
                for (int i = 0; i < 4096; i++) chunk.sections[s][i] = palette[in.readShort()];
            }
            for (int i = 0; i < chunk.biomes.length; i++) {
                String biome = in.readUTF();
                chunk.biomes[i] = biome.isEmpty() ? null : Biome.valueOf(biome);
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8));
            chunk.pdc = PdcImpl.load(yaml.getStringList("pdc"));
            ConfigurationSection tiles = yaml.getConfigurationSection("tiles");
            if (tiles != null) {
                for (String key : tiles.getKeys(false)) {
                    int k = Integer.parseInt(key);
                    chunk.tiles.put(k, TileData.load(Blocks.material(chunk.sections[k >> 12][k & 4095]),
                            tiles.getConfigurationSection(key)));
                }
            }
            ConfigurationSection entities = yaml.getConfigurationSection("entities");
            if (entities != null) {
                for (String key : entities.getKeys(false)) {
                    ConfigurationSection saved = entities.getConfigurationSection(key);
                    EntityImpl entity = Mobs.create(EntityType.valueOf(saved.getString("type")),
                            new Location(world, saved.getDouble("x"), saved.getDouble("y"), saved.getDouble("z")));
                    entity.load(saved);
                    chunk.stored.add(entity);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InvalidConfigurationException e) {
            throw new IllegalStateException("Unreadable chunk " + file, e);
        }
        return chunk;
    }

    static YamlConfiguration read(Path file) {
        return YamlConfiguration.loadConfiguration(file.toFile());
    }

    static void write(YamlConfiguration yaml, Path file) {
        try {
            yaml.save(file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
