// Stand-in for Paper's server (see README): a player played from the console; what it is told is printed.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

final class PlayerImpl extends LivingImpl implements Player {
    final String name;
    final PlayerInventoryImpl inventory = new PlayerInventoryImpl(this);
    final Set<NamespacedKey> recipes = new HashSet<>();
    /** Everything the player was told, as plain text, in order. */
    final List<String> messages = new ArrayList<>();
    GameMode mode = GameMode.SURVIVAL;
    boolean op, online, sneaking;
    /** True while an InventoryClickEvent for this player is being handled. */
    boolean inClick;
    int experience;
    InventoryView view;

    PlayerImpl(String name, Location at) {
        super(EntityType.PLAYER, at);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void tell(String line) {
        messages.add(line);
        server().print("[" + name + "] " + line);
    }

    /** Loads the chunks around the target, then fires the teleport and, across worlds, the changed-world event. */
    @Override public boolean teleport(Location target) {
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, target.clone());
        server().callEvent(event);
        if (event.isCancelled()) return false;
        WorldImpl to = (WorldImpl) target.getWorld();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) to.loadedChunk((target.getBlockX() >> 4) + dx, (target.getBlockZ() >> 4) + dz);
        }
        super.teleport(target);
        if (to != from.getWorld()) server().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        return true;
    }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { for (String line : message.split("\n")) tell(ChatColor.stripColor(line)); }
    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public void sendActionBar(Component message) { tell("(action bar) " + PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public boolean hasPermission(String permission) { return server().plugins.hasPermission(this, permission); }
    @Override public boolean isOp() { return op; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean isValid() { return online && !dead; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return mode; }
    /**
     * No PlayerGameModeChangeEvent fires here, unlike Paper, where plug-ins can cancel the change
     * through that event.
     */
    @Override public void setGameMode(GameMode newMode) { mode = newMode; }
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { }

    /** Paper's rule: no view opens or closes inside an InventoryClickEvent handler (schedule it with runTask). */
    private void outsideClick(String call) {
        if (inClick) throw new IllegalStateException(call + " must not be called from an InventoryClickEvent handler");
    }

    @Override public InventoryView openInventory(Inventory top) {
        outsideClick("openInventory");
        InventoryImpl opened = (InventoryImpl) top;
        view = new InventoryView() {
            @Override public Inventory getTopInventory() { return top; }
            @Override public Inventory getBottomInventory() { return inventory; }
            @Override public String getTitle() { return opened.title; }
        };
        tell("(opened " + ChatColor.stripColor(opened.title) + ")");
        return view;
    }

    @Override public InventoryView getOpenInventory() { return view; }

    @Override public void closeInventory() {
        outsideClick("closeInventory");
        if (view != null) tell("(closed " + ChatColor.stripColor(view.getTitle()) + ")");
        view = null;
    }

    /**
     * Any key is added, even one with no recipe behind it, whereas Paper counts only recipes that
     * exist.
     */
    @Override public boolean discoverRecipe(NamespacedKey recipe) { return recipes.add(recipe); }

    @Override public int discoverRecipes(Collection<NamespacedKey> keys) {
        int added = 0;
        for (NamespacedKey key : keys) if (recipes.add(key)) added++;
        return added;
    }

    @Override public boolean hasDiscoveredRecipe(NamespacedKey recipe) { return recipes.contains(recipe); }

    /** Experience the player picks up; plug-ins may change the amount through the event. */
    @Override public void giveExp(int amount) { experience += amount; }

    void pickUpExperience(int amount) {
        PlayerExpChangeEvent event = new PlayerExpChangeEvent(this, amount);
        server().callEvent(event);
        giveExp(event.getAmount());
    }

    @Override public int getTotalExperience() { return experience; }

    /**
     * The player is revived at once with full health at the main world's spawn, and no death event
     * fires, whereas Paper fires PlayerDeathEvent and later, on respawn, PlayerRespawnEvent.
     */
    @Override void die() {
        tell(name + " died");
        health = maxHealth;
        effects.clear();
        teleport(server().mainWorld().getSpawnLocation());
    }

    @Override void save(ConfigurationSection out) {
        super.save(out);
        out.set("world", world.getName());
        out.set("mode", mode.name());
        out.set("op", op);
        out.set("experience", experience);
        for (int slot = 0; slot < inventory.slots.length; slot++) {
            if (inventory.slots[slot] != null) out.set("inventory." + slot, inventory.slots[slot]);
        }
        out.set("recipes", recipes.stream().map(NamespacedKey::toString).toList());
    }

    @Override void load(ConfigurationSection in) {
        super.load(in);
        mode = GameMode.valueOf(in.getString("mode"));
        op = in.getBoolean("op");
        experience = in.getInt("experience");
        ConfigurationSection items = in.getConfigurationSection("inventory");
        if (items != null) for (String slot : items.getKeys(false)) inventory.slots[Integer.parseInt(slot)] = items.getItemStack(slot);
        for (String key : in.getStringList("recipes")) recipes.add(NamespacedKey.fromString(key));
    }

    @Override String describe() { return name + " " + super.describe(); }
}
