/*
 * Keeps a fixed, ordered list of special bow definitions and an index of them by bow type, both
 * built once when the class initializes. Building the index checks that no type or recipe key
 * repeats and that every BowType constant has a definition. A bad entry therefore makes class
 * loading fail, instead of showing up later during a lookup. Callers read the full list through
 * definitions() or fetch a single entry by type through definitionFor().
 */
package com.talvalor.FastSurvival.Bows;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of every special bow. Each bow type has exactly one definition
 * and every recipe key is unique; both are checked when the class loads.
 */
final class BowCatalog {
    private static final List<BowDefinition> DEFINITIONS = List.of(
        new BowDefinition(BowUtils.BowType.ENDER, "ender",
            "§2Teleport bow",
            "§fTeleports you to the enemy shot."),
        new BowDefinition(BowUtils.BowType.MAGNETIC, "magnetic",
            "§1Magnetic bow",
            "§fArrows attract the enemy"),
        new BowDefinition(BowUtils.BowType.EXPLOSIVE, "explosive",
            "§4Explosive bow",
            "§fArrows explode on impact"),
        new BowDefinition(BowUtils.BowType.TORCH, "torch",
            "§2Illuminator bow",
            "§fPlaces a torch where the arrow hits"),
        new BowDefinition(BowUtils.BowType.BOUNCY, "bouncy",
            "§aBouncy bow",
            "§fArrow bounces on multiple enemies."),
        new BowDefinition(BowUtils.BowType.ICY, "icy",
            "§bIcy bow",
            "§fBinds the enemy"),
        new BowDefinition(BowUtils.BowType.WATER, "water",
            "§9Water bow",
            "§fShots water-charged arrows"),
        new BowDefinition(BowUtils.BowType.WITHER, "wither",
            "§0Wither bow",
            "§fApplies lifesteal"),
        new BowDefinition(BowUtils.BowType.MULTI, "multi",
            "§5Multi-target bow",
            "§fShots a volley of arrows"),
        new BowDefinition(BowUtils.BowType.ELECTRIC, "electric",
            "§1Electric bow",
            "§fGenerates electrostatic charges"),
        new BowDefinition(BowUtils.BowType.SKY_EXPLOSIVE, "skyexplosive",
            "§1Sky explosive bow",
            "§fLaunches homing TNT missiles"),
        new BowDefinition(BowUtils.BowType.SKY_JET, "skyjet",
            "§bSky jet bow",
            "§fCreates snow trail teleportation")
    );

    /**
     * Must stay below DEFINITIONS, because static initializers run in source order and
     * buildDefinitionIndex reads DEFINITIONS, which would still be null if the two were swapped.
     */
    private static final Map<BowUtils.BowType, BowDefinition> DEFINITIONS_BY_TYPE =
        buildDefinitionIndex();

    private BowCatalog() {
    }

    /**
     * List.of produced an unmodifiable list, so handing out the shared instance lets no caller
     * alter the catalog.
     */
    static List<BowDefinition> definitions() {
        return DEFINITIONS;
    }

    /**
     * The completeness check at load time means any BowType constant is found here. A null type
     * makes EnumMap.get return null, so it ends up in the exception branch.
     */
    static BowDefinition definitionFor(BowUtils.BowType type) {
        BowDefinition definition = DEFINITIONS_BY_TYPE.get(type);
        if (definition == null) {
            throw new IllegalArgumentException("No bow definition for " + type);
        }
        return definition;
    }

    private static Map<BowUtils.BowType, BowDefinition> buildDefinitionIndex() {
        EnumMap<BowUtils.BowType, BowDefinition> definitionsByType =
            new EnumMap<>(BowUtils.BowType.class);
        Set<String> recipeKeys = new HashSet<>();
        for (BowDefinition definition : DEFINITIONS) {
            // put returns the mapping it replaced, so a non-null result means this type was
            // already listed.
            BowDefinition previous = definitionsByType.put(definition.type(), definition);
            if (previous != null) {
                throw new IllegalStateException(
                    "Duplicate bow definition for " + definition.type());
            }
            // HashSet.add returns false for a key already present, so listing "ender" twice would
            // throw here.
            if (!recipeKeys.add(definition.recipeKey())) {
                throw new IllegalStateException(
                    "Duplicate bow recipe key " + definition.recipeKey());
            }
        }
        // Repeats were already rejected, so a size below the enum's constant count means some type
        // has no entry. Deleting one definition, for example, leaves the size one short and
        // throws.
        if (definitionsByType.size() != BowUtils.BowType.values().length) {
            throw new IllegalStateException("Every bow type must have exactly one definition");
        }
        return Collections.unmodifiableMap(definitionsByType);
    }
}
