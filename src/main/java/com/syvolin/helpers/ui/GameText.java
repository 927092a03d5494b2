/*
 * A text field placed by absolute bounds whose document refuses any insertion, typed or pasted,
 * that would take it past maxChars; -1 means no limit.
 */
package com.syvolin.helpers.ui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field placed by its bounds that can refuse typing past a number of characters.
 */
public class GameText extends JTextField {

	private static final long serialVersionUID = 1L;
	private int maxChars = -1;

	public GameText(int x, int y, int w, int h, String text, String name) {
		setDocument(new PlainDocument() {
			private static final long serialVersionUID = 1L;

			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				// The whole insertion is dropped, not trimmed: with 8 of 10 characters used,
				// pasting 3 inserts none of them.
				if(str != null && maxChars >= 0 && getLength() + str.length() > maxChars) {
					return;
				}
				super.insertString(offs, str, a);
			}
		});
		// maxChars is still -1 here; a limit set later only checks new insertions and does not
		// shorten existing text.
		setText(text);
		setName(name);
		setBounds(x, y, w, h);
	}

	public void setMaxChars(int maxChars) {
		this.maxChars = maxChars;
	}

}
