/*
 * Holds a player's client-side state, filled by init from server bytes in a fixed order after the
 * base fields, and drawn by render from sprites picked by weapon. setPos also moves the shared
 * gs.renderAt when me is set, so the view follows the local player; the static gs must be assigned
 * before init or setPos run for such players.
 */
package com.bellavio.fgalpha.client.objects;

import com.bellavio.fgalpha.Protocol;
import com.bellavio.fgalpha.client.ui.MediaLib;
import com.syvolin.helpers.Misc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Represents players on the client side
 *
 */
public class Player extends ClientObj {

	//all those variables shouldn't need any explanation
	public int ping, nr, kills, deaths, assists, hp, team, ammo, weapon;

	public boolean dead, me, ai, connected, protection;

	public int extra, reload;
	public boolean[] extras = new boolean[8];

	public String name;

	public Player() {
		extra = 0;
		team = 0;
		protection = false;
		reload = 0;
		ammo = 0;
		hp = 0;
		kills = 0;
		assists = 0;
		deaths = 0;
		nr = -1;
		weapon = 0;
		connected = true;
		dead = true;
		name = "";
		me = false;
	}

	@Override
	public void setPos(double x, double y, double rot) {
		super.setPos(x, y, rot);

		// Only the local player drives renderAt; positions are truncated to whole pixels, e.g.
		// 12.9 becomes 12.
		if (me) {
			gs.renderAt.x = (int) pos.x;
			gs.renderAt.y = (int) pos.y;
		}

	}

	/**
	 * Sets extra to the index of the first true flag, or 255 when none is set; for flags
	 * false,false,true,... extra becomes 2.
	 */
	public void makeExtra() {
		int e = 255;
		for (int i = 0; i < extras.length; i++) {
			if (extras[i]) {
				e = i;
				break;
			}
		}
		extra = e;
	}

	@Override
	public void init(DataInputStream in) throws IOException {
		super.init(in);

		nr = Misc.read(in);
		name = Misc.getString(in, 16);

		boolean[] bs = Misc.readByte(in.readByte());
		dead = bs[0];
		connected = bs[1];
		ai = bs[2];
		protection = bs[3];
		// Only two team values come out, matching the two entries of MediaLib.team that render
		// indexes.
		team = bs[4] ? 1 : 0;

		weapon = Misc.read(in);
		extras = Misc.readBytes(in, -1, 8);
		makeExtra();

		hp = Misc.read(in);
		ammo = Misc.read(in);
		reload = Misc.read(in);

		kills = in.readInt();
		assists = in.readInt();
		deaths = in.readInt();

		if (connected) gs.addChatMsg(255, name + " has joined the game!");
	}

	@Override
	public void render(Graphics2D g) {
		if (!connected || dead) return;
		int torsoi, headi, weapi;
		headi = headByWeapon();
		torsoi = bodyByWeapon();
		weapi = wpnByWeapon();

		if (gs.gamemode == 1)
			g.drawImage(MediaLib.team[team], -25, -25, null);
		if (protection) {
			g.setColor(Color.CYAN);
			g.drawOval(-25, -25, 50, 50);
		}
		g.drawImage(MediaLib.objects[torsoi][1], -25, -25, null);
		// Weapon value 1 shifts the weapon sprite 7 pixels down.
		g.drawImage(MediaLib.objects[weapi][7], -15, -25 + (weapon == 1 ? 7 : 0), null);
		g.drawImage(MediaLib.objects[headi][0], -25, -25, null);
		g.setFont(MediaLib.fontPlayer);
		g.setColor(Color.BLACK);
		// Turning by -rotation cancels a context turned by the same angle, keeping the name level
		// above the sprite.
		g.rotate(-rotation, 0, 0);
		Misc.drawCenteredString(name, -50, -30, 100, 10, g);

	}

	/**
	 * These three lookups pick the sprite row of objects for each weapon, with a fallback row for
	 * unknown values.
	 */
	private int headByWeapon() {
		switch (weapon) {
			case Protocol.WEAPON_ASSAULT:
				return 1;
			case Protocol.WEAPON_SHOTGUN:
				return 3;
			case Protocol.WEAPON_SNIPER:
				return 0;
			case Protocol.WEAPON_MK14:
				return 2;
			default:
				return 4;
		}
	}

	private int bodyByWeapon() {
		switch (weapon) {
			case Protocol.WEAPON_ASSAULT:
				return 3;
			case Protocol.WEAPON_SHOTGUN:
				return 2;
			case Protocol.WEAPON_SNIPER:
				return 0;
			case Protocol.WEAPON_MK14:
				return 5;
			default:
				return 1;
		}
	}

	private int wpnByWeapon() {
		switch (weapon) {
			case Protocol.WEAPON_ASSAULT:
				return 6;
			case Protocol.WEAPON_SHOTGUN:
				return 9;
			case Protocol.WEAPON_SNIPER:
				return 11;
			case Protocol.WEAPON_MK14:
				return 8;
			default:
				return 4;
		}
	}

}
