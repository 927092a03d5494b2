/*
 * Stat values for the MK14 weapon: each getter returns a fixed number, and getID identifies the
 * weapon with Protocol.WEAPON_MK14.
 */
package com.bellavio.fgalpha.server.objects;

import com.bellavio.fgalpha.Protocol;

public class MK14 extends Weapon{

	@Override
	public double getSpread(){
		return 0.22689280275926282;
	}
	@Override
	public double getReducedSpread(){
		return 0.12217304763960307;
	}
	@Override
	public int getReload(){
		return 50;
	}
	@Override
	public int getAmmo(){
		// Ammo and bonus ammo are both 4.
		return 4;
	}
	@Override
	public int getDelay(){
		return 5;
	}
	@Override
	public int getReloadDelay(){
		// No extra delay after reloading, unlike the 5 returned by getDelay.
		return 0;
	}
	@Override
	public int getDamage(){
		return 40;
	}
	@Override
	public int getBonusAmmo(){
		return 4;
	}
	@Override
	public double getSpeed(){
		return 5.5;
	}
	@Override
	public int getShellSound(){
		return 14;
	}
	@Override
	public int getReloadSound(){
		return 5;
	}
	@Override
	public int getShotSound(){
		return 10;
	}
	@Override
	public int getID(){
		return Protocol.WEAPON_MK14;
	}

}
