package com.bellavio.fgalpha.client.objects;

import java.awt.Graphics2D;

/**
 * Renders an object to a Graphics2D Context
 *
 */
public interface Renderable {

	/**
	 * Implementations draw around g's origin and may change its transform, font or colour.
	 */
	public void render(Graphics2D g);

}
