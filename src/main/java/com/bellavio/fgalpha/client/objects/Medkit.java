package com.bellavio.fgalpha.client.objects;

import com.bellavio.fgalpha.client.ui.MediaLib;

import java.awt.Graphics2D;

/**
 * This is a client-side representation of a medkit
 *
 */
public class Medkit extends ClientObj {

	public Medkit() {
	}

	public void render(Graphics2D g) {
		// The -20 offsets centre a 40 by 40 pixel image on the origin.
		g.drawImage(MediaLib.medkit, -20, -20, null);
	}
}
