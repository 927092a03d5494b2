package com.bellavio.fgalpha.server.objects;

import com.bellavio.fgalpha.Protocol;
import com.syvolin.helpers.Misc;

/**
 * Supplies the fixed stats of an automatic weapon with 30 rounds and damage 13 per hit.
 */
public class Assault extends Weapon {
	public double getSpread(){
		return 0.2792526803190927;
	}
	
	public double getReducedSpread(){
		return Math.PI / 20d;
	}
	
	public boolean isAutomatic(){
		return true;
	}
	
	public int getReload(){
		return 90;
	}
	
	public int getAmmo(){
		return 30;
	}
	
	public int getBonusAmmo(){
		return 10;
	}
	
	public int getDelay(){
		return 2;
	}
	
	public int getDamage(){
		return 13;
	}
	
	public double getSpeed(){
		return 6d;
	}

	public int getID() {
		return Protocol.WEAPON_ASSAULT;
	}
	
	public int getShellSound(){
		return 11;
	}
	
	public int getReloadSound(){
		return 2;
	}
	
	/**
	 * Alternates randomly between two shot sound ids so repeated shots vary.
	 */
	public int getShotSound(){
		return Misc.getRandomBool() ? 6 : 7;
	}
}
