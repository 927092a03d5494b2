/*
 * Draws a projectile whose only state is the base fields read by ClientObj.init.
 */
package com.bellavio.fgalpha.client.objects;

import com.bellavio.fgalpha.client.ui.MediaLib;

import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * This is a client-side representation of a projectile
 *
 */
public class Projectile extends ClientObj {

	private static final int w = 16, h = 14;

	public Projectile() {
		super();
	}

	@Override
	public void init(DataInputStream in) throws IOException {
		super.init(in);
	}

	public void render(Graphics2D g) {
		// A quarter turn aligns the bullet image, which is stretched to 16 by 14 pixels and
		// centred on the origin.
		g.rotate(Math.PI / 2, 0, 0);
		g.drawImage(MediaLib.bullet, -w / 2, -h / 2, w, h, null);
	}
}
