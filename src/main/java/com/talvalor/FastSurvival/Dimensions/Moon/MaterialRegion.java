package com.talvalor.FastSurvival.Dimensions.Moon;

import org.bukkit.Material;
import org.bukkit.generator.LimitedRegion;

/** A limited region seen by material name, as the crater and acid-bubble materializers read and write it. */
record MaterialRegion(LimitedRegion region) implements MoonCraterMaterializer.Region, SharedVoronoiMaterializer.Region {
    @Override
    public boolean contains(int x, int y, int z) {
        return region.isInRegion(x, y, z);
    }

    @Override
    public String material(int x, int y, int z) {
        return region.getType(x, y, z).name();
    }

    @Override
    public void set(int x, int y, int z, String material) {
        region.setType(x, y, z, Material.valueOf(material));
    }
}
