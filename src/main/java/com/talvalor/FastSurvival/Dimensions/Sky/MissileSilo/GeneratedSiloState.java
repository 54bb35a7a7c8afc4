/*
 * Records whether a silo's generation step has run, by reading and writing keyed values through
 * the Properties interface. inspect compares the stored ACTION id with the caller's UUID. Silo
 * keys with no ACTION, or an ACTION that does not match, give CONFLICT. A matching ACTION with
 * READY true gives READY; otherwise the state is PARTIAL. initialize calls inspect first and fills
 * in only the missing defaults, so values from an interrupted run survive a retry.
 */
package com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class GeneratedSiloState {
    public static final String ACTION = "generation_action";
    public static final String READY = "generation_ready";
    /**
     * The value types here (Boolean, Integer, Float) are what validatePresent requires of stored
     * fields, so a Double 45.0 for range would be rejected.
     */
    public static final Map<String, Object> DEFAULTS;

    static {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("active", false);
        defaults.put("built", false);
        defaults.put("enabled", true);
        defaults.put("cooldown", 0);
        defaults.put("missiles", 20);
        defaults.put("range", 45.0F);
        defaults.put("yield", 2.0F);
        DEFAULTS = Collections.unmodifiableMap(defaults);
    }

    public enum State {
        ABSENT,
        PARTIAL,
        READY,
        CONFLICT
    }

    public interface Properties {
        boolean has(String key);
        Object get(String key);
        void set(String key, Object value);
    }

    private GeneratedSiloState() {}

    public static State inspect(Properties properties, UUID action) {
        if (!properties.has(ACTION)) {
            boolean existing = DEFAULTS.keySet().stream().anyMatch(properties::has)
                    || properties.has("lastFired") || properties.has("totalLaunches") || properties.has(READY);
            return existing ? State.CONFLICT : State.ABSENT;
        }
        // A non-String ACTION value never equals the UUID string, so it is treated as CONFLICT.
        if (!action.toString().equals(properties.get(ACTION))) return State.CONFLICT;
        validatePresent(properties);
        // A true READY receipt requires every default key, and a missing one throws rather than
        // falling back to PARTIAL.
        if (Boolean.TRUE.equals(properties.get(READY))) {
            for (String field : DEFAULTS.keySet()) {
                if (!properties.has(field)) throw new IllegalStateException("Incomplete ready silo: " + field);
            }
            return State.READY;
        }
        return State.PARTIAL;
    }

    public static void initialize(Properties properties, UUID action) {
        State state = inspect(properties, action);
        if (state == State.CONFLICT) throw new IllegalStateException("Refusing to reset existing/foreign silo state");
        if (state == State.READY) return;
        properties.set(ACTION, action.toString());
        for (Map.Entry<String, Object> entry : DEFAULTS.entrySet()) {
            if (!properties.has(entry.getKey())) properties.set(entry.getKey(), entry.getValue());
        }
        // These run after the defaults loop, so they overwrite the false defaults. READY is
        // written last, so a partial write still inspects as PARTIAL.
        properties.set("built", true);
        properties.set("active", true);
        properties.set(READY, true);
    }

    private static void validatePresent(Properties properties) {
        for (Map.Entry<String, Object> entry : DEFAULTS.entrySet()) {
            // Keys that are absent are skipped here, because inspect checks completeness only for
            // ready silos.
            if (properties.has(entry.getKey()) && !entry.getValue().getClass().isInstance(properties.get(entry.getKey()))) {
                throw new IllegalStateException("Invalid silo field " + entry.getKey());
            }
        }
        if (properties.has(READY) && !(properties.get(READY) instanceof Boolean)) {
            throw new IllegalStateException("Invalid silo ready receipt");
        }
    }
}
