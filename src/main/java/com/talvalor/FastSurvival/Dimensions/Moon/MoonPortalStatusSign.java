/*
 * Marks signs as portal status displays with a persistent-data flag and writes a four-line summary
 * of a MoonPortalReading onto them. Each write calls update(true, false): it forces the state onto
 * the block without applying physics.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.FastSurvival;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.persistence.PersistentDataType;

final class MoonPortalStatusSign {
    private static final NamespacedKey STATUS_SIGN_KEY =
            new NamespacedKey(FastSurvival.getPlugin(), "moon_portal_status_sign");

    private MoonPortalStatusSign() {
    }

    /**
     * Checks the block tag before getState, so only sign blocks are snapshotted and checked for
     * the flag.
     */
    static boolean isDesignated(Block block) {
        return Tag.ALL_SIGNS.isTagged(block.getType())
                && block.getState() instanceof Sign sign
                && isDesignated(sign);
    }

    private static boolean isDesignated(Sign sign) {
        return sign.getPersistentDataContainer().has(STATUS_SIGN_KEY, PersistentDataType.BYTE);
    }

    static void designate(Sign sign) {
        sign.getPersistentDataContainer().set(STATUS_SIGN_KEY, PersistentDataType.BYTE, (byte) 1);
        sign.update(true, false);
    }

    static void update(Sign sign, MoonPortalReading reading, double requiredEnergy) {
        MoonPortalReading.StatusLines lines = reading.statusLines(requiredEnergy);
        sign.setLine(0, ChatColor.BLUE + lines.title());
        sign.setLine(1, (reading.meetsMinimumParts() ? ChatColor.GOLD : ChatColor.RED) + lines.state());
        sign.setLine(2, ChatColor.WHITE + lines.detail());
        sign.setLine(3, (reading.energy() >= requiredEnergy ? ChatColor.GREEN : ChatColor.YELLOW) + lines.nextStep());
        // The flag is set again on every update, so any sign written here counts as designated
        // afterwards.
        sign.getPersistentDataContainer().set(STATUS_SIGN_KEY, PersistentDataType.BYTE, (byte) 1);
        sign.update(true, false);
    }

    /**
     * Copies only from a designated source sign to a destination that is also a sign; anything
     * else is silently skipped.
     */
    static void copyTo(Block sourceBlock, Block destinationBlock) {
        if (!(sourceBlock.getState() instanceof Sign source) || !isDesignated(source)) {
            return;
        }
        if (!(destinationBlock.getState() instanceof Sign destination)) {
            return;
        }
        // The text is copied as stored, including its colour codes, and the destination is then
        // tagged as well.
        for (int line = 0; line < 4; line++) {
            destination.setLine(line, source.getLine(line));
        }
        destination.getPersistentDataContainer().set(STATUS_SIGN_KEY, PersistentDataType.BYTE, (byte) 1);
        destination.update(true, false);
    }
}
