/*
 * Server-side base for a fighter that moves, reloads, shoots, takes damage and respawns, with each
 * tick driven from tick(). A new player joins map.players already dead with a respawn count of 0,
 * so its first connected tick calls respawn(), which picks an extra and a weapon and spawns it.
 * While alive, tick() turns the held keys from doAction into movement in collision-checked
 * substeps, then steers the bound Weapon. Hits arrive through hurt(), which keeps lastShotBy and
 * supportShotBy for kill and assist credit. Every state change is broadcast to all clients through
 * srv.
 */
package com.bellavio.fgalpha.server.objects;

import com.bellavio.fgalpha.FightgameAlpha;
import com.bellavio.fgalpha.Protocol;
import com.syvolin.helpers.Misc;
import com.syvolin.helpers.Vector2D;

import java.awt.geom.Rectangle2D;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Player extends GameObj {
	public static final int ACTION_UP = 0;
	public static final int ACTION_DOWN = 1;
	public static final int ACTION_LEFT = 2;
	public static final int ACTION_RIGHT = 3;
	public static final int ACTION_SHOOT = 4;
	public static final int ACTION_RELOAD = 5;
	public static final int ACTION_PAUSE = 6;

	protected Weapon weapon;
	protected boolean[] extras;
	protected int myWeapon, myExtra;
	/**
	 * hp stays 0 until the first respawn; protection and respawn are tick countdowns; team is -1
	 * outside gamemode 1.
	 */
	protected int maxhp, nr, respawn, hp, kills, assists, deaths, protection, team, weapontype;
	/**
	 * These are the latest and the previous distinct attacker. validateShooters keeps both
	 * pointing at existing players and never equal.
	 */
	protected Player lastShotBy, supportShotBy;

	protected Vector2D tar;
	protected boolean dead, connected, notShot;
	protected boolean[] keys;
	protected String name;

	/**
	 * This is a 9x9 box that makeCollBox centres on pos.
	 */
	protected Rectangle2D.Double collisionBox = new Rectangle2D.Double(0, 0, 9, 9);

	public Player(int nr) {
		map.players.add(this);
		extras = new boolean[8];
		resetExtras();
		maxhp = 100;

		team = srv.getGamemode() == 1 ? map.getWeakerTeam(this) : -1;
		hp = 0;
		kills = 0;
		assists = 0;
		deaths = 0;
		connected = true;
		myExtra = myWeapon = -1;
		name = "";
		// Dead with a respawn count of 0 means the first connected tick respawns the player.
		dead = true;
		respawn = 0;
		this.nr = nr;

		tar = new Vector2D(0, 0);
		keys = new boolean[10];

		resetKeys();

	}

	public void resetExtras() {
		for (int i = 0; i < extras.length; i++) {
			extras[i] = false;
		}
	}

	@Override
	public void onRemove() {
		super.onRemove();
		map.players.remove(this);
		if (weapon != null)
			weapon.onDrop();
	}

	protected void resetKeys() {
		for (int i = 0; i < keys.length; i++) {
			keys[i] = false;
		}
	}

	protected void makeCollBox() {
		collisionBox.x = pos.x - collisionBox.width / 2;
		collisionBox.y = pos.y - collisionBox.height / 2;
	}

	/**
	 * It always returns true so it can sit inside the && tests in tick. It rebuilds the box at pos
	 * and then shifts it by the offset, so map.ok2Go checks the candidate spot.
	 */
	protected boolean setColBox(double x, double y) {
		makeCollBox();
		collisionBox.x += x;
		collisionBox.y += y;
		return true;
	}

	@Override
	public void tick() {
		changedPos = true;
		validateShooters();
		makeCollBox();
		if (!connected)
			return;
		// notShot goes true once the shoot key is released. Non-automatic weapons fire only then,
		// so one press gives one shot.
		if (!keys[ACTION_SHOOT])
			notShot = true;
		if (dead) {
			respawn--;
			if (respawn <= 0)
				respawn();
		} else {
			if (protection > 0) {
				protection--;
				// This broadcast is sent once, when protection reaches zero, so clients clear the
				// protected flag.
				if (protection == 0)
					srv.sendToAll(srv.msgSetPlayerData(this));
			}
			vel.x = 0;
			vel.y = 0;
			if (keys[ACTION_UP])
				vel.y -= 1;
			if (keys[ACTION_DOWN])
				vel.y += 1;
			if (keys[ACTION_LEFT])
				vel.x -= 1;
			if (keys[ACTION_RIGHT])
				vel.x += 1;

			// Normalizing keeps diagonal speed equal to straight speed. For example, with no
			// weapon, EXTRA_SPEED and a road tile, the speed is 7 * 1.3 * 1.2 = 10.92.
			vel.normalizeSelf();
			vel.mulSelf(weapon == null ? 7D : weapon.getSpeed());
			if (extras[Protocol.EXTRA_SPEED])
				vel.mulSelf(1.3);
			if (map.isRoad(pos))
				vel.mulSelf(1.2);
			// Movement is split into substeps no longer than 1 so collision is tested along the
			// path; a length of 10.92 gives 11 steps of about 0.99 each.
			int steps = (int) Math.ceil(vel.getLength());

			if (steps > 0) {
				double dx = vel.x / steps;
				double dy = vel.y / steps;

				for (int i = 0; i < steps; i++) {
					// It tries the full step, then vertical only, then horizontal only, so the
					// player slides along walls. If all three are blocked, the player stays put
					// for that substep.
					if (setColBox(dx, dy) && map.ok2Go(pos.x + dx, pos.y + dy, collisionBox)) {
						pos.x += dx;
						pos.y += dy;
					} else if (setColBox(0, dy) && map.ok2Go(pos.x, pos.y + dy, collisionBox)) {
						pos.y += dy;
					} else if (setColBox(dx, 0) && map.ok2Go(pos.x + dx, pos.y, collisionBox)) {
						pos.x += dx;
					}
					// The box is reset to the real position after the probes moved it.
					makeCollBox();
				}
			}
			makeCollBox();
			if (weapon != null) {
				if (keys[ACTION_RELOAD]) {
					// A reload starts only when none is running and the magazine is below
					// capacity, counting the EXTRA_AMMO bonus.
					if (weapon.reload == 0 && weapon.ammo < weapon.getAmmo() + (extras[Protocol.EXTRA_AMMO] ? weapon.getBonusAmmo() : 0)) {
						new SoundEmitter(weapon.getReloadSound(), 7, this, 300f);
						// A partial reload is 20 ticks shorter; for a shotgun that is 70 - 20 =
						// 50.
						weapon.reload = weapon.getReload() - (weapon.ammo > 0 ? 20 : 0);
					}
				}
				// The weapon follows the player, so projectiles start at the player and inherit
				// its velocity and facing.
				weapon.pos.put(pos);
				weapon.vel.put(vel);
				weapon.rotation = rotation;
				if (keys[ACTION_SHOOT]) {
					// This reads as (weapon != null && isAutomatic()) || notShot. notShot is
					// cleared even when shoot() refuses, so a held trigger fires again only after
					// a release.
					if (weapon != null && weapon.isAutomatic() || notShot) {
						notShot = false;
						if (weapon.shoot())
							srv.sendToAll(srv.msgSetPlayerData(this));
					}
				}
			}
		}
	}

	public int getRelativeHealth() {
		// The value is an integer percentage; hp 75 of maxhp 150 gives 50.
		return (int) (((double) hp / (double) maxhp) * 100D);
	}

	public int getNr() {
		return nr;
	}

	/**
	 * It uses myExtra and myWeapon when they are set, and a random pick when they are -1.
	 */
	protected void respawn() {
		resetExtras();
		int extra;
		if (myExtra == -1) {
			extra = Misc.getRandomInt(6);
		} else {
			extra = myExtra;
		}
		extras[extra] = true;
		if (myWeapon == -1) {
			weapontype = Misc.getRandomInt(4);
		} else {
			weapontype = myWeapon;
		}
		if (extra == Protocol.EXTRA_RESISTANCE)
			maxhp = 150;
		else
			maxhp = 100;
		hp = maxhp;
		lastShotBy = null;
		supportShotBy = null;
		// Spawn protection lasts 75 ticks, and hurt ignores all damage during it.
		protection = 75;
		dead = false;
		// extras are already set here, so spawnbind can add the EXTRA_AMMO bonus.
		weapon = createMyWeapon();
		weapon.spawnbind(this);
		map.randomSpawn(this);
		rotation = 2 * Math.PI * Math.random();
		srv.sendToAll(srv.msgSetPos(this));
		srv.sendToAll(srv.msgSetPlayerData2(this));
		srv.sendToAll(srv.msgSetPlayerData(this));

		changedPos = true;
	}

	/**
	 * A missing last attacker is replaced by the support attacker. For example, if last=A has left
	 * and support=B, the result is last=B and support=null.
	 */
	public void validateShooters() {
		if (!(lastShotBy != null && lastShotBy.exists))
			lastShotBy = null;
		if (!(supportShotBy != null && supportShotBy.exists))
			supportShotBy = null;
		if (lastShotBy == null && supportShotBy != null)
			lastShotBy = supportShotBy;
		if (lastShotBy == supportShotBy)
			supportShotBy = null;
	}

	public int getWeaponType() {
		// 255 is the no-weapon value; hurt uses the same value for an unknown weapon or player.
		if (weapon == null)
			return 255;
		return weapon.getID();
	}

	public void hurt(int dmg, Vector2D pos, Vector2D vel, Projectile source) {
		if (!connected || dead || protection > 0)
			return;
		validateShooters();
		int weaponID = 255;
		int attackerNr = 255;
		int supportNr = 255;
		Weapon attackWeapon = null;
		if (source != null)
			attackWeapon = source.weapon;
		if (attackWeapon != null) {
			weaponID = attackWeapon.getID();
			Player shooter = source.getShooter();
			if (shooter != null) {
				// A new shooter pushes the previous one into support. Repeated hits from the same
				// shooter leave support unchanged.
				if (lastShotBy != shooter) {
					supportShotBy = lastShotBy;
					lastShotBy = shooter;
				}
			}
		}
		validateShooters();
		if (lastShotBy != null)
			attackerNr = lastShotBy.nr;
		if (supportShotBy != null)
			supportNr = supportShotBy.nr;
		this.vel.addSelf(vel);
		hp -= dmg;
		if (hp <= 0) {
			hp = 0;
			deaths++;
			if (lastShotBy != null)
				lastShotBy.kills += (srv.getGamemode() == 1 && team == lastShotBy.team) ? -2 : 1;
			// An assist counts in gamemode 0, or against an opposing team.
			if (supportShotBy != null && (srv.getGamemode() == 0 || team != supportShotBy.team))
				supportShotBy.assists++;
			if (weapon != null)
				weapon.onDrop();
			dead = true;
			// The player respawns after 50 ticks.
			respawn = 50;

			// Pending sound emitters owned by this player are removed from the world so they do
			// not play after death.
			for (int i = 0; i < sounds.size(); i++) {
				SoundEmitter s = sounds.get(i);
				map.objs.remove(s);
			}
			sounds.clear();
			srv.sendToAll(srv.msgKillfeed(attackerNr, supportNr, nr, weaponID));
		}
		// The victim and both credited shooters are broadcast on every hit, not only on a kill.
		srv.sendToAll(srv.msgSetPlayerData(this));
		if (lastShotBy != null)
			srv.sendToAll(srv.msgSetPlayerData(lastShotBy));
		if (supportShotBy != null)
			srv.sendToAll(srv.msgSetPlayerData(supportShotBy));

	}

	void doAction(int key, int action) {
		// An action of 1 means pressed; any other value means released.
		boolean down = action == 1;
		if (key == ACTION_UP)
			keys[ACTION_UP] = down;
		if (key == ACTION_DOWN)
			keys[ACTION_DOWN] = down;
		if (key == ACTION_LEFT)
			keys[ACTION_LEFT] = down;
		if (key == ACTION_RIGHT)
			keys[ACTION_RIGHT] = down;
		if (key == ACTION_SHOOT)
			keys[ACTION_SHOOT] = down;
		if (key == ACTION_RELOAD)
			keys[ACTION_RELOAD] = down;
		if (key == ACTION_PAUSE) {
			// Pause toggles only on the press edge, and only for an admin Client.
			if (!keys[ACTION_PAUSE] && down)
				if (this instanceof Client) {
					Client c = (Client) this;
					if (c.isAdmin())
						srv.togglePause();
				}
			keys[ACTION_PAUSE] = down;
		}
	}

	void setMousePos(int x, int y) {
		tar.x = x;
		tar.y = y;
	}

	/**
	 * An unknown weapontype gives null.
	 */
	private Weapon createMyWeapon() {
		switch (weapontype) {
		case Protocol.WEAPON_ASSAULT:
			return new Assault();
		case Protocol.WEAPON_SHOTGUN:
			return new Shotgun();
		case Protocol.WEAPON_SNIPER:
			return new Sniper();
		case Protocol.WEAPON_MK14:
			return new MK14();
		default:
			return null;
		}
	}

	@Override
	public void allInfo(DataOutputStream dos) throws IOException {
		super.allInfo(dos);
		dos.write(nr);
		dos.write(Misc.stringToBytes(name, 16));
		dos.writeByte(Misc.buildByte(dead, connected, this instanceof AI, protection > 0, team == -1 ? false : team == 1));
		dos.write(getWeaponType());
		dos.write(getExtrasAsBytes());
		dos.write(getRelativeHealth());
		dos.write(getAmmo());
		dos.write(getReload());
		dos.writeInt(kills);
		dos.writeInt(assists);
		dos.writeInt(deaths);
	}

	@Override
	public int getObjClassID() {
		return Protocol.OBJ_PLAYER;
	}

	public int getKills() {
		return kills;
	}

	public int getAssists() {
		return assists;
	}

	public int getDeaths() {
		return deaths;
	}

	public int getTeam() {
		return team;
	}

	public int getProtection() {
		return protection;
	}

	public String getName() {
		return name;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isDead() {
		return dead;
	}

	public void setTeam(int team) {
		this.team = team;
	}

	public void setMyWeapon(int weapon) {
		this.myWeapon = weapon;
	}

	public void setMyExtra(int extra) {
		this.myExtra = extra;
	}

	public void kill() {
		// Protection is cleared first so hurt does not skip the hit. A null source means weapon id
		// 255, and credit goes to any existing lastShotBy.
		protection = 0;
		try {
			hurt(10000, Vector2D.zero, Vector2D.zero, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public int getAmmo() {
		if (weapon != null)
			return weapon.ammo;
		return 0;
	}

	public int getReload() {
		// The value is capped at 255 because allInfo writes it as one byte and write(int) keeps
		// only the low 8 bits.
		if (weapon != null)
			if (weapon.reload > 255)
				return 255;
			else
				return weapon.reload;
		return 0;
	}

	public byte[] getExtrasAsBytes() {

		return Misc.buildBytes(extras, 1);
	}

	public String getIP() {
		return "";
	}

	public String getVersion() {
		return FightgameAlpha.VERSION;
	}

	public void kick(boolean banned) {
		// The player is marked non-existent, then the server is asked to remove it with a BAN or
		// KICK reason.
		exists = false;
		srv.removePlayer(nr, banned ? Client.DisconnectReason.BAN : Client.DisconnectReason.KICK, getVersion());
	}

}
