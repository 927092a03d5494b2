/*
 * Static helpers used across the program: fixed-width text and bit flags on byte streams, number
 * parsing and clamping, angle arithmetic, loading text and images, centred text drawing, and facts
 * about the local machine and network. stringToBytes and getString both use the
 * one-byte-per-character CHARSET, so padded text written by one is read back by the other. Text,
 * image and existence lookups go through the same order: a class-path resource of that path first,
 * then a file. The only shared state is the Random behind the random helpers.
 */
package com.syvolin.helpers;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

/**
 * Static helpers for bytes, text, geometry, files, images and this machine. Text goes over the wire
 * one byte per character (ISO-8859-1).
 */
public class Misc {

	/**
	 * ISO-8859-1 maps each char 0-255 to exactly one byte, so a string's byte length equals its
	 * length; String.getBytes encodes characters above 255 as '?'.
	 */
	public static final Charset CHARSET = StandardCharsets.ISO_8859_1;
	/**
	 * Created once when the class loads and shared by getRandomInt and getRandomBool.
	 */
	private static final Random random = new Random();

	/**
	 * Turns end of stream into an IOException, so fixed-size readers never store -1 as a byte;
	 * otherwise the value is 0-255.
	 */
	public static int read(InputStream in) throws IOException {
		int b = in.read();
		if(b == -1) {
			throw new IOException("End of stream reached");
		}
		return b;
	}

	/**
	 * Reads exactly length bytes and returns the text before the first zero byte.
	 */
	public static String getString(InputStream in, int length) throws IOException {
		// All length bytes are consumed even after the terminator, which keeps the stream aligned
		// with the next field: length 8 over 'a','b',0,'x',... reads 8 bytes and returns "ab".
		byte[] bytes = new byte[length];
		for(int i = 0; i < length; i++) {
			bytes[i] = (byte)read(in);
		}
		// With no zero byte, end stops at length and the whole field is returned; length 0 returns
		// "" without reading.
		int end = 0;
		while(end < length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, CHARSET);
	}

	public static byte[] stringToBytes(String str) {
		return str.getBytes(CHARSET);
	}

	/**
	 * Cut or zero-padded to exactly length bytes.
	 */
	public static byte[] stringToBytes(String str, int length) {
		// Arrays.copyOf truncates or pads with zeros, which getString reads back as the end: "hi"
		// at length 4 gives h,i,0,0.
		return Arrays.copyOf(stringToBytes(str), length);
	}

	public static String bytesToString(byte[] bytes) {
		return new String(bytes, CHARSET);
	}

	/**
	 * The first flag is bit 0.
	 */
	public static byte buildByte(boolean... flags) {
		// Only the first 8 flags count, and with no flags the byte is 0.
		return buildBytes(flags, 1)[0];
	}

	public static boolean[] readByte(byte b) {
		boolean[] flags = new boolean[8];
		for(int i = 0; i < 8; i++) {
			// Bit i goes to flags[i], so 0x05 gives true,false,true,false,...; the masks only
			// touch the low 8 bits, so a negative byte needs no special handling.
			flags[i] = (b & (1 << i)) != 0;
		}
		return flags;
	}

	/**
	 * Packs the flags 8 to a byte into exactly that many bytes.
	 */
	public static byte[] buildBytes(boolean[] flags, int bytes) {
		byte[] data = new byte[bytes];
		// Stops at the shorter of the flags or the bytes*8 bits of room, so surplus flags are
		// dropped and missing ones leave zero bits.
		for(int i = 0; i < flags.length && i < bytes * 8; i++) {
			if(flags[i]) {
				// Flag i goes to byte i/8 at bit i%8: flag 10 sets bit 2 of data[1].
				data[i / 8] |= 1 << (i % 8);
			}
		}
		return data;
	}

	/**
	 * bytes -1 reads as many bytes as the flags need.
	 */
	public static boolean[] readBytes(InputStream in, int bytes, int flags) throws IOException {
		if(bytes == -1) {
			// (flags + 7) / 8 rounds up, so 10 flags read 2 bytes.
			bytes = (flags + 7) / 8;
		}
		boolean[] result = new boolean[flags];
		// Every requested byte is read from the stream even when it holds more bits than flags;
		// the inner bound discards those extra bits.
		for(int i = 0; i < bytes; i++) {
			boolean[] bits = readByte((byte)read(in));
			for(int j = 0; j < 8 && i * 8 + j < flags; j++) {
				result[i * 8 + j] = bits[j];
			}
		}
		return result;
	}

	public static int getAsInt(String str) {
		return getAsInt(str, 0);
	}

