package com.talrarex.applets;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JToolTip;

/** A tooltip that shows its text line by line ("\n" starts a new line, "\t" is a wide space), as the map's tooltips are written. */
class JMultiLineToolTip extends JToolTip {

	private static final long serialVersionUID = 1L;

	private String[] lines() {
		String text = getTipText();
		return text == null ? new String[0] : text.replace("\t", "    ").split("\n");
	}

	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		Insets in = getInsets();
		int width = 0;
		String[] lines = lines();
		for (String line : lines) {
			width = Math.max(width, fm.stringWidth(line));
		}
		return new Dimension(width + in.left + in.right + 6, fm.getHeight() * lines.length + in.top + in.bottom + 4);
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(getForeground());
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		Insets in = getInsets();
		int y = in.top + 2 + fm.getAscent();
		for (String line : lines()) {
			g.drawString(line, in.left + 3, y);
			y += fm.getHeight();
		}
	}
}
