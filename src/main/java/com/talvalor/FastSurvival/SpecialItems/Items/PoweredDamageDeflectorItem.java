/*
 * Tier-2 variant of the raw damage deflector: it keeps the parent's data setup and behaviour,
 * overriding the ID, name, tier, maximum value and a 0.38 damage multiplier.
 */
package com.talvalor.FastSurvival.SpecialItems.Items;

import com.talvalor.FastSurvival.SpecialItems.SpecialItemData;
import com.talvalor.FastSurvival.Utils.Utils;

public class PoweredDamageDeflectorItem extends RawDmgDeflectorItem {
	@Override
	public int getClassID() {
		return 10;
	}

	@Override
	public String getName() {
		return "Powered damage deflector";
	}

	@Override
	public int getTier() {
		return 2;
	}

	@Override
	public void initializeData(SpecialItemData d) {
		super.initializeData(d);
		// Replaces the maximum value with 6.0 plus the Utils.NombreEntre(0, 1) result.
		d.setMaxValue(6.0 + Utils.NombreEntre(0, 1));
	}

	@Override
	public Double getDamageMultiplier() {
		return 0.38;
	}

}