	/**
	 * Any failure, including a null str (trim throws) or a number out of int range, gives
	 * fallback; surrounding spaces are allowed, so " 42 " gives 42.
	 */
	public static int getAsInt(String str, int fallback) {
		try {
			return Integer.parseInt(str.trim());
		} catch(Exception e) {
			return fallback;
		}
	}

	public static int checkRange(int value, int min, int max) {
		// Applies max first, so when min > max the result is always min.
		return Math.max(min, Math.min(max, value));
	}

	public static String trimString(String str, int max) {
		return str.length() > max ? str.substring(0, max) : str;
	}

	public static int getRandomInt(int n) {
		// Returns 0 to n-1; Random throws IllegalArgumentException unless n is positive.
		return random.nextInt(n);
	}

	public static boolean getRandomBool() {
		return random.nextBoolean();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {
			// Thread.sleep clears the interrupt flag when it throws, so setting it again lets the
			// caller still see the interruption; in that case the method returns early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The same angle in [0, 2 pi).
	 */
	public static double normalizeRotation(double rotation) {
		// Java's % keeps the sign of the dividend, so -pi/2 stays negative here and the next step
		// turns it into 3pi/2.
		rotation %= Math.PI * 2;
		if(rotation < 0) {
			rotation += Math.PI * 2;
		}
		return rotation;
	}

	public static double positionsToRotation(double x1, double y1, double x2, double y2) {
		// Angle of the vector from point 1 to point 2, in the range (-pi, pi] that atan2 returns.
		return Math.atan2(y2 - y1, x2 - x1);
	}

	/**
	 * The change that turns from towards to the short way round, at most step.
	 */
	public static double rotateStep(double from, double to, double step) {
		// Moves the difference into [0, 2pi) and then to (-pi, pi], which picks the shorter way
		// round: from 0.1 to 6.2 gives 6.1, which becomes about -0.18, a small backward turn.
		double diff = normalizeRotation(to - from);
		if(diff > Math.PI) {
			diff -= Math.PI * 2;
		}
		// When step is at least the gap, the result is the whole gap, so the next rotation lands
		// exactly on to.
		return checkRange(diff, -step, step);
	}

	/**
	 * Double twin of the public int clamp, used by rotateStep.
	 */
	private static double checkRange(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	public static double getDistance(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

	/**
	 * Tried as a class-path resource first, then as a file relative to the working folder. Null
	 * when neither exists.
	 */
	public static InputStream getFileAsInputStream(String path) {
		// A path with a leading slash is looked up from the class-path root; without one, it is
		// relative to this class's package.
		InputStream in = Misc.class.getResourceAsStream(path);
		if(in != null) {
			return in;
		}
		try {
			// A relative path is resolved against the working folder; the caller owns the returned
			// stream and must close it.
			return new FileInputStream(path);
		} catch(IOException e) {
			return null;
		}
	}

	public static String[] loadFileAsStringArray(String path) {
		InputStream in = getFileAsInputStream(path);
		if(in == null) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		// Decodes the file as UTF-8, not as the ISO-8859-1 CHARSET; try-with-resources closes the
		// stream however the loop ends.
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch(IOException e) {
			// A read failure partway through returns null, not the lines read so far.
			return null;
		}
		// An empty file gives a zero-length array, not null.
		return lines.toArray(new String[lines.size()]);
	}

	public static boolean fileExists(String path) {
		// Checks the same two places as getFileAsInputStream; a folder of that name also counts as
		// existing.
		return Misc.class.getResource(path) != null || new File(path).exists();
	}

	public static void createDirs(String path) {
		// Also creates any missing parent folders; an existing folder is left as it is.
		new File(path).mkdirs();
	}

	public static BufferedImage loadImage(String path) {
		InputStream in = getFileAsInputStream(path);
		if(in == null) {
			return null;
		}
		try {
			// ImageIO.read returns null, without an exception, when no installed reader
			// understands the data.
			return ImageIO.read(in);
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				in.close();
			} catch(IOException e) {
				// do nothing
			}
		}
	}

	/**
	 * The sheet cut into equal tiles, row by row.
	 */
	public static BufferedImage[] loadImages(String path, int xCount, int yCount) {
		BufferedImage[][] tiles = loadImages2(path, xCount, yCount);
		if(tiles == null) {
			return null;
		}
		// Copies the [x][y] grid into row-major order: with xCount 4, tile (1,2) goes to index
		// 2*4+1 = 9.
		BufferedImage[] images = new BufferedImage[xCount * yCount];
		for(int y = 0; y < yCount; y++) {
			for(int x = 0; x < xCount; x++) {
				images[y * xCount + x] = tiles[x][y];
			}
		}
		return images;
	}

	/**
	 * The sheet cut into equal tiles, indexed [x][y].
	 */
	public static BufferedImage[][] loadImages2(String path, int xCount, int yCount) {
		BufferedImage sheet = loadImage(path);
		if(sheet == null) {
			return null;
		}
		// Integer division drops the leftover pixels at the right and bottom edges: a sheet 100
		// pixels wide with xCount 3 gives 33-pixel tiles and leaves out the last column.
		int w = sheet.getWidth() / xCount;
		int h = sheet.getHeight() / yCount;
		BufferedImage[][] images = new BufferedImage[xCount][yCount];
		for(int x = 0; x < xCount; x++) {
			for(int y = 0; y < yCount; y++) {
				// getSubimage shares the sheet's pixel data rather than copying it.
				images[x][y] = sheet.getSubimage(x * w, y * h, w, h);
			}
		}
		return images;
	}

	public static BufferedImage getReplacedColorInstance(Image img, int fromRGB, int toRGB) {
		// Drawing into a new ARGB image gives a copy whose getRGB values are packed ARGB ints, and
		// leaves the source unchanged.
		BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		for(int x = 0; x < copy.getWidth(); x++) {
			for(int y = 0; y < copy.getHeight(); y++) {
				// The match covers all 32 bits, alpha included: an opaque red pixel reads as
				// 0xFFFF0000, so a fromRGB of 0xFF0000 would not match it.
				if(copy.getRGB(x, y) == fromRGB) {
					copy.setRGB(x, y, toRGB);
				}
			}
		}
		return copy;
	}

	public static int stringLength(String str, Graphics2D g) {
		return g.getFontMetrics().stringWidth(str);
	}

	public static void drawCenteredString(String str, int x, int y, int w, int h, Graphics2D g) {
		FontMetrics fm = g.getFontMetrics();
		// The x offset centres the text's advance width. The y term centres the line height and
		// adds the ascent, because drawString's y is the baseline: h 40, height 16 and ascent 12
		// put the baseline at y + 12 + 12 = y + 24.
		g.drawString(str, x + (w - fm.stringWidth(str)) / 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
	}

	public static void drawShadowedCenteredString(String str, int x, int y, int w, int h, Graphics2D g) {
		Color color = g.getColor();
		// The shadow is drawn first, 2 pixels down and right in 160/255 alpha black, so the text
		// in the caller's colour covers it; that colour is then put back.
		g.setColor(new Color(0, 0, 0, 160));
		drawCenteredString(str, x + 2, y + 2, w, h, g);
		g.setColor(color);
		drawCenteredString(str, x, y, w, h, g);
	}

	public static void drawVerticalCenteredString(String str, int x, int y, int h, Graphics2D g) {
		FontMetrics fm = g.getFontMetrics();
		g.drawString(str, x, y + (h - fm.getHeight()) / 2 + fm.getAscent());
	}

	/**
	 * Paints the component into a new PNG file in the folder.
	 */
	public static void makeScreenshot(Component c, String folder) {
		// Sized from the component's current bounds; a zero width or height makes the
		// BufferedImage constructor throw IllegalArgumentException.
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		c.paint(g);
		g.dispose();
		createDirs(folder);
		File file;
		int i = 0;
		// The counter i tells names apart when a file with the same millisecond stamp already
		// exists, so an earlier screenshot is not overwritten.
		do {
			file = new File(folder, "screenshot_" + System.currentTimeMillis() + "_" + i++ + ".png");
		} while(file.exists());
		try {
			// Write failures are only printed, and the caller gets no result either way.
			ImageIO.write(img, "png", file);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	public static void setLF() {
		try {
			// Components that already exist keep their old look; only ones created after this call
			// get the new one.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	public static String getComputerName() {
		try {
			// UnknownHostException is an IOException, so an unresolvable host falls back to a
			// fixed name.
			return InetAddress.getLocalHost().getHostName();
		} catch(IOException e) {
			return "localhost";
		}
	}

	public static String getIP() {
		try {
			// Same fallback as getComputerName, here the loopback address.
			return InetAddress.getLocalHost().getHostAddress();
		} catch(IOException e) {
			return "127.0.0.1";
		}
	}

	/**
	 * The address other machines reach this one at, from the network interfaces.
	 */
	public static String getExternalIP() {
		try {
			// Returns the first IPv4 address of the first interface that is up and not loopback,
			// in the order the platform lists interfaces; IPv6 addresses are skipped.
			for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if(!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for(InetAddress address : Collections.list(ni.getInetAddresses())) {
					if(address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		// Used when no such address exists or listing fails; the result can then be a loopback
		// address.
		return getIP();
	}

	/**
	 * The first line of the document at url, null on any failure.
	 */
	public static String getFirstLine(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			// The connect timeout and the per-read timeout are both 5 seconds, so an unreachable
			// host cannot block the caller without limit.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				return reader.readLine();
			}
		} catch(Exception e) {
			return null;
		}
	}

}
