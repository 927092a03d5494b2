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

import javax.swing.SwingUtilities;

import com.bellavio.fgalpha.client.FGAClient;
import com.bellavio.fgalpha.client.Gamestate;
import com.bellavio.fgalpha.client.ui.MediaLib;
import com.bellavio.fgalpha.client.ui.UserInterface;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the program once for the whole test JVM, as a player does, with a user map in the working
 * folder and the official site served through the JVM's HTTP proxy settings.
 */
public class Game {

	public static final Map<String, String> site = new ConcurrentHashMap<>();
	public static final AtomicInteger siteRequests = new AtomicInteger();
	private static boolean started;

	public static synchronized void start() throws Exception {
		if(started) return;
		started = true;
		try(java.util.stream.Stream<Path> old = Files.walk(Path.of(FightgameAlpha.SETTINGS_PATH))) {
			old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch(java.nio.file.NoSuchFileException e) {
			// first run
		}
		Path maps = Path.of("maps");
		Files.createDirectories(maps);
		for(String ext : new String[] {".txt", ".png"}) {
			try(InputStream in = Game.class.getResourceAsStream("/res/server/maps/testmap" + ext)) {
				Files.copy(in, maps.resolve("usermap" + ext), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String text = site.get(exchange.getRequestURI().getPath());
			byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(text == null ? 404 : 200, text == null ? -1 : body.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			siteRequests.incrementAndGet();
		});
		http.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		FightgameAlpha.main(new String[0]);
		waitFor(() -> MediaLib.loaded && field(UserInterface.get(), "mmscreen") != null, 20000);
		edt(() -> {});
	}

	public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while(!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			Class<?> c = owner instanceof Class ? (Class<?>)owner : owner.getClass();
			while(true) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return (T)f.get(owner instanceof Class ? null : owner);
				} catch(NoSuchFieldException e) {
					c = c.getSuperclass();
					if(c == null) throw e;
				}
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static Gamestate gs() {
		return field(FGAClient.get(), "gs");
	}

	public static String settings() throws Exception {
		return Files.readString(Path.of(FightgameAlpha.SETTINGS_PATH + "settings.dat"));
	}
}
