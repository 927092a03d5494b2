/*
 * Sniper settings for Weapon: one round, 100 damage and a 55-tick reload, using Weapon's default
 * carry speed of 5. Weapon.shoot fires it at speed 70, and adds 45 hard distance under
 * EXTRA_DAMAGE.
 */
package com.bellavio.fgalpha.server.objects;

import com.bellavio.fgalpha.Protocol;

public class Sniper extends Weapon {
	@Override
	public double getSpread() {
		return 0.08726646259971647;
	}
	
	@Override
	public double getReducedSpread() {
		// This near-zero window is used when the wielder has EXTRA_AIMING.
		return 1.7453292519943296e-05;
	}

	@Override
	public int getReload() {
		return 55;
	}

	@Override
	public int getAmmo() {
		return 1;
	}

	@Override
	public int getDelay() {
		return 10;
	}

	@Override
	public int getDamage() {
		return 100;
	}
	@Override
	public int getShellSound() {
		return 13;
	}

	@Override
	public int getReloadSound() {
		return 4;
	}

	@Override
	public int getShotSound() {
		return 9;
	}

	@Override
	public int getID() {
		return Protocol.WEAPON_SNIPER;
	}
}
