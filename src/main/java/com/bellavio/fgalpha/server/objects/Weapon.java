/*
 * Base weapon that keeps the ammo, shot delay and reload countdowns; subclasses supply the
 * constants. Player.tick copies position, velocity and rotation into it each tick and then calls
 * shoot(), which spawns Projectiles that inherit those. tick() runs the countdowns and refills the
 * magazine when a reload ends.
 */
package com.bellavio.fgalpha.server.objects;

import com.bellavio.fgalpha.Protocol;

public abstract class Weapon extends GameObj {
	/**
	 * owner is the player it spawned with; wielder is whoever holds it now. getHolder prefers
	 * wielder.
	 */
	protected Player owner;
	protected Player wielder;
	/**
	 * reload and delay count ticks down to 0; ammo is the rounds in the magazine.
	 */
	protected int reload, ammo, delay;

	public Weapon() {
		delay = getDelay();
		ammo = getAmmo();
	}

	public void spawnbind(Player p) {
		this.owner = p;
		wielder = p;
		// The bonus applies only if the player's extras are set before binding, which respawn
		// ensures.
		if (p.extras[Protocol.EXTRA_AMMO])
			ammo += getBonusAmmo();
	}

	public void onPickup(Player p) {
		wielder = p;
		if (owner == null)
			owner = wielder;
	}

	public void onDrop() {
		wielder = null;
		exists = false;
	}

	public int getReloadDelay() {
		return 20;
	}

	public boolean isAutomatic() {
		return false;
	}

	public boolean shoot() {
		// A shot needs no pending delay, no reload and at least one round.
		if (delay == 0 && reload == 0 && ammo > 0) {
			ammo--;
			delay = getDelay();
			if (ammo == 0) {
				// An emptied magazine starts a reload by itself; its sound plays after
				// getReloadDelay() ticks.
				reload = getReload();
				new SoundEmitter(getReloadSound(), getReloadDelay(), this, 500f);
			}
			srv.playSoundPos(getShotSound(), .7f, pos.x, pos.y, 800f);
			double hardDistance = 5;
			// cartridge/shell
			if (!(this instanceof Assault))
				new SoundEmitter(getShellSound(), 10, this, 700f);

			// shot:
			double spread = getSpread();
			if (wielder != null && wielder.extras[Protocol.EXTRA_AIMING])
				spread = getReducedSpread();
			int damage = getDamage();
			Player p = getHolder();
			if (p != null && p.extras[Protocol.EXTRA_DAMAGE]) {
				// This is integer truncation: 34 becomes 44, 20 becomes 26 and 100 becomes 130.
				damage *= 1.3;
				if (this instanceof Sniper)
					hardDistance += 45;
			}
			if (this instanceof Shotgun) {
				for (int i = 0; i < 6; i++)
					new Projectile(damage, pos,
							rotation - spread / 2D + Math.random() * spread,
							40 + Math.random() * 10, this, hardDistance);
			} else {
				new Projectile(damage, pos,
						rotation - spread / 2D + Math.random() * spread, this instanceof Sniper ? 70D : 50D, this, hardDistance);
			}
			return true;
		}
		return false;
	}

	@Override
	public void tick() {
		if (!(owner != null && owner.exists))
			owner = null;
		if (!(wielder != null && wielder.exists))
			wielder = null;
		if (delay > 0)
			delay--;
		// The reload counts only while someone wields the weapon, and the wielder is broadcast
		// every reload tick.
		if (wielder != null && reload > 0) {
			reload--;
			if (reload == 0) {
				// an assault rifle reloaded before running dry keeps one extra round;
				// extra 2 grants bonus ammo
				ammo = getAmmo() + (this instanceof Assault && ammo > 0 ? 1 : 0);
				Player p = getHolder();
				if (p != null && p.extras[Protocol.EXTRA_AMMO])
					ammo += getBonusAmmo();
			}
			srv.sendToAll(srv.msgSetPlayerData(wielder));
		}
	}

	public int getBonusAmmo() {
		return 1;
	}

	public int getShellSound() {
		return 0;
	}

	public int getReloadSound() {
		return 0;
	}

	public int getShotSound() {
		return 0;
	}

	public double getSpread() {
		return 0.1;
	}
	
	public double getReducedSpread() {
		return 0;
	}

	public int getReload() {
		return 50;
	}

	public int getAmmo() {
		return 3;
	}

	public int getDelay() {
		return 3;
	}

	public int getDamage() {
		return 34;
	}

	public abstract int getID();

	public double getSpeed() {
		return 5D;
	}

	@Override
	public boolean serverside() {
		return true;
	}

	@Override
	public int getObjClassID() {
		return -1;
	}

	public Player getHolder() {
		// It returns the wielder if present, else the owner if present, else null.
		return wielder != null && wielder.exists ? wielder : owner != null && owner.exists ? owner : null;
	}

}
