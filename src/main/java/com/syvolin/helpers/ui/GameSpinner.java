/*
 * Shows the current choice between a "<" button and a ">" button. Each click moves the index one
 * place, wrapping at both ends, sets the label to prefix plus the choice text, and then calls
 * every registered listener with an event whose command is the chosen text.
 */
package com.syvolin.helpers.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Steps through its choices both ways, round; each step fires an ActionEvent from the spinner.
 */
public class GameSpinner extends JPanel {

	private static final long serialVersionUID = 1L;
	private final String[] choices;
	private final String prefix;
	private final JLabel label;
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();
	/**
	 * The starting choice is not checked; it must be a valid index into choices, or updateLabel
	 * throws in the constructor.
	 */
	private int choice;

	public GameSpinner(int x, int y, int w, int h, String[] choices, String prefix, Font font, int choice) {
		this.choices = choices;
		this.prefix = prefix;
		this.choice = choice;
		setLayout(new BorderLayout());
		setBounds(x, y, w, h);
		setOpaque(false);
		label = new JLabel("", JLabel.CENTER);
		label.setFont(font);
		add(createButton("<", -1, font), BorderLayout.WEST);
		add(label, BorderLayout.CENTER);
		add(createButton(">", 1, font), BorderLayout.EAST);
		updateLabel();
	}

	private JButton createButton(String text, final int step, Font font) {
		JButton button = new JButton(text);
		button.setFont(font);
		button.setOpaque(false);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				step(step);
			}
		});
		return button;
	}

	private void step(int step) {
		// Adding choices.length before % keeps the result non-negative for step -1: from 0 with 5
		// choices, (0 - 1 + 5) % 5 = 4.
		choice = (choice + step + choices.length) % choices.length;
		updateLabel();
		// Listeners run synchronously on the clicking thread, after the label has changed.
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, choices[choice]);
		for(ActionListener listener : listeners) {
			listener.actionPerformed(event);
		}
	}

	private void updateLabel() {
		label.setText(prefix + choices[choice]);
	}

	public int getChoice() {
		return choice;
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

}
