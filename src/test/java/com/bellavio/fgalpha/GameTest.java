/*
 * Plays one session in order, each test relying on the state the previous one left: the menu and
 * default settings, loadout spinners, hosting a local team game against bots, movement, shooting,
 * reload, death and respawn, hits and medkits, in-game keys, chat commands, and quitting to host
 * the user map. Tests read the server's Client and the client's Gamestate side by side, to check
 * that both agree. The test that moves server objects itself does so while holding
 * FGAServer.getLock(), with the game paused.
 */
package com.bellavio.fgalpha;

import static com.bellavio.fgalpha.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.bellavio.fgalpha.client.FGAClient;
import com.bellavio.fgalpha.client.Gamestate;
import com.bellavio.fgalpha.client.ui.MediaLib;
import com.bellavio.fgalpha.client.ui.UserInterface;
import com.bellavio.fgalpha.server.FGAServer;
import com.bellavio.fgalpha.server.objects.AI;
import com.bellavio.fgalpha.server.objects.Client;
import com.bellavio.fgalpha.server.objects.GameObj;
import com.bellavio.fgalpha.server.objects.Medkit;
import com.bellavio.fgalpha.server.objects.Player;
import com.syvolin.helpers.ui.GameSpinner;
import com.syvolin.helpers.ui.Picture;

