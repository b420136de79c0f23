package com.talrarex.applets;

import javax.swing.JLabel;
import javax.swing.JToolTip;

/**
 * A transition of the process map (Graph): the activities it joins, its end points (poczatek: start, koniec:
 * end, the centres of the boxes), its bend point (transPoints 1 when transitionPoints[0] holds one), its state
 * (1 when the process went along it) and its line A*x + B*y + C = 0 through the end points, in whole numbers.
 */
class Transitions {

	/** How far (in pixels) from the line the cursor still points at the transition. */
	private static final int NEAR = 3;

	String activityFromId;
	String activityToId;

	int poczatekX;
	int poczatekY;
	int koniecX;
	int koniecY;

	int transPoints;
	int[][] transitionPoints = new int[1][2];

	int state;

	int A;
	int B;
	int C;

	JLabel label1 = new JLabel() {
		private static final long serialVersionUID = 1L;

		@Override
		public JToolTip createToolTip() {
			return new JMultiLineToolTip();
		}
	};

	/** The line through the start and end points. */
	void findLine() {
		A = koniecY - poczatekY;
		B = poczatekX - koniecX;
		C = koniecX * poczatekY - poczatekX * koniecY;
	}

	/** 1 when (x, y) lies on the transition (within NEAR pixels of one of its segments), else 0. */
	int checkLine(int x, int y) {
		if (transPoints == 1) {
			return near(x, y, poczatekX, poczatekY, transitionPoints[0][0], transitionPoints[0][1])
					|| near(x, y, transitionPoints[0][0], transitionPoints[0][1], koniecX, koniecY) ? 1 : 0;
		}
		return near(x, y, poczatekX, poczatekY, koniecX, koniecY) ? 1 : 0;
	}

	private static boolean near(int x, int y, int x1, int y1, int x2, int y2) {
		return java.awt.geom.Line2D.ptSegDist(x1, y1, x2, y2, x, y) <= NEAR;
	}
}
