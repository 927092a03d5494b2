/*
 * Checks the error path end to end: letters as the player count followed by a click on Host must
 * replace the window content with the error view and log a NumberFormatException under "Game
 * error", with no disconnect entry.
 */
package com.bellavio.fgalpha;

import static com.bellavio.fgalpha.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.bellavio.fgalpha.client.ui.UserInterface;

/**
 * Shares the one game started by Game.start; the order value 100 places it after GameTest, which
 * has order 1, when classes are ordered by this annotation.
 */
@Order(100)
class ErrorTest {

	@Test
	void lettersInPlayersFieldEndOnErrorScreenAndLog() throws Exception {
		Game.start();
		UserInterface ui = UserInterface.get();
		// Both steps run in one event-thread task, so the click reads the letters just entered.
		edt(() -> {
			((JTextField)field(ui, "textPlayers")).setText("five");
			((AbstractButton)field(ui, "buttonHost")).doClick();
		});
		// An empty task waits until any event-thread work queued by the click has run.
		edt(() -> {});
		JFrame window = field(ui, "window");
		assertSame(field(ui, "scrollerBug"), window.getContentPane().getComponent(0));
		String log = Files.readString(Path.of(FightgameAlpha.SETTINGS_PATH + "errorlog.txt"));
		assertTrue(log.contains("Game error") && log.contains("NumberFormatException: For input string: \"five\""), log);
		assertFalse(log.contains("Client disconnect"), log);
	}
}
