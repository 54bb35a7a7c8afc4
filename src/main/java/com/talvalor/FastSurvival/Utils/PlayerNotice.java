package com.talvalor.FastSurvival.Utils;

import com.talvalor.FastSurvival.FastSurvival;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Player-facing surfaces for short status messages and one-time hints.
 *
 * <p>Text crossing this boundary is in legacy section-sign colour form.</p>
 */
public final class PlayerNotice {
    private PlayerNotice() {
    }

    /**
     * Shows a concise transient status through Paper's action-bar channel.
     */
    public static void status(Player player, String legacyText) {
        // legacySection expects section-sign colour codes; ampersand codes are not translated.
        player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(legacyText));
    }

    /**
     * Sends a one-time hint, remembered in the player's persistent data.
     *
     * @return true only when this call created the guidance record.
     */
    public static boolean hintOnce(Player player, String hintName, String... legacyLines) {
        NamespacedKey key = hintKey(hintName);
        PersistentDataContainer data = player.getPersistentDataContainer();
        // Any BYTE value under the key marks the hint as seen.
        if (data.has(key, PersistentDataType.BYTE)) {
            return false;
        }
        // The flag is stored before the lines are sent, so a player gets each hint at most once.
        data.set(key, PersistentDataType.BYTE, (byte) 1);
        for (String line : legacyLines) {
            // Empty strings become empty components, which show as blank lines.
            player.sendMessage(line.isEmpty()
                ? Component.empty()
                : LegacyComponentSerializer.legacySection().deserialize(line));
        }
        return true;
    }

    public static boolean hasSeenHint(Player player, String hintName) {
        return player.getPersistentDataContainer().has(hintKey(hintName), PersistentDataType.BYTE);
    }

    private static NamespacedKey hintKey(String hintName) {
        // Lowercasing with Locale.ROOT makes names that differ only in case share one key. The
        // rest of the name must still be characters NamespacedKey accepts.
        return new NamespacedKey(FastSurvival.getPlugin(), "hint_" + hintName.toLowerCase(Locale.ROOT));
    }
}
