/*
 * A panel with a null layout, so children keep the bounds they are given, that stretches its image
 * to its current size on every paint; with a null image only the normal background is painted.
 */
package com.syvolin.helpers.ui;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Paints its image over its area and holds children at their own bounds.
 */
public class Picture extends JPanel {

	private static final long serialVersionUID = 1L;
	private BufferedImage image;

	public Picture(int x, int y, int w, int h) {
		this(x, y, w, h, null);
	}

	public Picture(int x, int y, BufferedImage image) {
		// Takes its size from the image, so the image is drawn unscaled.
		this(x, y, image.getWidth(), image.getHeight(), image);
	}

	public Picture(int x, int y, int w, int h, BufferedImage image) {
		this.image = image;
		setLayout(null);
		setBounds(x, y, w, h);
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		// repaint schedules a paint, so the new image shows on the next one.
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if(image != null) {
			g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
		}
	}

}
