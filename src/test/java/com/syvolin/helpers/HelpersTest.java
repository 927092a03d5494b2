/*
 * Unit tests for the Misc stream and number helpers, Vector2D, the PropDB settings tree and the
 * IoSaveFile chunk format, writing files only into a JUnit temporary folder.
 */
package com.syvolin.helpers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bellavio.fgalpha.FightgameAlpha;

class HelpersTest {

	@TempDir
	Path dir;

	@Test
	void fixedWidthStringsAndFlagsRoundTrip() throws IOException {
		byte[] version = Misc.stringToBytes("v0.3.0", 10);
		assertEquals(10, version.length);
		// Reading the ten padded bytes back gives the bare version, so padding is dropped on read.
		assertEquals(FightgameAlpha.VERSION, Misc.getString(new ByteArrayInputStream(version), 10));
		// An 18-character name cut to 16 bytes keeps its first 16 characters, so the umlaut takes
		// a single byte.
		assertEquals("Wolfgang M\u00fcllerX", Misc.getString(new ByteArrayInputStream(Misc.stringToBytes("Wolfgang M\u00fcllerXYZ", 16)), 16));

		// Five flags packed into one byte come back as eight in argument order, with the unused
		// high slots false.
		boolean[] flags = Misc.readByte(Misc.buildByte(true, false, true, false, true));
		assertArrayEquals(new boolean[] {true, false, true, false, true, false, false, false}, flags);

		boolean[] extras = {false, true, false, false, false, true};
		boolean[] back = Misc.readBytes(new ByteArrayInputStream(Misc.buildBytes(extras, 1)), -1, 8);
		assertArrayEquals(new boolean[] {false, true, false, false, false, true, false, false}, back);

		// A stream that ends early throws instead of returning short data, and reading a byte from
		// an empty stream throws rather than returning -1.
		IOException end = assertThrows(IOException.class, () -> Misc.getString(new ByteArrayInputStream(new byte[3]), 4));
		assertEquals("End of stream reached", end.getMessage());
		assertThrows(IOException.class, () -> Misc.read(new ByteArrayInputStream(new byte[0])));
	}

	@Test
	void numbersAndRotations() {
		// Unparsable text gives the fallback, or 0 when none is given; surrounding spaces are
		// trimmed.
		assertEquals(2738, Misc.getAsInt("abc", 2738));
		assertEquals(12, Misc.getAsInt(" 12 "));
		assertEquals(0, Misc.getAsInt("x"));
		assertEquals(Math.PI / 2, Misc.normalizeRotation(-Math.PI * 1.5), 1e-9);
		// rotateStep returns the turn to apply, taken the short way round and capped at the step.
		// From 0.2 toward 2π - 0.2 the short gap is -0.4, capped to -0.1. From 2π - 0.02 to 0.03
		// the gap across zero is 0.05, under the cap.
		assertEquals(-0.1, Misc.rotateStep(0.2, Math.PI * 2 - 0.2, 0.1), 1e-9);
		assertEquals(0.05, Misc.rotateStep(Math.PI * 2 - 0.02, 0.03, 0.1), 1e-9);
	}

	@Test
	void vectorNormalizeKeepsZero() {
		Vector2D v = new Vector2D(0, 0);
		// A zero-length vector must stay (0, 0) rather than be divided by its length.
		v.normalizeSelf();
		assertEquals(0, v.x);
		assertEquals(0, v.y);
		v = new Vector2D(3, 4);
		v.normalizeSelf();
		assertEquals(1, v.getLength(), 1e-9);
	}

	@Test
	void propDbSavesAndLoadsNestedTree() throws IOException {
		String path = dir.resolve("list.txt").toString();
		PropDB db = new PropDB();
		// Loading a missing file returns false but still gives save() the path to write to.
		assertFalse(db.load(path));
		PropDB.Node root = db.getRoot();
		root.get("name", "player").setValue("Sch\u00fctze=1");
		root.get("battle").get("song1").setValue("a.mid");
		root.get("battle").get("song2").setValue("b.mid");
		// get with a default creates the node if it is absent; on reading back, the stored value
		// wins over the default, as network shows.
		root.get("lastUpdateCheck", 0L).setValue(123456789012L);
		root.get("network", true);
		db.save();
		assertTrue(new File(path).exists());

		PropDB loaded = new PropDB();
		assertTrue(loaded.load(path));
		PropDB.Node r = loaded.getRoot();
		assertEquals("Sch\u00fctze=1", r.get("name").getAsString());
		assertEquals(123456789012L, r.get("lastUpdateCheck").getAsLong());
		assertTrue(r.get("network", false).getAsBoolean());
		// Children keep insertion order (name, battle, lastUpdateCheck, network), so battle sits
		// at index 1.
		PropDB.Node battle = r.nodes.get(1);
		assertEquals("battle", battle.getName());
		assertEquals(2, battle.nodes.size());
		assertEquals("b.mid", battle.nodes.get(1).getAsString());
		assertEquals(4, r.nodes.size());
	}

	@Test
	void ioSaveFileChunkTreeRoundTrip() throws Throwable {
		// Runs once plain and once zipped; LEVL's version 2 and its nested OBJS chunk must both
		// survive.
		for(boolean zipped : new boolean[] {false, true}) {
			IoSaveFile file = new IoSaveFile();
			IoSaveFile.Chunk level = file.getRoot().createSubChunk("LEVL", 2);
			IoSaveFile.ChunkWriter w = level.getWriter();
			w.writeInt(42);
			w.writeString1("Stra\u00dfe");
			w.writeString1("x".repeat(300));
			w.writeBools(true, false, true);
			w.close();
			IoSaveFile.ChunkWriter w2 = level.createSubChunk("OBJS", 1).getWriter();
			w2.writeLong(7L);
			w2.close();
			File f = dir.resolve("save" + zipped + ".dat").toFile();
			file.save(f, zipped);

			IoSaveFile back = new IoSaveFile();
			back.load(f);
			IoSaveFile.Chunk l = back.getRoot().getSubChunk("LEVL");
			assertEquals(2, l.getVersion());
			IoSaveFile.ChunkReader r = l.getReader();
			assertEquals(42, r.readInt());
			assertEquals("Stra\u00dfe", r.readString1());
			// writeString1 keeps at most 255 characters, so the 300-character string comes back
			// cut to 255. The three booleans come back as a full byte of eight.
			assertEquals("x".repeat(255), r.readString1());
			assertArrayEquals(new boolean[] {true, false, true, false, false, false, false, false}, r.readBools());
			assertEquals(7L, l.getSubChunk("OBJS").getReader().readLong());
		}
		Path bad = dir.resolve("bad.dat");
		Files.write(bad, Misc.stringToBytes("NotAChunkFile!!xxxx"));
		// A file that does not start as a chunk file must fail to load with IOException.
		assertThrows(IOException.class, () -> new IoSaveFile().load(bad.toFile()));
	}
}
