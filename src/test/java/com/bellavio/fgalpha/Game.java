/*
 * Starts the program once per test JVM and gives tests ways to reach into it. start empties the
 * settings folder, copies a test map in as "usermap", serves the site map over a local HTTP server
 * that the JVM's http proxy properties point to, runs main and waits for the media and the main
 * menu. The other helpers read private fields by reflection, run UI work on the event dispatch
 * thread with invokeAndWait, and press buttons, spinners and keys as a player would; host fills in
 * the host form and, unless the game is dedicated, waits until the local player is alive.
 */
package com.bellavio.fgalpha;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.bellavio.fgalpha.client.FGAClient;
import com.bellavio.fgalpha.client.Gamestate;
import com.bellavio.fgalpha.client.ui.MediaLib;
import com.bellavio.fgalpha.client.ui.UserInterface;
import com.bellavio.fgalpha.server.FGAServer;
import com.syvolin.helpers.ui.GameSpinner;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the program once for the whole test JVM, as a player does, with a user map in the working
 * folder and the official site served through the JVM's HTTP proxy settings.
 */
public class Game {

	/**
	 * Maps a request path to the body text; tests fill it in, and unknown paths get a 404 with no
	 * body.
	 */
	public static final Map<String, String> site = new ConcurrentHashMap<>();
	/**
	 * Counts answered requests, so a test can tell whether the program fetched something.
	 */
	public static final AtomicInteger siteRequests = new AtomicInteger();
	/**
	 * Read and written only inside the synchronized start, so several test classes still launch
	 * the game once.
	 */
	private static boolean started;

	public static synchronized void start() throws Exception {
		if(started) return;
		started = true;
		// Sorting in reverse puts children before their folders, so each delete finds its folder
		// already empty; a missing folder on the first run is ignored.
		try(java.util.stream.Stream<Path> old = Files.walk(Path.of(FightgameAlpha.SETTINGS_PATH))) {
			old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch(java.nio.file.NoSuchFileException e) {
			// first run
		}
		Path maps = Path.of("maps");
		Files.createDirectories(maps);
		// Copies both the map text and its image, so the working folder's maps directory has a
		// complete "usermap".
		for(String ext : new String[] {".txt", ".png"}) {
			try(InputStream in = Game.class.getResourceAsStream("/res/server/maps/testmap" + ext)) {
				Files.copy(in, maps.resolve("usermap" + ext), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Port 0 lets the system choose a free port, which is read back below for the proxy
		// setting.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String text = site.get(exchange.getRequestURI().getPath());
			byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends no response body, used for the 404.
			exchange.sendResponseHeaders(text == null ? 404 : 200, text == null ? -1 : body.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			siteRequests.incrementAndGet();
		});
		http.start();
		// The http.proxyHost and http.proxyPort properties route plain-http URLConnection
		// requests, such as Misc.getFirstLine's, to this server; the proxy request carries the
		// full URL, and the handler keeps only its path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		FightgameAlpha.main(new String[0]);
		// Waits up to 20 s for the media and the menu screen, then runs an empty event-thread task
		// so queued UI work finishes before tests begin.
		waitFor(() -> MediaLib.loaded && field(UserInterface.get(), "mmscreen") != null, 20000);
		edt(() -> {});
	}

	public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while(!condition.getAsBoolean()) {
			// Polls every 20 ms on the calling thread and fails the test with "timed out" after ms
			// milliseconds.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			// A Class argument reads a static field; any other object is searched from its own
			// class.
			Class<?> c = owner instanceof Class ? (Class<?>)owner : owner.getClass();
			while(true) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return (T)f.get(owner instanceof Class ? null : owner);
				} catch(NoSuchFieldException e) {
					// Walks up the superclasses, so a field declared in a parent is found; if no
					// class declares it, the error is rethrown wrapped in a RuntimeException.
					c = c.getSuperclass();
					if(c == null) throw e;
				}
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void edt(Runnable r) throws Exception {
		// Blocks until r has run on the event thread; an exception thrown in r reaches the caller
		// wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	public static Gamestate gs() {
		return field(FGAClient.get(), "gs");
	}

	public static String settings() {
		try {
			return Files.readString(Path.of(FightgameAlpha.SETTINGS_PATH + "settings.dat"));
		} catch(java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	public static <T> T ui(String name) {
		return field(UserInterface.get(), name);
	}

	public static Component screen() {
		JFrame window = ui("window");
		// The current screen is the first child of the frame's content pane.
		return window.getContentPane().getComponent(0);
	}

	public static void click(String button) throws Exception {
		edt(() -> ((AbstractButton)ui(button)).doClick());
	}

	public static void step(String spinner, String arrow) throws Exception {
		edt(() -> {
			// Clicks the spinner's child button whose text equals arrow, "<" or ">".
			for(Component c : ((Container)ui(spinner)).getComponents())
				if(c instanceof AbstractButton && ((AbstractButton)c).getText().equals(arrow)) ((AbstractButton)c).doClick();
		});
	}

	public static void key(int code) throws Exception {
		edt(() -> {
			JComponent ds = ui("ds");
			UserInterface.InputMgr in = ui("inputMgr");
			// The press and release go straight to the input manager with ds as the source, not
			// through the AWT event queue, so keyboard focus is not needed.
			in.keyPressed(new KeyEvent(ds, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
			in.keyReleased(new KeyEvent(ds, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
		});
	}

	public static boolean playing() {
		// Compares the string form of connectionState with "PLAYING", whatever its type.
		return String.valueOf((Object)field(FGAClient.get(), "connectionState")).equals("PLAYING");
	}

	/**
	 * Sets the fields as a player would type them, then steps the spinners forward until the game
	 * mode is 1 for teams or 0 otherwise and the map has the given name.
	 */
	public static void host(boolean network, boolean dedicated, int port, int players, int bots, boolean teams, String map) throws Exception {
		edt(() -> {
			((JCheckBox)ui("boxNetwork")).setSelected(network);
			((JCheckBox)ui("boxDedicated")).setSelected(dedicated);
			((JTextField)ui("textHostPort")).setText(port + "");
			((JTextField)ui("textPlayers")).setText(players + "");
			((JTextField)ui("textBots")).setText(bots + "");
		});
		while(((GameSpinner)ui("spinnerGamemode")).getChoice() != (teams ? 1 : 0)) step("spinnerGamemode", ">");
		// The same list that the map spinner's index refers to.
		String[] maps = FightgameAlpha.get().getMaps();
		while(!maps[((GameSpinner)ui("spinnerMap")).getChoice()].equals(map)) step("spinnerMap", ">");
		click("buttonHost");
		// Only a host that is not dedicated has a local player, taken as client slot 0, to wait
		// for.
		if(!dedicated) waitFor(() -> playing() && gs().me != null && FGAServer.get().clients[0] != null && !FGAServer.get().clients[0].isDead(), 10000);
	}
}
