/*
 * Checks, in two phases, that the two deflector items claim exactly the right stacks. Phase run
 * builds a fresh scratch tree with two legacy data files, opens a SpecialItemStore over it, and
 * allocates and initializes items 43 and 44; phase verify reopens a tree that run already
 * prepared. Both phases then pass ten crafted stacks through both items' isItemStack and compare
 * stack bytes and owned files before and after. A failed check throws IllegalStateException with a
 * reason tag, and success returns a fixed summary string.
 */
package com.talvalor.FastSurvival.SpecialItems;

import com.talvalor.FastSurvival.SpecialItems.Items.LowEndDamageDeflectorItem;
import com.talvalor.FastSurvival.SpecialItems.Items.PoweredDamageDeflectorItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.bukkit.ChatColor;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/** Checks deflector dispatch for new and legacy stacks without rewriting stacks or data. */
public final class SpecialItemIdentityAcceptanceProbe {
    private SpecialItemIdentityAcceptanceProbe() {}

    public static String run(JavaPlugin fixture, String phase) throws IOException {
        Path scratch = SpecialItemAcceptanceProbe.scratch(fixture, "special-item-identity-scratch");
        Path legacy = scratch.resolve("legacy");
        Path owned = scratch.resolve("owned");
        require(phase.equals("run") || phase.equals("verify"), "unknown-identity-phase");
        if (phase.equals("run")) {
            // Refusing an existing scratch tree stops a rerun from mixing old allocations into the
            // expected IDs 43 and 44.
            require(!Files.exists(scratch), "identity-scratch-already-exists");
            Files.createDirectories(legacy);
            // Legacy data: 41 has no identity tier, 42 stores tier 2 under class 9.
            Files.writeString(legacy.resolve("41.txt"),
                    "id=9\nvalue=2.0\nmaxvalue=7.0\n", StandardOpenOption.CREATE_NEW);
            Files.writeString(legacy.resolve("42.txt"),
                    "id=9\nidentityTier=2\nvalue=2.0\nmaxvalue=7.0\n",
                    StandardOpenOption.CREATE_NEW);
        } else {
            require(Files.exists(owned.resolve("allocations.txt")),
                    "identity-scratch-not-prepared");
        }
        // With no manifest yet, the constructor copies legacy files 41 and 42 into owned, and the
        // checks below expect the next allocated ID to be 43, just above them.
        SpecialItemStore store = new SpecialItemStore(owned, legacy);
        // The anonymous subclasses keep the item's matching logic but read data from this scratch
        // store; the stack-based lookup still takes the ID from super.getData.
        SpecialItem low = new LowEndDamageDeflectorItem() {
            @Override
            public SpecialItemData getData(ItemStack item) {
                return SpecialItemIdentityAcceptanceProbe.data(store, super.getData(item).iId);
            }

            @Override
            public SpecialItemData getData(int id) {
                return SpecialItemIdentityAcceptanceProbe.data(store, id);
            }
        };
        SpecialItem powered = new PoweredDamageDeflectorItem() {
            @Override
            public SpecialItemData getData(ItemStack item) {
                return SpecialItemIdentityAcceptanceProbe.data(store, super.getData(item).iId);
            }

            @Override
            public SpecialItemData getData(int id) {
                return SpecialItemIdentityAcceptanceProbe.data(store, id);
            }
        };
        if (phase.equals("run")) {
            require(store.allocate() == 43, "new-low-fixture-id");
            store.initialize(43, low::initializeData);
            require(store.allocate() == 44, "new-powered-fixture-id");
            store.initialize(44, powered::initializeData);
        }

        // The snapshot is taken after setup, so only writes made during matching show up in the
        // final comparison.
        Map<String, byte[]> before = files(owned);

        // Stacks recreated from freshly initialized data.
        ItemStack newLow = low.recreateItemStack(43);
        ItemStack newPowered = powered.recreateItemStack(44);
        // Both items are asked about every stack, so a stack claimed by both, or by the wrong one,
        // fails.
        assertDispatch(low, powered, newLow, true, false, "new-class9-tier1");
        assertDispatch(low, powered, newPowered, false, true, "new-class10-tier2");

        // Legacy class-9 stacks match only by their exact name and protection signature.
        ItemStack oldLow = legacyStack(newLow, 41, "Low-end damage deflector", 1);
        ItemStack oldPowered = legacyStack(newPowered, 41, "Powered damage deflector", 2);
        assertDispatch(low, powered, oldLow, true, false, "legacy9-low-signature");
        assertDispatch(low, powered, oldPowered, false, true, "legacy9-powered-signature");
        // This case and the next three break one half of a signature: a changed name, a name
        // paired with the other tier's protection, no name, and no protection; none may match.
        assertDispatch(low, powered, legacyStack(newPowered, 41, "Renamed", 2), false, false,
                "renamed-legacy9");
        assertDispatch(low, powered, legacyStack(newPowered, 41, "Powered damage deflector", 1),
                false, false, "contradictory-legacy9");
        assertDispatch(low, powered, legacyStack(newPowered, 41, null, 2), false, false,
                "missing-name-legacy9");
        assertDispatch(low, powered, legacyStack(newPowered, 41, "Powered damage deflector", 0),
                false, false, "missing-tier-legacy9");
        // A stored tier 2 under class 9 is not a trusted legacy signature.
        assertDispatch(low, powered, legacyStack(newPowered, 42, "Powered damage deflector", 2),
                false, false, "stored9-tier2-is-not-trusted-legacy-signature");
        // An ID with no file yields empty values and exists() false, so neither item may claim it.
        assertDispatch(low, powered, legacyStack(newPowered, 987654, "Powered damage deflector", 2),
                false, false, "missing-data");
        require(SpecialItemIdentity.deferredClassId(9, 1) == 9
                && SpecialItemIdentity.deferredClassId(9, 2) == 10,
                "pending-descriptor-policy-changed");

        Map<String, byte[]> after = files(owned);
        // Equal file names and equal bytes per file show that matching neither created, removed
        // nor rewrote owned data, including the manifest.
        require(before.keySet().equals(after.keySet()), "matcher-created-or-removed-scratch-data");
        for (String name : before.keySet()) {
            require(Arrays.equals(before.get(name), after.get(name)),
                    "matcher-rewrote-scratch-data:" + name);
        }
        return "Paper-ItemStack-inherited-dispatch10cases-new9tier1-new10tier2-legacy-signatures-"
                + "exclusive-ambiguous-inactive-no-stack-or-data-rewrite";
    }

