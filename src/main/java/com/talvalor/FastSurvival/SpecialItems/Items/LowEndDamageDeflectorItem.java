/*
 * A tier-1 deflector with class ID 9, which multiplies deflected hits by 0.7, a 30% cut.
 */
package com.talvalor.FastSurvival.SpecialItems.Items;

public class LowEndDamageDeflectorItem extends RawDmgDeflectorItem {
    @Override
    public int getClassID() {
        return 9;
    }

    @Override
    public String getName() {
        return "Low-end damage deflector";
    }

    @Override
    public int getTier() {
        return 1;
    }

    @Override
    public Double getDamageMultiplier() {
        return 0.7;
    }
}
