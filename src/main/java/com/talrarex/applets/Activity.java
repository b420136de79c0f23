package com.talrarex.applets;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * An activity box of the process map (Graph): its place (aiPoints inside its participant's band, absPos on the
 * map), its size, its state (0 other, 1 done, 2 current, 3 next) with the colours of each, and its name shown in
 * a text area inside the box.
 */
class Activity extends JPanel {

	private static final long serialVersionUID = 1L;

	String activityId;
	String activityName;
	String participantId;

	int aiPointsX;
	int aiPointsY;
	int absPosX;
	int absPosY;

	int width = 90;
	int height = 50;
	int areaLocationX = 5;
	int areaLocationY = 5;

	int state;

	Color bgColorActual = new Color(251, 173, 173);
	Color bgColorHistory = new Color(187, 247, 190);
	Color bgColorNext = new Color(248, 242, 14);
	Color bgColorOther = new Color(223, 227, 243);
	Color borderColor = new Color(49, 106, 197);
	Color borderColorNext = new Color(252, 180, 72);
	Color shadowColor = new Color(160, 160, 160);

	JTextArea area = new JTextArea();

	Activity() {
		setLayout(null);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setFocusable(false);
		area.setLocation(areaLocationX, areaLocationY);
		area.setSize(width - 10, height - 10);
		add(area);
	}

	/** The name is shown once the box goes on the map (the name is set after the box is made). */
	@Override
	public void addNotify() {
		super.addNotify();
		area.setText(activityName);
		setToolTipText(activityName);
	}
}
