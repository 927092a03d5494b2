/*
 * A bullet that moves in unit-length substeps each tick, hurting each eligible live player within
 * 10 units at most once, and ending at a wall once its hard distance is used up. On construction
 * it takes the weapon's velocity and its holder's team, then announces itself to all clients. Hits
 * call Player.hurt with this projectile, which reads weapon and getShooter() for credit.
 */
package com.bellavio.fgalpha.server.objects;

import com.bellavio.fgalpha.Protocol;
import com.syvolin.helpers.Misc;
import com.syvolin.helpers.Vector2D;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Projectile extends GameObj {

	Weapon weapon;
	Player shooter;
	boolean hitFlesh;
	int damage, team = -1;
	int hitmarkerCount = 0;
	/**
	 * This is the distance the projectile may still travel through blocked terrain.
	 */
	double hardDistanceLeft;
	/**
	 * Players already hit, so a piercing bullet damages each of them only once.
	 */
	List<Player> hits = new ArrayList<>();

	public Projectile(int damage, Vector2D s, double rotation, double speed, Weapon weapon, double hardDistance) {
		hitFlesh = false;
		pos.x = s.x;
		pos.y = s.y;
		hardDistanceLeft = hardDistance;
		this.damage = damage;
		this.rotation = rotation;
		this.weapon = weapon;
		vel.x = Math.cos(rotation) * speed;
		vel.y = Math.sin(rotation) * speed;
		if (weapon != null) {
			vel.x += weapon.vel.x;
			vel.y += weapon.vel.y;
			Player p = weapon.getHolder();
			if (p != null) {
				shooter = p;
				team = p.team;

			}
		} else {
			// A projectile with no weapon does no damage.
			this.damage = 0;
		}
		srv.sendToAll(srv.msgAddObj(this));
	}

	@Override
	public void tick() {
		changedPos = true;
		// The size is read once, so only objects present when the tick started are scanned.
		int objCount = map.objs.size();
		int steps = (int) Math.ceil(vel.getLength());
		if (steps > 0) {
			double dx = vel.x / steps;
			double dy = vel.y / steps;
			double stepDistance = Math.sqrt(dx * dx + dy * dy);
			for (int i = 0; i < steps; i++) {
				for (int j = 0; j < objCount; j++) {
					GameObj o = map.objs.get(j);
					if (o.exists && o instanceof Player) {
						// The player currently holding the firing weapon is never hit.
						if (weapon == null || o != weapon.wielder) {
							Player p = (Player) o;
							if (!p.dead) {
								if (pos.getDist(p.pos) < 10) {
									if (!hits.contains(p)) {
										// In gamemode 0 anyone can be hit. In gamemode 1 a hit
										// needs friendly fire on, no shooter, or a target on
										// another team.
										if (srv.getGamemode() == 0 || (srv.getGamemode() == 1 && (srv.getFF() || shooter == null || p.team != team))) {
											p.hurt(damage, pos, vel, this);
											hitFlesh = true;
											srv.playSoundPos(getImpactSound(false), 1f, pos.x, pos.y, 400f);
											hitmarkerCount++;
											if (shooter != null && shooter.exists && shooter instanceof Client) {
												Client c = (Client) shooter;
												// The running hitmarkerCount lets the shooter's
												// client count multi-hits from one bullet.
												c.send(srv.msgHitmarker(hitmarkerCount));
											}
											hits.add(p);
										}
									}
								}
							}
						}
					}
				}
				boolean ok = map.ok2Go(pos.x + dx, pos.y + dy, true, null);
				if (ok || hardDistanceLeft > 0) {
					pos.x += dx;
					pos.y += dy;
					// Blocked steps spend hard distance. With speed 50 the steps are length 1, so
					// a hard distance of 5 crosses about 5 units of wall.
					if (!ok) {
						hardDistanceLeft -= stepDistance;
						if (hardDistanceLeft < 0)
							hardDistanceLeft = 0;
					}
				} else {
					// The wall sound plays only if the bullet hit no one.
					if (!hitFlesh)
						srv.playSoundPos(getImpactSound(true), 1f, pos.x, pos.y, 400f);
					exists = false;
					break;
				}
			}
		}
	}

	public void addKill(int kills) {
		// The kills go to the current wielder, or to the owner if no one wields the weapon.
		if (weapon != null) {
			if (weapon.wielder != null) {
				weapon.wielder.kills += kills;
				srv.sendToAll(srv.msgSetPlayerData(weapon.wielder));
			} else if (weapon.owner != null) {
				weapon.owner.kills += kills;
				srv.sendToAll(srv.msgSetPlayerData(weapon.owner));
			}
		}
	}

	public int getImpactSound(boolean wall) {
		if (wall) {
			// It picks one of four impact sound ids, from separate wall and flesh sets; any random
			// value outside 0 to 3 falls through to 0.
			switch (Misc.getRandomInt(4)) {
			case 0:
				return 19;
			case 1:
				return 20;
			case 2:
				return 21;
			case 3:
				return 22;
			}
		} else {
			switch (Misc.getRandomInt(4)) {
			case 0:
				return 15;
			case 1:
				return 16;
			case 2:
				return 17;
			case 3:
				return 18;
			}
		}
		return 0;
	}

	@Override
	public void allInfo(DataOutputStream dos) throws IOException {
		super.allInfo(dos);
	}

	@Override
	public int getObjClassID() {
		return Protocol.OBJ_PROJECTILE;
	}

	public Player getShooter() {
		return shooter;
	}

}
