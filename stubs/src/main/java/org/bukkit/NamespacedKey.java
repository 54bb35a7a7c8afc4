// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+"), KEY = Pattern.compile("[a-z0-9/._-]+");
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) {
        if (!NAMESPACE.matcher(namespace).matches()) throw new IllegalArgumentException("Invalid namespace " + namespace);
        if (!KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key " + key);
        this.namespace = namespace;
        this.key = key;
    }

    /** The plug-in's lower-cased name is the namespace; the key is lower-cased too. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** Parses "namespace:key", or a bare key in the minecraft namespace; null when invalid. */
    public static NamespacedKey fromString(String string) {
        // Null or empty input returns null here, while Bukkit throws IllegalArgumentException for
        // it.
        if (string == null || string.isEmpty()) return null;
        int colon = string.indexOf(':');
        String namespace = colon < 0 ? MINECRAFT : colon == 0 ? MINECRAFT : string.substring(0, colon);
        String key = colon < 0 ? string : string.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) return null;
        return new NamespacedKey(namespace, key);
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    public String namespace() { return namespace; }
    public String value() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
