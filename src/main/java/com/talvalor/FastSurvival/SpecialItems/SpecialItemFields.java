/*
 * Checks the string map that describes one special item. complete runs after an initializer has
 * filled the map: it requires the identity keys, records every key then present as a sorted
 * comma-separated receipt, and validates strictly. validate can also run without a receipt when
 * requireCompletedInitialization is false. In both cases it checks the class id, the tier and the
 * numeric fields, throwing IllegalStateException, or NumberFormatException for unparsable numbers.
 */
package com.talvalor.FastSurvival.SpecialItems;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class SpecialItemFields {
    static final String INITIALIZED_FIELDS = "initializedFields";

    private static final Set<String> KNOWN_FIELDS =
            Set.of("id", "identityTier", "value", "maxvalue", "mod", "lastTime");

    static void complete(Map<String, String> values) {
        if (!values.containsKey("id") || !values.containsKey("identityTier")) {
            throw new IllegalStateException("Item initializer omitted identity");
        }
        // The key set is copied before put runs, so the receipt does not list itself; keys id,
        // identityTier and value give the receipt "id,identityTier,value".
        values.put(INITIALIZED_FIELDS, String.join(",", new TreeSet<>(values.keySet())));
        validate(values, true);
    }

    static void validate(Map<String, String> values, boolean requireCompletedInitialization) {
        String classId = values.get("id");
        if (classId == null || Integer.parseInt(classId) <= 0) {
            throw new IllegalStateException("Missing/invalid special-item identity");
        }
        String initialized = values.get(INITIALIZED_FIELDS);
        if (initialized == null) {
            if (requireCompletedInitialization) {
                throw new IllegalStateException("Missing special-item initialization receipt");
            }
        } else {
            Set<String> fields = new TreeSet<>();
            // The -1 limit keeps empty pieces, so a receipt such as "id," or an empty receipt
            // fails as the unknown field "" rather than being silently shortened.
            for (String field : initialized.split(",", -1)) {
                if (!KNOWN_FIELDS.contains(field) || !fields.add(field)
                        || !values.containsKey(field)) {
                    throw new IllegalStateException("Incomplete special-item initialization: "
                            + field);
                }
            }
            if (!fields.contains("id") || !fields.contains("identityTier")) {
                throw new IllegalStateException("Initialization receipt omitted identity");
            }
        }
        if (values.containsKey("identityTier")) {
            int tier = Integer.parseInt(values.get("identityTier"));
            if (tier < 1 || tier > 3) {
                throw new IllegalStateException("Invalid item identity tier");
            }
        }
        // Double.isFinite rejects NaN and Infinity, which Double.parseDouble accepts as text.
        for (String field : Set.of("value", "maxvalue", "mod")) {
            if (values.containsKey(field)
                    && !Double.isFinite(Double.parseDouble(values.get(field)))) {
                throw new IllegalStateException("Invalid numeric special-item field " + field);
            }
        }
        // Parsed only so that a non-numeric value throws; the result is not kept.
        if (values.containsKey("lastTime")) {
            Long.parseLong(values.get("lastTime"));
        }
    }
}
