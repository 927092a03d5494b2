/*
 * Drives network play end to end. A one-time setup starts the game and picks a free port. Ordered
 * tests then host servers and talk to them both through the game's own client and screens and
 * through Raw, a socket client that writes and reads the wire protocol byte by byte. The tests
 * share the static port and whatever server the previous test left running, so their order
 * matters: the first test hosts the server the next three use, the fourth quits it, and the last
 * two start their own. Chat arrival is checked by reading the client's killfeed through
 * reflection.
 */
package com.bellavio.fgalpha;

import static com.bellavio.fgalpha.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.bellavio.fgalpha.client.DisconnectReason;
import com.bellavio.fgalpha.client.FGAClient;
import com.bellavio.fgalpha.client.Gamestate;
import com.bellavio.fgalpha.server.FGAServer;
import com.bellavio.fgalpha.server.objects.AI;
import com.bellavio.fgalpha.server.objects.Client;
import com.bellavio.fgalpha.server.objects.Player;
import com.syvolin.helpers.Misc;

@Order(3)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetworkTest {

	static int port;

	@BeforeAll
	static void startGame() throws Exception {
		Game.start();
		port = freePort();
	}

	/**
	 * Binds to port 0 so the system picks an unused port, then closes the socket and returns the
	 * number; nothing holds the port afterwards.
	 */
	static int freePort() throws IOException {
		try(ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A client that speaks the protocol by hand. */
	static class Raw {
		Socket socket;
		DataInputStream in;
		DataOutputStream out;

		Raw(String version) throws IOException {
			socket = new Socket("127.0.0.1", port);
			// A five-second read timeout makes a missing reply end in an exception instead of
			// hanging the test.
			socket.setSoTimeout(5000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			if(version != null) greet(version);
		}

		/**
		 * Sends message 1: the ten bytes of the client tag, the version padded to ten bytes, the
		 * name padded to sixteen and three zero bytes, 40 bytes in all.
		 */
		void greet(String version) throws IOException {
			out.write(1);
			out.writeBytes("FGA Client");
			out.write(Misc.stringToBytes(version, 10));
			out.write(Misc.stringToBytes("Tester", 16));
			out.write(new byte[] {0, 0, 0});
		}

		/**
		 * Sends message 3, a one-byte length and the text; write(int) keeps only the low eight
		 * bits of the length.
		 */
		void chat(String msg) throws IOException {
			out.write(3);
			out.write(msg.length());
			out.write(Misc.stringToBytes(msg));
		}

		/** Reads the greeting up to the object count and returns this client's number. */
		int readGreeting(String map) throws IOException {
			// Expects reply id 127, the ten-byte server tag and the server's own version; the byte
			// before the client number and the two after it are skipped unread.
			assertEquals(127, in.read());
			assertEquals("FGA Server", Misc.getString(in, 10));
			assertEquals(FightgameAlpha.VERSION, Misc.getString(in, 10));
			in.read();
			int nr = in.read();
			in.read();
			in.read();
			// The map name and the next string each come as a one-byte length and then that many
			// bytes; the second string is read only to move past it.
			assertEquals(map, Misc.getString(in, in.read()));
			Misc.getString(in, in.read());
			assertTrue(in.readInt() > 0);
			return nr;
		}

		/** True when the server closes the connection within the time. */
		boolean closedWithin(long ms) throws IOException {
			// Reads and discards data until the deadline. End of stream or any IOException,
			// including the socket's read timeout, counts as closed. The deadline is only checked
			// between reads, so one blocked read can run past ms.
			long end = System.currentTimeMillis() + ms;
			byte[] buffer = new byte[4096];
			try {
				while(System.currentTimeMillis() < end) {
					if(in.read(buffer) == -1) return true;
				}
			} catch(IOException e) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Reads each killfeed entry's private msg field by reflection and matches on the end of the
	 * line, so a sender prefix does not matter; entries without that field throw and are passed
	 * over.
	 */
	static boolean chatShown(String text) {
		Gamestate gs = gs();
		synchronized(gs.lock) {
			for(Object k : gs.killfeed) {
				try {
					Field f = k.getClass().getDeclaredField("msg");
					f.setAccessible(true);
					if(String.valueOf(f.get(k)).endsWith(text)) return true;
				} catch(Exception e) {
					// a killfeed entry
				}
			}
		}
		return false;
	}

	@Test
	@Order(1)
	void hostNetworkGameJoinChatFullAndKick() throws Exception {
		host(true, false, port, 2, 0, false, "testmap");
		assertTrue(settings().contains("network=true\n") && settings().contains("hostPort=" + port + "\n"));
		Raw a = new Raw("v0.3.0");
		assertEquals(1, a.readGreeting("testmap"));
		waitFor(() -> chatShown("Tester has joined the game!") || gs().getPlayer(1) != null, 3000);
		a.chat("hi all");
		waitFor(() -> chatShown("hi all"), 3000);

		Raw full = new Raw(null);
		// The host holds slot 0 and Tester slot 1, matching the 2 passed to host, so a third
		// connection gets the single byte 133 before it greets.
		assertEquals(133, full.in.read());

		// The host kicks through its own chat command. The kick must close Tester's socket, post
		// the kick line, and free both the server slot and the map player.
		FGAClient.get().chat("/kick 1");
		assertTrue(a.closedWithin(4000));
		waitFor(() -> chatShown("Tester has been kicked!"), 3000);
		waitFor(() -> FGAServer.get().clients[1] == null && FGAServer.get().getMap().getPlayerByNr(1) == null, 2000);
	}

	@Test
	@Order(2)
	void wrongVersionIsRefusedAndOthersTold() throws Exception {
		Raw old = new Raw("v0.2.9");
		// An older version gets id 132, then the byte 2 and the server's ten-byte version, and
		// then the socket is closed.
		assertEquals(132, old.in.read());
		assertEquals(2, old.in.read());
		assertEquals(FightgameAlpha.VERSION, Misc.getString(old.in, 10));
		old.socket.setSoTimeout(3000);
		assertEquals(-1, old.in.read(), "the server still ticks and closes the refused client");
		old.socket.close();
		waitFor(() -> chatShown("Tester has a wrong version (v0.2.9) and can not connect!") || chatShown("127.0.0.1 has a wrong version (v0.2.9) and can not connect!"), 3000);
	}

	@Test
	@Order(3)
	void protocolErrorsCloseTheConnection() throws Exception {
		// Slot 1 is the only one free beside the host, and it is cleared only after the server
		// handles the previous connection's close, so each case waits for it first.
		slotFree();
		// Each case breaks the protocol once and expects the connection to be dropped: chat before
		// any greeting, a second greeting, the unknown id 99, and a ping reply nobody asked for.
		Raw early = new Raw(null);
		early.chat("too early");
		assertTrue(early.closedWithin(3000), "message before greeting");

		slotFree();
		Raw twice = new Raw("v0.3.0");
		twice.readGreeting("testmap");
		twice.greet("v0.3.0");
		assertTrue(twice.closedWithin(3000), "second greeting");

		slotFree();
		Raw unknown = new Raw("v0.3.0");
		unknown.readGreeting("testmap");
		unknown.out.write(99);
		assertTrue(unknown.closedWithin(3000), "unknown id");

		slotFree();
		Raw pong = new Raw("v0.3.0");
		pong.readGreeting("testmap");
		pong.out.write(new byte[] {2, 2});
		assertTrue(pong.closedWithin(3000), "ping answer without request");
		slotFree();
	}

	static void slotFree() throws InterruptedException {
		waitFor(() -> FGAServer.get().clients[1] == null, 3000);
	}

	@Test
	@Order(4)
	void silentClientBecomesLaggerStopsWorldAndTimesOut() throws Exception {
		slotFree();
		Raw silent = new Raw("v0.3.0");
		int nr = silent.readGreeting("testmap");
		waitFor(() -> gs().laggers.contains(gs().getPlayer(nr)), 4000);
		FGAClient.get().chat("/laggerstop 1");
		// With laggerStop on, a pressed action must leave the host's x unchanged for 500 ms. The
		// action is chosen by which side of x = 600 the host stands on, and the call with 0
		// releases it.
		waitFor(() -> FGAServer.get().laggerStop, 2000);
		Client me = FGAServer.get().clients[0];
		double x = me.pos.x;
		FGAClient.get().action(x > 600 ? 2 : 3, 1);
		Thread.sleep(500);
		assertEquals(x, me.pos.x);
		FGAClient.get().action(x > 600 ? 2 : 3, 0);
		FGAClient.get().chat("/laggerstop 0");
		waitFor(() -> settings().contains("laggerStop=false\n"), 2000);
		waitFor(() -> chatShown("Tester timed out!"), 40000);
		assertTrue(silent.closedWithin(2000));
		edt(() -> ((AbstractButton)ui("buttonQuit")).doClick());
		waitFor(() -> !(Boolean)field(FGAServer.get(), "running"), 2000);
		click("buttonBack");
	}

	static String dcReason() {
		return ((JLabel)ui("labelDcReason")).getText();
	}

	static void connectTo(int target) throws Exception {
		edt(() -> {
			((JTextField)ui("textIP")).setText("127.0.0.1");
			((JTextField)ui("textPort")).setText(target + "");
			((AbstractButton)ui("buttonConnect")).doClick();
		});
	}

	@Test
	@Order(5)
	void joinByAddressAndItsFailures() throws Exception {
		connectTo(freePort());
		waitFor(() -> DisconnectReason.CONNECTING_FAILED.getAsText("").equals(dcReason()), 5000);
		click("buttonBack");

		// A ServerSocket that never calls accept still completes the TCP handshake through its
		// backlog. The client therefore connects, gets no reply and waits until aborted.
		try(ServerSocket silent = new ServerSocket(0)) {
			connectTo(silent.getLocalPort());
			waitFor(() -> ((JLabel)ui("labelConnectState")).getText().equals("Waiting for server..."), 3000);
			click("buttonAbort");
			waitFor(() -> DisconnectReason.CANCELED.getAsText("").equals(dcReason()), 3000);
			click("buttonBack");
		}

		FGAServer.get().start(true, port, 4, "testmap", 0, false, false, 1, true);
		connectTo(port);
		waitFor(() -> playing() && gs().getPlayer(0) != null, 5000);
		waitFor(() -> screen() == ui("ds"), 2000);
		assertEquals("testmap", gs().map);
		// true here means Nagle's algorithm is off on the client's socket, reached through the
		// private connection and socket fields.
		assertTrue(((Socket)field(field(FGAClient.get(), "connection"), "socket")).getTcpNoDelay());
		edt(() -> ((AbstractButton)ui("buttonQuit")).doClick());
		waitFor(() -> screen() == ui("dcscreen"), 2000);
		click("buttonBack");
		FGAServer.get().start(true, port, 4, "testmap", 0, false, false, 1, true);
		connectTo(port);
		waitFor(() -> playing() && gs().getPlayer(0) != null, 5000);
		// Holds the client's lock while the server stops and a key is pressed. The thread must end
		// within three seconds, so pressing a key on a closing connection under that lock must not
		// block.
		Thread keyWhileServerStops = new Thread(() -> {
			synchronized((Object)field(FGAClient.get(), "lock")) {
				FGAServer.get().stop();
				Misc.sleep(500);
				FGAClient.get().action(0, 1);
			}
		});
		keyWhileServerStops.start();
		keyWhileServerStops.join(3000);
		assertFalse(keyWhileServerStops.isAlive(), "a key pressed while the connection closes");
		waitFor(() -> DisconnectReason.CONNECTION_LOST.getAsText("").equals(dcReason()), 5000);
		click("buttonBack");
	}

	static void console(String line) throws Exception {
		edt(() -> {
			JTextField text = ui("textDedi");
			text.setText(line);
			text.postActionEvent();
		});
	}

	static long bots() {
		List<Player> players = FGAServer.get().getMap().players;
		synchronized(FGAServer.getLock()) {
			return players.stream().filter(p -> p instanceof AI).count();
		}
	}

	@Test
	@Order(6)
	void dedicatedServerConsoleAndRcon() throws Exception {
		host(true, true, port, 3, 1, false, "testmap");
		assertSame(ui("dediscreen"), screen());
		assertEquals("IP: " + Misc.getExternalIP() + ":" + port, ((JTextField)ui("textDediIP")).getText());
		waitFor(() -> ((JEditorPane)ui("dediPlayers")).getText().contains("Players: 0 / 3 + 1 Bots"), 3000);
		// The screen started with 0 of 3 humans and one bot, so these two lines bring the bots to
		// 1 + 1 + 1 = 3.
		console("/addbot");
		console("/addbot 1");
		assertEquals(3, bots());
		console("/status");
		console("/setrcon pw");
		console("/laggerstop 1");
		console("hello players");
		edt(() -> {});
		String log = ((JEditorPane)ui("dediChat")).getText();
		assertTrue(log.contains("Status:") && log.contains("RconAuth changed to 'pw'") && log.contains("(console): hello players"), log);
		assertTrue(settings().contains("rconPassword=pw\n") && settings().contains("laggerStop=true\n"));
		console("/laggerstop 0");

		Raw admin = new Raw("v0.3.0");
		int nr = admin.readGreeting("testmap");
		Raw other = new Raw("v0.3.0");
		int otherNr = other.readGreeting("testmap");
		// A wrong password must neither grant admin nor let /addbot through. With the right one,
		// the count reaches 4, and /setrcon without an argument stores an empty password.
		admin.chat("/rcon wrong");
		admin.chat("/addbot");
		Thread.sleep(300);
		assertFalse(FGAServer.get().clients[nr].isAdmin());
		assertEquals(3, bots());
		admin.chat("/rcon pw");
		waitFor(() -> FGAServer.get().clients[nr].isAdmin(), 2000);
		admin.chat("/addbot");
		waitFor(() -> bots() == 4, 2000);
		admin.chat("/setrcon");
		waitFor(() -> settings().contains("rconPassword=\n"), 2000);
		console("/op " + otherNr);
		assertTrue(FGAServer.get().clients[otherNr].isAdmin());
		console("/kick " + nr);
		assertTrue(admin.closedWithin(4000));
		waitFor(() -> ((JEditorPane)ui("dediPlayers")).getText().contains("Players: 1 / 3 + 4 Bots"), 3000);
		click("buttonCloseDedicated");
		assertSame(ui("mmscreen"), screen());
		assertTrue(((JFrame)ui("window")).getContentPane().isValid());
		assertTrue(other.closedWithin(3000));
	}
}
