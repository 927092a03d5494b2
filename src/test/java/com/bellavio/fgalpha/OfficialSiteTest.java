/*
 * Checks how the menu's official-server button and the update check follow the two text files
 * fetched from the site the test harness serves. Each lookUp swaps both files, reloads MediaLib
 * and waits for the requests. The test then steps through a valid answer, a malformed one, an
 * equal version, an address without a port and an offline answer.
 */
package com.bellavio.fgalpha;

import static com.bellavio.fgalpha.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.bellavio.fgalpha.client.ui.MediaLib;
import com.bellavio.fgalpha.server.FGAServer;

@Order(4)
class OfficialSiteTest {

	static long updateDialogs() {
		return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isVisible() && "Update available!".equals(((JDialog)w).getTitle())).count();
	}

	static void lookUp(String serverip, String update) throws Exception {
		site.put("/serverip.txt", serverip);
		site.put("/update.txt", update);
		int requests = siteRequests.get();
		MediaLib.load();
		// Two new requests are expected while an update check is due and one once it is not. The
		// sleep and the empty edt task give the screen time to apply the answer.
		waitFor(() -> siteRequests.get() >= requests + (FightgameAlpha.get().shouldCheckForUpdates() ? 2 : 1), 5000);
		Thread.sleep(200);
		edt(() -> {});
	}

	static AbstractButton official() {
		return ui("buttonJoinOfficial");
	}

	@Test
	void officialServerAndUpdateLookups() throws Exception {
		Game.start();
		waitFor(() -> siteRequests.get() >= 2, 5000);
		edt(() -> {});
		assertEquals("Searching...", official().getText());
		assertFalse(official().isEnabled());
		assertTrue(FightgameAlpha.get().shouldCheckForUpdates());

		int port = NetworkTest.freePort();
		// A line without the tab-separated fgaupdate form is ignored: no dialog opens, and the
		// check stays due.
		lookUp("127.0.0.1:" + port, "update v0.3.1");
		assertEquals("Official Server", official().getText());
		assertTrue(official().isEnabled());
		assertEquals(port, MediaLib.officialPort);
		assertTrue(FightgameAlpha.get().shouldCheckForUpdates(), "malformed update line is ignored");
		assertEquals(0, updateDialogs());

		lookUp("127.0.0.1:" + port, "fgaupdate\tv0.3.1");
		waitFor(() -> updateDialogs() > 0, 3000);
		long dialogs = updateDialogs();
		assertFalse(FightgameAlpha.get().shouldCheckForUpdates());
		assertTrue(settings().matches("(?s).*lastUpdateCheck=[1-9][0-9]*\n.*"));

		// Clearing the private lastUpdateCheck makes the check due again. An announced version
		// equal to the running one is recorded but opens no new dialog.
		Field last = FightgameAlpha.class.getDeclaredField("lastUpdateCheck");
		last.setAccessible(true);
		last.setLong(FightgameAlpha.get(), 0);
		MediaLib.newUpdateName = null;
		lookUp("127.0.0.1:" + port, "fgaupdate\tv0.3.0");
		assertEquals("v0.3.0", MediaLib.newUpdateName);
		assertEquals(dialogs, updateDialogs());

		FGAServer.get().start(true, port, 4, "testmap", 0, false, false, 0, true);
		click("buttonJoinOfficial");
		waitFor(() -> playing() && gs().serverPort == port, 5000);
		FGAServer.get().stop();
		waitFor(() -> screen() == ui("dcscreen"), 5000);
		click("buttonBack");

		// An address without a port falls back to 2738.
		lookUp("127.0.0.1", "");
		assertEquals(2738, MediaLib.officialPort);
		lookUp("offline", "");
		assertEquals("Official Server OFFLINE", official().getText());
		assertFalse(official().isEnabled());
	}
}