    /**
     * IDs of 0 or below get an empty map and exists() false, because the store's path lookup
     * throws for non-positive IDs.
     */
    static SpecialItemData data(SpecialItemStore store, int id) {
        return new SpecialItemData(id, id > 0 ? store.values(id) : new TreeMap<>()) {
            @Override
            public Boolean exists() {
                return id > 0 && store.exists(id);
            }
        };
    }

    /**
     * Builds a legacy-looking stack: aqua display name (none for null), lore "D" followed by the
     * id, custom model data 9, and protection at the given level.
     */
    private static ItemStack legacyStack(ItemStack template, int id, String name, int protection) {
        ItemStack item = template.clone();
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name == null ? null : ChatColor.AQUA + name);
        meta.setLore(List.of("D" + id));
        meta.setCustomModelData(9);
        item.setItemMeta(meta);
        // Removing the enchantment first means level 0 yields a stack with no protection at all.
        item.removeEnchantment(Enchantment.PROTECTION);
        if (protection > 0) {
            item.addUnsafeEnchantment(Enchantment.PROTECTION, protection);
        }
        return item;
    }

    private static void assertDispatch(SpecialItem low, SpecialItem powered, ItemStack item,
            boolean expectedLow, boolean expectedPowered, String name) {
        // Comparing serialized bytes catches any change that isItemStack makes to the stack.
        byte[] before = item.serializeAsBytes();
        require(low.isItemStack(item).booleanValue() == expectedLow
                        && powered.isItemStack(item).booleanValue() == expectedPowered,
                "wrong-dispatch:" + name);
        require(Arrays.equals(before, item.serializeAsBytes()), "matcher-rewrote-stack:" + name);
    }

    /**
     * Only regular files are read, keyed by name in sorted order; subdirectories are ignored.
     */
    private static Map<String, byte[]> files(Path directory) throws IOException {
        Map<String, byte[]> result = new TreeMap<>();
        try (Stream<Path> paths = Files.list(directory)) {
            for (Path file : paths.filter(path -> Files.isRegularFile(path)).toList()) {
                result.put(file.getFileName().toString(), Files.readAllBytes(file));
            }
        }
        return result;
    }

    private static void require(boolean condition, String reason) {
        if (!condition) {
            throw new IllegalStateException(reason);
        }
    }
}
