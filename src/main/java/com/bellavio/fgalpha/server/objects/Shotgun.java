/*
 * Shotgun settings for Weapon: a two-shell magazine, a 70-tick reload and 20 damage per pellet.
 * Weapon.shoot fires six pellets from it at speeds 40 to 50.
 */
package com.bellavio.fgalpha.server.objects;

import com.bellavio.fgalpha.Protocol;

public class Shotgun extends Weapon {

	@Override
	public double getSpread() {
		// The spread is the full angle window in radians; shoot picks rotation - spread/2 + random
		// * spread.
		return 0.6108652381980153;
	}
	
	@Override
	public double getReducedSpread() {
		return 0.3839724354387525;
	}

	@Override
	public int getReload() {
		return 70;
	}

	@Override
	public int getAmmo() {
		return 2;
	}

	@Override
	public int getDelay() {
		return 15;
	}

	@Override
	public int getDamage() {
		return 20;
	}

	@Override
	public double getSpeed() {
		// The player moves at 7 while holding it, above Weapon's default of 5.
		return 7D;
	}
	@Override
	public int getShellSound() {
		return 12;
	}

	@Override
	public int getReloadSound() {
		return 3;
	}

	@Override
	public int getShotSound() {
		return 8;
	}

	@Override
	public int getID() {
		return Protocol.WEAPON_SHOTGUN;
	}
}
