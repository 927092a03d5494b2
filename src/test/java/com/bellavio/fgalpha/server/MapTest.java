/*
 * Loads testmap and checks its tile grid, where a step is allowed, roads and spawn points.
 */
package com.bellavio.fgalpha.server;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

import com.syvolin.helpers.Vector2D;

class MapTest {

	@Test
	void testmapTilesSpawnsAndTeamSpawns() throws Exception {
		Map map = new Map("testmap");
		assertEquals("Testmap", map.uiName);
		assertEquals(24, map.map.length);
		assertEquals(16, map.map[0].length);
		// Coordinates are pixels and tiles are 50 wide, as the edges at 1200 = 24 × 50 and 800 =
		// 16 × 50 show. For example, (475, 225) lies in tile (9, 4), which stops players but not
		// bullets.
		assertTrue(map.ok2Go(25, 25, new Rectangle(20, 20, 9, 9)));
		assertFalse(map.ok2Go(125, 125, null), "wall");
		assertFalse(map.ok2Go(120, 120, new Rectangle(95, 95, 9, 9)), "wall box");
		assertFalse(map.ok2Go(475, 225, false, null), "players stop at tile 2");
		assertTrue(map.ok2Go(475, 225, true, null), "bullets pass tile 2");
		assertFalse(map.ok2Go(-1, 25, null));
		assertFalse(map.ok2Go(1200, 25, true, null), "right edge");
		assertFalse(map.ok2Go(25, 800, true, null), "bottom edge");
		assertFalse(map.ok2Go(1190, 25, new Rectangle(1195, 20, 9, 9)), "map edge");
		assertTrue(map.isRoad(new Vector2D(25, 375)));
		assertFalse(map.isRoad(new Vector2D(25, 25)));
		assertEquals(6, map.spawns.length);
		assertEquals(22, map.spawns[5].x);
		assertEquals(14, map.spawns[5].y);
		assertEquals(7, map.teamspawns[0].y);
		assertEquals(22, map.teamspawns[1].x);
	}
}
