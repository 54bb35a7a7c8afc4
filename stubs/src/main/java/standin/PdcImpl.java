// Stand-in for Paper's server (see README): persistent data, stored as primitive values by key.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class PdcImpl implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value is not rejected here, whereas Paper throws IllegalArgumentException for it.
        values.put(key, type.toPrimitive(value));
    }

    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A stored value of another primitive type gives null here, whereas Paper throws
        // IllegalArgumentException.
        return type.getPrimitiveType().isInstance(value) ? type.fromPrimitive(type.getPrimitiveType().cast(value)) : null;
    }

    @Override public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value == null ? defaultValue : value;
    }

    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }
    @Override public void remove(NamespacedKey key) { values.remove(key); }
    @Override public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }
    @Override public boolean isEmpty() { return values.isEmpty(); }

    PdcImpl copy() {
        PdcImpl copy = new PdcImpl();
        copy.values.putAll(values);
        return copy;
    }

    void replaceWith(PdcImpl other) {
        values.clear();
        values.putAll(other.values);
    }

    /** One line per value, "namespace:key=tag:value", where the tag names the type (b, i, l, f, d, s). */
    List<String> save() {
        List<String> out = new ArrayList<>();
        values.forEach((key, value) -> out.add(key + "=" + switch (value) {
            case Byte b -> "b:" + b;
            case Integer i -> "i:" + i;
            case Long l -> "l:" + l;
            case Float f -> "f:" + f;
            case Double d -> "d:" + d;
            default -> "s:" + value;
        }));
        return out;
    }

    static PdcImpl load(List<String> saved) {
        PdcImpl pdc = new PdcImpl();
        for (String line : saved) {
            int eq = line.indexOf('=');
            String value = line.substring(eq + 3);
            pdc.values.put(NamespacedKey.fromString(line.substring(0, eq)), switch (line.charAt(eq + 1)) {
                case 'b' -> Byte.parseByte(value);
                case 'i' -> Integer.parseInt(value);
                case 'l' -> Long.parseLong(value);
                case 'f' -> Float.parseFloat(value);
                case 'd' -> Double.parseDouble(value);
                default -> value;
            });
        }
        return pdc;
    }

    @Override public boolean equals(Object o) { return o instanceof PdcImpl p && p.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
