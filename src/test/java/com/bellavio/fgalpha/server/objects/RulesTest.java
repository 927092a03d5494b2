/*
 * Applies damage, kill, assist and reload rules to AI players built by hand against a paused team
 * server, with every step run under the server lock.
 */
package com.bellavio.fgalpha.server.objects;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.bellavio.fgalpha.Game;
import com.bellavio.fgalpha.server.FGAServer;
import com.syvolin.helpers.Vector2D;

@Order(2)
class RulesTest {

	@BeforeAll
	static void startPausedTeamServer() throws Exception {
		Game.start();
		FGAServer.get().start(false, 2738, 4, "testmap", 1, true, false, 0, false);
		synchronized(FGAServer.getLock()) {
			FGAServer.get().setPause(true);
		}
	}

	@AfterAll
	static void stop() {
		FGAServer.get().stop();
	}

	static AI player(int nr, int team, int weapon, int extra) {
		AI p = new AI(nr);
		p.setTeam(team);
		p.myWeapon = weapon;
		p.myExtra = extra;
		// respawn can give spawn protection, so protection is cleared afterwards to let the first
		// shot count.
		p.respawn();
		p.protection = 0;
		return p;
	}

	static void shot(Player shooter, Player victim, int damage) {
		victim.hurt(damage, victim.pos, new Vector2D(0, 0), new Projectile(damage, shooter.pos, 0, 0, shooter.weapon, 0));
	}

	@Test
	void killsTeamKillsAndAssists() {
		synchronized(FGAServer.getLock()) {
			AI a = player(10, 0, 0, 0), b = player(11, 0, 0, 1), enemy = player(12, 1, 0, 1), mate = player(13, 0, 0, 1);
			// b lands the finishing 100 after a's 50, so b gets the kill and a the assist. On the
			// teammate, a's kills drop from 0 to -2 and b gets no assist.
			shot(a, enemy, 50);
			shot(b, enemy, 100);
			assertTrue(enemy.isDead());
			assertEquals(1, enemy.getDeaths());
			assertEquals(1, b.getKills());
			assertEquals(1, a.getAssists());

			shot(b, mate, 50);
			shot(a, mate, 100);
			assertEquals(-2, a.getKills());
			assertEquals(0, b.getAssists());

			enemy.respawn();
			enemy.hurt(1000, enemy.pos, new Vector2D(0, 0), null);
			assertFalse(enemy.isDead(), "spawn protection");
		}
	}

	@Test
	void reloadAndBonusAmmo() {
		synchronized(FGAServer.getLock()) {
			AI a = player(14, 0, 0, 2);
			Weapon w = a.weapon;
			assertEquals(40, w.ammo);
			a.keys[Player.ACTION_RELOAD] = true;
			a.tick();
			assertEquals(0, w.reload, "full magazine");
			w.ammo = 10;
			a.tick();
			// With 10 rounds left, a reload takes 70 ticks and ends at 41, one above the full 40.
			// From empty it takes 90 ticks and ends at 40.
			assertEquals(70, w.reload);
			while(w.reload > 0) w.tick();
			assertEquals(41, w.ammo);
			w.ammo = 0;
			a.tick();
			assertEquals(90, w.reload);
			while(w.reload > 0) w.tick();
			assertEquals(40, w.ammo);
		}
	}
}