@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {

	@BeforeAll
	static void startGame() throws Exception {
		Game.start();
	}

	/**
	 * The host's own player is taken to be server client slot 0.
	 */
	static Client me() {
		return FGAServer.get().clients[0];
	}

	@Test
	@Order(1)
	void startShowsMenuWithSettingsAndMaps() throws Exception {
		assertSame(ui("mmscreen"), screen());
		String settings = settings();
		// The trailing "\n" marks the end of the value, so "weapon=0" cannot match a longer value
		// such as "weapon=01".
		assertTrue(settings.contains("weapon=0\n") && settings.contains("hostPort=2738\n"), settings);
		assertEquals(FightgameAlpha.get().getName(), ((JTextField)ui("textName")).getText());
		// usermap here is the copy made by Game.start.
		assertEquals(Arrays.asList("testmap", "usermap"), Arrays.asList(FightgameAlpha.get().getMaps()));
	}

	@Test
	@Order(2)
	void loadoutSpinnersStepAndShowPictures() throws Exception {
		// From choice 0, "<" wraps to index 4, the last of five weapons; picWeapon then shows
		// MediaLib.teams[0] rather than a weapon image.
		step("spinnerWeapon", "<");
		assertEquals(4, ((GameSpinner)ui("spinnerWeapon")).getChoice());
		assertSame(MediaLib.teams[0], field(ui("picWeapon"), "image"));
		step("spinnerWeapon", ">");
		step("spinnerWeapon", ">");
		// Two steps forward from 4 wrap through 0 to 1.
		assertEquals(1, ((GameSpinner)ui("spinnerWeapon")).getChoice());
		assertSame(MediaLib.weapons[1], field(ui("picWeapon"), "image"));
		step("spinnerExtra", ">");
		assertSame(MediaLib.extras[1], field(ui("picExtra"), "image"));
		step("spinnerTeam", ">");
		assertSame(MediaLib.teams[1], field((Picture)ui("picTeam"), "image"));
	}

	@Test
	@Order(3)
	void hostLocalTeamGameAgainstBots() throws Exception {
		// Local only, not dedicated, port 2738, 5 players, 2 bots, team mode, testmap.
		host(false, false, 2738, 5, 2, true, "testmap");
		assertSame(ui("ds"), screen());
		assertEquals(1, gs().gamemode);
		assertEquals(2, FGAServer.get().getMap().players.stream().filter(p -> p instanceof AI).count());
		assertEquals(0, me().getTeam());
		String settings = settings();
		// The host choices and the previous test's loadout must all be saved to the settings file.
		for(String line : new String[] {"network=false", "bots=2", "gamemode=1", "weapon=1", "extra=1", "team=1"})
			assertTrue(settings.contains(line + "\n"), line);
	}

	@Test
	@Order(4)
	void moveShootReloadDieAndRespawn() throws Exception {
		Client me = me();
		double x = me.pos.x;
		// Holds movement action 2 or 3, chosen by x, and sends it again on each poll until the
		// player has moved more than 20 pixels.
		int dir = x > 600 ? 2 : 3;
		waitFor(() -> {
			FGAClient.get().action(dir, 1);
			return Math.abs(me.pos.x - x) > 20;
		}, 2000);
		FGAClient.get().action(dir, 0);

		int ammo = me.getAmmo();
		// A one-element array lets the lambda count its calls.
		int[] presses = {0};
		waitFor(() -> {
			// presses[0]++ / 3 % 2 gives 0,0,0,1,1,1,... so the fire action is released and
			// pressed again every three polls until a shot lowers the ammo.
			FGAClient.get().action(4, presses[0]++ / 3 % 2);
			return me.getAmmo() < ammo;
		}, 2000);
		FGAClient.get().action(4, 0);
		FGAClient.get().action(5, 1);
		// Action 5 starts a reload; the ammo must then get back to its level before the shot, and
		// the client's Gamestate must show the same value.
		waitFor(() -> me.getReload() > 0, 2000);
		FGAClient.get().action(5, 0);
		waitFor(() -> me.getAmmo() >= ammo, 6000);
		waitFor(() -> gs().me.ammo == me.getAmmo(), 2000);

		// "/kill" must count a death on the server, show the player as dead on the client, add a
		// killfeed entry and respawn within 4 s.
		FGAClient.get().chat("/kill");
		waitFor(() -> me.isDead() && gs().me.dead, 2000);
		assertEquals(1, me.getDeaths());
		waitFor(() -> !gs().killfeed.isEmpty(), 2000);
		waitFor(() -> !me.isDead(), 4000);
	}

	@Test
	@Order(5)
	void hitsGiveHitmarkerAndMedkitsComeUp() throws Exception {
		Client me = me();
		Player bot = FGAServer.get().getMap().players.stream().filter(p -> p instanceof AI && !p.isDead()).findFirst().get();
		// Pausing under the lock, and waiting until the client sees the pause, keeps the game loop
		// from moving anything while the positions are set.
		synchronized(FGAServer.getLock()) {
			FGAServer.get().setPause(true);
		}
		waitFor(() -> gs().paused, 2000);
		synchronized(FGAServer.getLock()) {
			// The bot goes on the other team, 30 pixels to the right at the same height, and the
			// player faces angle 0, so the shot travels towards it.
			bot.setTeam(1 - me.getTeam());
			me.pos.x = 500;
			me.pos.y = 175;
			bot.pos.x = 530;
			bot.pos.y = 175;
			me.rotation = 0;
			GameObj weapon = field(me, "weapon");
			weapon.pos.put(me.pos);
			weapon.rotation = 0;
			// Zeroing the bot's protection and the weapon's delay by reflection lets the bot be
			// hit and the weapon fire at once; shoot must return true.
			java.lang.reflect.Field f = Player.class.getDeclaredField("protection");
			f.setAccessible(true);
			f.setInt(bot, 0);
			f = weapon.getClass().getSuperclass().getDeclaredField("delay");
			f.setAccessible(true);
			f.setInt(weapon, 0);
			java.lang.reflect.Method shoot = weapon.getClass().getMethod("shoot");
			assertTrue((Boolean)shoot.invoke(weapon));
			// Unpausing while still holding the lock means the game resumes only after everything
			// above is set.
			FGAServer.get().setPause(false);
		}
		waitFor(() -> gs().hitmarker > 0, 3000);
		waitFor(() -> FGAServer.get().getMap().objs.stream().anyMatch(o -> o instanceof Medkit), 8000);
	}

	@Test
	@Order(6)
	void inGameKeys() throws Exception {
		Gamestate gs = gs();
		// Tab is checked inside one event-thread task because showScore holds only while the key
		// is down.
		edt(() -> {
			UserInterface.InputMgr in = ui("inputMgr");
			in.keyPressed(new KeyEvent((Component)ui("ds"), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, KeyEvent.CHAR_UNDEFINED));
			assertTrue(gs.showScore);
			in.keyReleased(new KeyEvent((Component)ui("ds"), KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_TAB, KeyEvent.CHAR_UNDEFINED));
			assertFalse(gs.showScore);
		});
		key(KeyEvent.VK_F7);
		assertTrue(gs.showRendertime);
		key(KeyEvent.VK_F5);
		assertFalse(MediaLib.playSound);
		key(KeyEvent.VK_F5);
		assertTrue(MediaLib.playSound);
		File shots = new File(FightgameAlpha.SETTINGS_PATH + "screenshots");
		int before = shots.list().length;
		// F3 must add exactly one file to the screenshots folder.
		key(KeyEvent.VK_F3);
		assertEquals(before + 1, shots.list().length);
		key(KeyEvent.VK_PAUSE);
		waitFor(() -> gs.paused, 2000);
		key(KeyEvent.VK_PAUSE);
		waitFor(() -> !gs.paused, 2000);
		// Enter shows the chat field; Escape then goes to the menu, whose connect button offers
		// the way back, and clicking it brings the game screen back.
		key(KeyEvent.VK_ENTER);
		assertTrue(((JComponent)field(ui("ds"), "textChat")).isVisible());
		key(KeyEvent.VK_ESCAPE);
		assertSame(ui("mmscreen"), screen());
		assertEquals("Back to game", ((AbstractButton)ui("buttonConnect")).getText());
		click("buttonConnect");
		assertSame(ui("ds"), screen());
	}

	@Test
	@Order(7)
	void chatAndPlayerCommands() throws Exception {
		Client me = me();
		// Broadcasts the two bytes 141 and 99 to every client before chat is tested.
		FGAServer.get().sendToAll(new byte[] {(byte)141, 99});
		int chats = gs().killfeed.size();
		edt(() -> {
			JTextField chat = field(ui("ds"), "textChat");
			chat.setText("hello everyone");
			// Calls the chat field's action listeners directly, as pressing Enter in a JTextField
			// would.
			for(java.awt.event.ActionListener l : chat.getActionListeners()) l.actionPerformed(new ActionEvent(chat, 0, ""));
		});
		waitFor(() -> gs().killfeed.size() > chats, 2000);
		FGAClient.get().chat("/weapon 2");
		FGAClient.get().chat("/extra 3");
		int team = me.getTeam();
		FGAClient.get().chat("/changeteam");
		// "/changeteam" moves the player to the other team and kills them; the weapon and extra
		// chosen above take effect on the respawn.
		waitFor(() -> me.getTeam() == 1 - team && me.isDead(), 2000);
		waitFor(() -> !me.isDead(), 4000);
		assertEquals(2, me.getWeaponType());
		// Extra 3 is kept as bit 3 of the first extras byte, so that byte is 8.
		assertTrue(me.getExtrasAsBytes()[0] == 1 << 3);
		FGAClient.get().chat("/randomweapon");
		FGAClient.get().chat("/randomextra");
		// The random commands set both stored choices to -1.
		waitFor(() -> (int)field(me, "myWeapon") == -1 && (int)field(me, "myExtra") == -1, 2000);
		int deaths = me.getDeaths();
		// The respawn button must add a death.
		click("buttonRespawn");
		waitFor(() -> me.getDeaths() > deaths, 2000);
	}

	@Test
	@Order(8)
	void quitThenHostUserMap() throws Exception {
		// Quitting stops the local server and shows the disconnect screen with its reason.
		edt(() -> ((AbstractButton)ui("buttonQuit")).doClick());
		waitFor(() -> screen() == ui("dcscreen"), 2000);
		assertEquals("You quit the game!", ((JLabel)ui("labelDcReason")).getText());
		assertFalse((Boolean)field(FGAServer.get(), "running"));
		click("buttonBack");
		assertSame(ui("mmscreen"), screen());
		// Two "<" steps from weapon 1 give 4 (1, 0, then 4), which must then be the saved weapon.
		step("spinnerWeapon", "<");
		step("spinnerWeapon", "<");
		// Free-for-all on the user map copied in by Game.start.
		host(false, false, 2738, 5, 2, false, "usermap");
		assertEquals(4, FightgameAlpha.get().getWeapon());
		assertEquals("usermap", gs().map);
		edt(() -> ((AbstractButton)ui("buttonQuit")).doClick());
		waitFor(() -> screen() == ui("dcscreen"), 2000);
		// Ends on the menu, so any later test class starts from there.
		click("buttonBack");
	}
}
