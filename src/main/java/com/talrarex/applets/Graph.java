/*
 * Draws a process diagram on a Swing panel: activities sit in horizontal bands, one band per
 * participant, and transitions are drawn between them as arrows, coloured by an execution history.
 * The constructor copies activities, participants, transitions and history ids out of a
 * DrawImageMap into local lists. It then computes absolute positions from each activity's band,
 * places the activity components and builds the left-hand participant column. It also derives
 * activity and transition states from the history and sizes the panel. Painting goes through
 * paintChildren, which picks a mode from showAll, and zoom rescales every stored size and
 * coordinate by 0.8 or 1.25 before recomputing positions and lines. Many methods share scratch
 * fields (i, posX, posY, msg, fromX to toY) and the activity state codes 0 other, 1 done, 2
 * current and 3 next.
 */
package com.talrarex.applets;

import com.talrarex.util.drawImage.Activities;
import com.talrarex.util.drawImage.DrawImageMap;
import com.talrarex.util.drawImage.Participant;
import com.talrarex.util.drawImage.Transition;
import com.valdador.pwfl.i18n.MessageHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.border.Border;

/**
 * Activity components are children placed with absolute bounds, while transitions, shadows,
 * borders and band divider lines are drawn straight onto a Graphics, so any change to positions or
 * sizes has to update both the components and the stored coordinates the painters read.
 */
class Graph extends JPanel implements MouseMotionListener {
	
	private static final long serialVersionUID = 1L;

	// szer i wys okna
	int appletWidth;
	/**
	 * Both are recomputed in the constructor and after every zoom: the height is participantHeight
	 * times the participant count, and the width is the right-most activity's absPosX plus twice
	 * its width. For example, 3 participants at 150 give 450, and a right-most activity at x 600
	 * with width 100 gives 800.
	 */
	int appletHeight;

	int menuHeight = 0;// wysokosc top menu

	// wys i szer panelu z uczestnikami
	int participantHeight = 150;
	/**
	 * Width of the participant column at the left; zoom scales it together with participantHeight,
	 * which is both the band height and the vertical offset step used by absPosActiv.
	 */
	int participantWidth = 50;

	

	// tablica z zadaniami
	int countActivity = 0;
	/**
	 * The max* values are overwritten in the constructor with the map's list sizes and serve only
	 * as initial list capacities and, for participants, as the length of the panel and label
	 * arrays; the loops use the count* fields instead.
	 */
	int maxActivity = 10;
	ArrayList<Activity> activityTable;

	// tablica z uczestnikami
	int countParticipant = 0;
	int maxParticipant = 10;
	// tablica uczestników
	ArrayList<Participants> participantTable;

	// tablica z polaczeniami
	int countTransition = 0;
	int maxTransition = 10;
	ArrayList<Transitions> transitionTable;

	// zmienne historii
	int countHistory = 0;
	int maxHistory = 10;
	/**
	 * Activity ids in execution order; paintHistory treats the last entry as the current activity
	 * and every earlier one as done.
	 */
	ArrayList<String> historyTable;

	// kolory
	Color bgColorActual = new Color(251, 173, 173); // kolor zadania aktualnego
	Color bgColorHistory = new Color(187, 247, 190); // kolor zadania
														// wykonanego
	Color bgColorNext = new Color(248, 242, 14); // kolor zadania , które
													// będzie wykonane
	Color bgColorOther = new Color(223, 227, 243); // kolor pozostałych zadań
	/**
	 * Colour for ordinary transitions; transColorActual is used for transitions leaving the
	 * current activity (state 2).
	 */
	Color transColor = new Color(49, 106, 197);
	Color transColorActual = new Color(252, 180, 72);
	Color bgColor = new Color(245, 245, 245);
	Color bgColor2 = new Color(220, 220, 220);

	// zoom
	int zoomValue = 8; // def 8
	/**
	 * One row per scaled value: row 0 the band height, row 1 the column width, then countActivity
	 * rows each for aiPointsX, aiPointsY, width and height, then countTransition rows each for the
	 * bend point x and y. A cell holds 1 when scaling at that zoomValue dropped a fraction, so the
	 * opposite step can add 1 back.
	 */
	int zoomTabDown[][];
	/**
	 * Same row layout as zoomTabDown, filled by zoom-in steps and read by zoom-out steps.
	 */
	int zoomTabUp[][];
	int prevZoom = 0;
	/**
	 * The two factors are reciprocals, so one step in followed by one step out returns a size to
	 * its start, apart from the integer truncation that the zoom tables track.
	 */
	double scalePlus = 1.25;
	double scaleMinus = 0.8;
	/**
	 * Shared loop index: copy*, mouseMoved, showAllTask, absPosActiv, findTransPosition,
	 * showParticipant, paintPart, paintTrans and paintChildren all loop on this field. A method
	 * that loops on it must not be called from inside another loop on it.
	 */
	int i = 1;

	/**
	 * The history animation declares locals with the same names, so these fields are not touched
	 * there.
	 */
	int startIndex = 0; // poczatek akt in
	int endIndex = 0; // 0 - koniec akt
	int index = 0; // indeks maxx

	/**
	 * Scratch values overwritten by the loops of several methods; nothing relies on them between
	 * calls.
	 */
	String sub;
	int posX = 0; // poz x akt
	int posY = 0; // poz y akt
	String msg = "";
	int fromX = 0;
	int fromY = 0;
	int toX = 0;
	int toY = 0;

	/**
	 * Feeds the frac term in paintArrow and so sets the arrow head's width. Each zoom step at the
	 * default zoomValue moves it by 10, and it is forced to 0 at the smallest zoom values.
	 */
	int arrowSize = 100;
	int curve = 1; // krzywe połaczen 1-proste, 0-krzywe
	/**
	 * Found once in the constructor and reused by zoom when resizing the panel, so the right-most
	 * activity is not searched for again after scaling.
	 */
	int indexMaxWidth = 0; // indeks akt z max X

	// panel
	JPanel panelTable[];
	/**
	 * Each participant name is split by cutWord into two lines, shown by one label from each array
	 * inside that participant's panel.
	 */
	JLabel labelTable[];
	JLabel labelTable2[];
	/**
	 * Container for the participant column; it holds one panelTable entry per participant, stacked
	 * at participantHeight intervals.
	 */
	JPanel panel1;

	// font
	int fontSize = 12;
	/**
	 * Replaced with the panel's own font by showParticipant(1) and with a new Arial bold of
	 * fontSize on every zoom step; activity text areas and participant labels are given whatever
	 * it holds at that moment.
	 */
	Font f = new Font("Arial", Font.BOLD, fontSize);
	Font f2;

	Image img;
	
	/**
	 * Paint mode read by paintChildren: 0 paints transitions and activities in history colours, 1
	 * runs showAllTask, 2 only repaints the activity components, and any other value paints
	 * everything in the neutral colours.
	 */
	int showAll = 0;
	int showBottomMenu = 1;

	/**
	 * The steps depend on each other in this order: positions need the copied lists, components
	 * and transition endpoints need positions, lines need endpoints, the zoom tables need the
	 * final counts, and the panel size needs positions and findMaxWidth.
	 */
	Graph(DrawImageMap ImageMap) {

		// zmienne
		
		maxActivity = ImageMap.getAlActivities().size();
		maxParticipant = ImageMap.getAlParticipant().size();
		maxTransition = ImageMap.getAlTransition().size();
		maxHistory = ImageMap.getAlHistoryActivities().size();
			
		activityTable = new ArrayList<Activity>(maxActivity);
		participantTable = new ArrayList<Participants>(maxParticipant);
		transitionTable = new ArrayList<Transitions>(maxTransition);
		historyTable = new ArrayList<String>(maxHistory);
		panelTable = new JPanel[maxParticipant];
		labelTable = new JLabel[maxParticipant];
		labelTable2 = new JLabel[maxParticipant];

		panel1 = new JPanel();
		JLabel label1 = new JLabel("fdsfdsfsd");
		panel1.add(label1);
		panel1.setBackground(Color.pink);

		// Must run first; every later step reads activityTable, participantTable, transitionTable
		// or historyTable.
		copyAll(ImageMap); // kopiowanie elementow
				
		// A null layout makes the setLocation and setSize calls on the activity components and
		// panel1 take effect as given.
		setLayout(null);
		addMouseMotionListener(this);
		setBackground(bgColor);
		// Absolute positions are needed before addObject, which places each component at absPosX
		// and absPosY.
		absPosActiv(); // abs pozyjsa akt
		addObject(); // dodanie aktywnosci do panelu
		// Option 1 creates the participant panels and labels; zoom later calls showParticipant(0),
		// which only resizes them and depends on them already existing.
		showParticipant(1); // rysowanie i ustalenie wymiarow paneli
		// Endpoints are set to activity centres first, because findLine runs on each transition
		// right after and the painters read its A, B and C.
		findTransPosition(); // abs pozycja przejsc

		for (int z = 0; z < countTransition; z++) { // przeliczenie linii
													// polaczen
			transitionTable.get(z).findLine();
		}
		

		// zoom
		zoomTabDown = new int[2 + 4 * countActivity + 2 * countTransition][2 * zoomValue];
		// Rows follow the layout described at zoomTabDown: 2 + 4 per activity + 2 per transition;
		// for example 5 activities and 4 transitions give 30 rows. With zoomValue 8 there are 16
		// columns.
		zoomTabUp = new int[2 + 4 * countActivity + 2 * countTransition][2 * zoomValue];

		// Sets activity states and marks history transitions before the first paint reads them.
		paintHistory();// malowanie zadan i przejsc
		indexMaxWidth = findMaxWidth();// znalezienie zadania o najwiekszym x

		// Initial size, using the same formula zoom applies after each step.
		appletHeight = (participantHeight * countParticipant);
		appletWidth = (activityTable.get(indexMaxWidth).absPosX
				+ activityTable.get(indexMaxWidth).width * 2);

	}

	/**
	 * Copies into Graph's own lists, so zoom can rescale coordinates without changing the map's
	 * objects; the four copies are independent of each other.
	 */
	public void copyAll(DrawImageMap ImageMap) {
		// zdublowanie glownych elementow
		copyActivity(ImageMap.getAlActivities());
		copyPart(ImageMap.getAlParticipant());
		copyTrans(ImageMap.getAlTransition());
		copyHist(ImageMap.getAlHistoryActivities());
	}

	/**
	 * Each Activities entry becomes a new Activity with its ids, name and relative point aiPoints.
	 * The coordinates are cast to int, which truncates, so 12.9 becomes 12.
	 */
	public void copyActivity(ArrayList<Activities> List) {
		for (i = 0; i < List.size(); i++) {

			Activity act = new Activity();

			act.activityId = List.get(i).getActivityId();
			act.activityName = List.get(i).getActivityName();
			act.participantId = List.get(i).getParticipantId();
			act.aiPointsX = (int) List.get(i).getAiPoints().getX();
			act.aiPointsY = (int) List.get(i).getAiPoints().getY();
			// Every activity starts in state 0, other, until paintHistory
			// reassigns it. The states are 0 other, 1 done, 2 current and 3 next.
			act.state = 0;

			activityTable.add(act);

		}

		// Set after the loop so that countActivity always equals the number of entries added.
		countActivity = List.size();

	}

	/**
	 * Copies only the id and name of each participant; list order decides the band each
	 * participant gets, since absPosActiv offsets band i by participantHeight times i.
	 */
	public void copyPart(ArrayList<Participant> List) {
		for (i = 0; i < List.size(); i++) {

			Participants part = new Participants();

			part.participantId = List.get(i).getParticipantId();
			part.participantName = List.get(i).getParticipantName();

			participantTable.add(part);

		}

		countParticipant = List.size();
	}

	/**
	 * Copies source and target ids. When transition points exist, only the first one is kept, as a
	 * single bend, and transPoints is set to 1 to mark that transition as bent.
	 */
	public void copyTrans(ArrayList<Transition> List) {
		for (i = 0; i < List.size(); i++) {

			Transitions trans = new Transitions();

			trans.activityFromId = List.get(i).getActivityFromId();
			trans.activityToId = List.get(i).getActivityToId();
			// A null or empty point array leaves transPoints at the Transitions default, and every
			// painter then takes its straight-line branch for that transition.
			if (List.get(i).getTransitionPoints() != null
					&& List.get(i).getTransitionPoints().length != 0) {

				trans.transPoints = 1;
				Point2D[] points = List.get(i).getTransitionPoints();
				trans.transitionPoints[0][0] = (int) points[0].getX();
				trans.transitionPoints[0][1] = (int) points[0].getY();
			}

			transitionTable.add(trans);

		}

		countTransition = List.size();
	}

	/**
	 * Copies the history ids in order; duplicates are kept as they are.
	 */
	public void copyHist(ArrayList<String> List) {
		for (i = 0; i < List.size(); i++) {
			historyTable.add(List.get(i));
		}
		countHistory = List.size();
	}

	// obsluga myszy
	public void mouseDragged(MouseEvent me) {
	}

	/**
	 * For each transition whose checkLine reports a hit at the pointer, its small label is moved
	 * to 3 px up and left of the pointer, added to the panel and given a tooltip naming the source
	 * and target ids. The tooltip shows when the pointer rests over that 5 x 5 label.
	 */
	public void mouseMoved(MouseEvent me) {
		posX = me.getX();
		posY = me.getY();

		for (i = 0; i < countTransition; i++) {
			if (transitionTable.get(i).checkLine(posX, posY) == 1) {
				transitionTable.get(i).label1.setLocation(posX - 3, posY - 3);
				add(transitionTable.get(i).label1);
				transitionTable.get(i).label1.setToolTipText("Po\u0142\u0161czenie"+ "\n"+ "Od:" + "\t"
						+ transitionTable.get(i).activityFromId + "\n" + "Do:"
						+ "\t" + transitionTable.get(i).activityToId + "\n");
				transitionTable.get(i).label1.setSize(5, 5);
				transitionTable.get(i).label1.setVisible(true);
			}

		}
	}

	// pokaz wszystkie akt
	public void showAllTask() {
		// Draws straight onto a Graphics from getGraphics rather than inside a paint call, first
		// all transitions and then all activities in the neutral colour. It also sets showAll to
		// 1, so later repaints through paintChildren call it again.
		showAll =1;
		Graphics g = getGraphics();

		int position = 0;
		// rysowanie polaczen
		for (i = 0; i < countTransition; i++) {
			fromX = transitionTable.get(i).poczatekX;
			fromY = transitionTable.get(i).poczatekY;
			toX = transitionTable.get(i).koniecX;
			toY = transitionTable.get(i).koniecY;
			Graphics2D g2 = (Graphics2D) g;

			// Each transition takes the borderColorNext of its source activity at stroke 1.5, with
			// no arrow head.
			position = findPosActiv(transitionTable.get(i).activityFromId);

			g2.setColor(activityTable.get(position).borderColorNext);
			g2.setStroke(new BasicStroke((float) 1.5));
			
			// A bent transition is drawn as two segments through the stored bend; otherwise a
			// single segment joins the two activity centres.
			if (transitionTable.get(i).transPoints ==1){
				g2.draw(new Line2D.Double(fromX, fromY, transitionTable.get(i).transitionPoints[0][0], transitionTable.get(i).transitionPoints[0][1]));
				g2.draw(new Line2D.Double(transitionTable.get(i).transitionPoints[0][0], transitionTable.get(i).transitionPoints[0][1], toX, toY));
			}else{
				g2.draw(new Line2D.Double(fromX, fromY, toX, toY));
			}
		}

		// rysowanie akt
		for (int j = 0; j < countActivity; j++) {
			posX = activityTable.get(j).absPosX;
			posY = activityTable.get(j).absPosY;
			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke((float) 1));

			// bgColor
			activityTable.get(j).area.setBackground(activityTable.get(j).bgColorOther);
			// Both the inner area and the component itself are set to the neutral colour, so the
			// component matches the rounded box drawn behind it.
			activityTable.get(j).setBackground(activityTable.get(j).bgColorOther);

			
			// cien
			g.setColor(activityTable.get(j).shadowColor);
			g.fillRoundRect(posX + 3, posY + 3, activityTable.get(j).width + 4, activityTable.get(j).height + 4, 5, 5);
			
			// kolor tla
			g.setColor(activityTable.get(j).bgColorOther);
			g.fillRoundRect(posX - 2, posY - 2, activityTable.get(j).width + 4,activityTable.get(j).height + 4, 5, 5);

			// obramowanie akt
			g.setColor(activityTable.get(j).borderColor);
			g.drawRoundRect(posX - 2, posY - 2, activityTable.get(j).width + 4,activityTable.get(j).height + 4, 5, 5);
			
		}
		// The Graphics came from getGraphics, so it is disposed here.
		g.dispose();

	}

	/**
	 * Sleeps half a second on the calling thread; an interrupt ends the pause early and is
	 * otherwise ignored.
	 */
	public void zwolnij() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException exc) {
		}
	}

	/**
	 * Replays the history step by step: each entry's activity is recoloured and the components
	 * repainted, then the transition leaving it is drawn with its arrow. The calling thread sleeps
	 * 0.5 s after each recolour, 1 s after each step and 0.5 s at the end.
	 */
	public void showHistoryPath2() {
		int startIndex = 0;
		int endIndex = 0;
		int x =0;
		Color taskColor = bgColorOther;
		Graphics g = getGraphics();
try{
		int position = 0;
		int position2 = 0;
		int yLinePosition = 0;
		int xLinePosition = 0;

		// An interrupt during the one-second sleep jumps to the catch and returns, skipping the
		// final pause and leaving showAll unchanged.
		for (int k = 0; k < countHistory; k++) {
			msg = historyTable.get(k);
			startIndex = findPosActiv(msg);

			// Done activities (state 1) take the history colour; any other state, including the
			// current activity, takes the actual colour.
			if (activityTable.get(startIndex).state == 1) {
				taskColor = bgColorHistory;
			} else {
				taskColor = bgColorActual;
			}
			activityTable.get(startIndex).area.setBackground(taskColor);
			activityTable.get(startIndex).setBackground(taskColor);
			// Components are repainted before the pause, so the recolour shows before the
			// transition is drawn.
			paintComponents(g);
			zwolnij();

			// znajdowanie polaczen
			if (k != countHistory - 1) {
				// Transition index to draw; it starts as k and changes only if a matching outgoing
				// transition is found below.
				i = k;
				for (int z = 0; z < countTransition; z++) {
					if (msg.equals(transitionTable.get(z).activityFromId)) {
						endIndex = findPosActiv(transitionTable.get(z).activityToId);
						// Only a transition whose target is done or current counts as the path
						// taken from this entry.
						if (activityTable.get(endIndex).state == 1 || activityTable.get(endIndex).state == 2){
							// znajduje indeks dla kolejnego polaczenia
							String msg2 = activityTable.get(endIndex).activityId;
							// Finds the first transition entering the same target. Since
							// transition z itself enters that target, the search stops at or
							// before z, so the following test takes i = z. i thus ends on the last
							// matching outgoing transition, or stays k when there is none.
							for (x = 0; x < countTransition; x++) {
								if (msg2.equals(transitionTable.get(x).activityToId)) {
									endIndex = x;
									break;
								}

							}
							if (x > z) {
								i = endIndex;
								break;
							} else {
								i = z;
								continue;
							}

						}
							
					}
				}

				// znalezienie pozycji obiektow
				fromX = transitionTable.get(i).poczatekX;
				// Endpoints are the activity centres set by findTransPosition.
				fromY = transitionTable.get(i).poczatekY;
				toX = transitionTable.get(i).koniecX;
				toY = transitionTable.get(i).koniecY;
				Graphics2D g2 = (Graphics2D) g;

				// The stroke depends on the source's state: thin for states 0 and 3, thick for 2
				// in the current colour, and thick for 1 only when the target is done or current.
				position = findPosActiv(transitionTable.get(i).activityFromId);
				position2 = findPosActiv(transitionTable.get(i).activityToId);

				// SZUKANIE PRZECIECIA Z OBRAMOWANIEM
				// wybranie koloru
				switch (activityTable.get(position).state) {
				case 0:
					g2.setColor(transColor);
					g2.setStroke(new BasicStroke((float) 1.0));
					break;
				case 1:
					g2.setColor(transColor);
					if (activityTable.get(position2).state == 1 || activityTable.get(position2).state == 2) {
						g2.setStroke(new BasicStroke((float) 3.0));
					} else {
						g2.setStroke(new BasicStroke((float) 1.0));
					}
					break;
				case 2:
					g2.setColor(transColorActual);
					g2.setStroke(new BasicStroke((float) 3.0));
					break;
				case 3:
					g2.setColor(transColor);
					g2.setStroke(new BasicStroke((float) 1.0));
					break;
				default:
					break;
				}

				// dla prostej
				yLinePosition = activityTable.get(position2).absPosY;

				// zabezpieczenie prze dzialeniem przez zero

				if (transitionTable.get(i).A != 0) {
					// Provisional border point on the target's top edge, read from the line A x +
					// B y + C = 0. When A is 0 the division is skipped; the horizontal-line branch
					// below then usually replaces this value.
					xLinePosition = (-transitionTable.get(i).B * yLinePosition - transitionTable.get(i).C)
							/ transitionTable.get(i).A;
				} else {
					xLinePosition = (-transitionTable.get(i).B * yLinePosition - transitionTable.get(i).C);
				}

				
				// Straight transitions aim the arrow at the point where the line from the source
				// centre meets the target's box, rather than at the target's centre.
				if (transitionTable.get(i).transPoints == 0) { // prosta
					// A source above the target meets the top edge, and otherwise the bottom edge
					// 5 px below the box. If the crossing falls outside the box's x range, the
					// left edge is used instead, or the right edge when the source lies fully to
					// the right of the target.
					if (transitionTable.get(i).A != 0) {
						if (activityTable.get(position).absPosY < activityTable
								.get(position2).absPosY) {
							yLinePosition = activityTable.get(position2).absPosY;
							xLinePosition = (-transitionTable.get(i).B
									* yLinePosition - transitionTable.get(i).C)
									/ transitionTable.get(i).A;

							// zabezpieczenie
							if (xLinePosition >= activityTable.get(position2).absPosX
									+ activityTable.get(position2).width
									|| xLinePosition <= activityTable
											.get(position2).absPosX) {
								// Switches to the left edge x = absPosX and solves the line for y;
								// all of this is integer arithmetic, so results truncate toward
								// zero.
								xLinePosition = activityTable.get(position2).absPosX;
								yLinePosition = (-transitionTable.get(i).A
										* xLinePosition - transitionTable.get(i).C)
										/ transitionTable.get(i).B;
								// poprawka dla katkow
								if (activityTable.get(position).absPosX > activityTable
										.get(position2).absPosX
										+ activityTable.get(position2).width) {

									// Moves to the right edge, width px further, and solves for y
									// again.
									xLinePosition = xLinePosition
											+ activityTable.get(position2).width;
									yLinePosition = (-transitionTable.get(i).A
											* xLinePosition - transitionTable
											.get(i).C) / transitionTable.get(i).B;
								}

							}
						} else {
							// The source is level with or below the target, so the bottom edge,
							// height + 5 px below absPosY, is tried first.
							yLinePosition = activityTable.get(position2).absPosY
									+ activityTable.get(position2).height + 5;
							xLinePosition = (-transitionTable.get(i).B
									* yLinePosition - transitionTable.get(i).C)
									/ transitionTable.get(i).A;

							// zabezpieczenie
							if (xLinePosition >= activityTable.get(position2).absPosX
									+ activityTable.get(position2).width
									|| xLinePosition <= activityTable
											.get(position2).absPosX) {
								xLinePosition = activityTable.get(position2).absPosX;
								yLinePosition = (-transitionTable.get(i).A
										* xLinePosition - transitionTable.get(i).C)
										/ transitionTable.get(i).B;

								// poprawka dla katkow
								if (activityTable.get(position).absPosX > activityTable
										.get(position2).absPosX
										+ activityTable.get(position2).width) {

									xLinePosition = xLinePosition
											+ activityTable.get(position2).width;
									yLinePosition = (-transitionTable.get(i).A
											* xLinePosition - transitionTable
											.get(i).C) / transitionTable.get(i).B;
								}
							}
						}
					} else {
						// dzielenie przez 0
						if (activityTable.get(position2).absPosX < activityTable
								.get(position).absPosX) {
							// A is 0, so the line is horizontal at y = -C / B: it meets the right
							// edge when the target lies to the left of the source, and the left
							// edge when it lies to the right.
							xLinePosition = activityTable.get(position2).absPosX
									+ activityTable.get(position2).width;
							yLinePosition = (-transitionTable.get(i).C / transitionTable
									.get(i).B);
						}
						if (activityTable.get(position2).absPosX > activityTable
								.get(position).absPosX
								+ activityTable.get(position2).width) {
							xLinePosition = activityTable.get(position2).absPosX;
							yLinePosition = (-transitionTable.get(i).C / transitionTable
									.get(i).B);
						}
					}

					// Only the segment from the source centre to the border point is drawn, so the
					// line stops at the target's box.
					g2.draw(new Line2D.Double(fromX, fromY, xLinePosition,
							yLinePosition));
					
					// The start activity is recoloured and repainted again before the arrow head,
					// so the head is drawn after the components.
					activityTable.get(startIndex).area.setBackground(taskColor);
					activityTable.get(startIndex).setBackground(taskColor);
					paintComponents(g);

					paintArrow(g2, fromX, fromY, xLinePosition, yLinePosition);

				} else { // krzywa

					// krzywe

					int A = -1 * (toY - transitionTable.get(i).transitionPoints[0][1]);
					int B = (toX - transitionTable.get(i).transitionPoints[0][0]);
					int C = (toY - transitionTable.get(i).transitionPoints[0][1])
							* transitionTable.get(i).transitionPoints[0][0]
							- (toX - transitionTable.get(i).transitionPoints[0][0])
							* transitionTable.get(i).transitionPoints[0][1];

					// A, B and C describe the line through the bend and the target centre. For
					// example, a bend at (100, 40) and a centre at (200, 140) give A -100, B 100
					// and C 6000. With the target box at x 170 to 230 and top 120, the bend is
					// above it, so y = 120 and x = (-100·120 − 6000) / −100 = 180, which lies
					// inside the box and is kept.
					if (A != 0) {
						if ((transitionTable.get(i).transitionPoints[0][1]) < activityTable
								.get(position2).absPosY) {
							yLinePosition = activityTable.get(position2).absPosY;
							xLinePosition = (-B * yLinePosition - C) / A;

							if (xLinePosition >= activityTable.get(position2).absPosX
									+ activityTable.get(position2).width
									|| xLinePosition <= activityTable
											.get(position2).absPosX) {
								xLinePosition = activityTable.get(position2).absPosX;
								yLinePosition = (-A * xLinePosition - C) / B;
								// poprawka dla katkow
								if ((transitionTable.get(i).transitionPoints[0][0]) > (activityTable
										.get(position2).absPosX + activityTable
										.get(position2).width)) {
									xLinePosition = xLinePosition
											+ activityTable.get(position2).width;
									yLinePosition = (-A * xLinePosition - C) / B;
								}
							}
						} else {
							yLinePosition = activityTable.get(position2).absPosY
									+ activityTable.get(position2).height + 5;
							xLinePosition = (-B * yLinePosition - C) / A;
							if (xLinePosition >= activityTable.get(position2).absPosX
									+ activityTable.get(position2).width
									|| xLinePosition <= activityTable
											.get(position2).absPosX) {
								xLinePosition = activityTable.get(position2).absPosX;
								yLinePosition = (-A * xLinePosition - C) / B;
								// poprawka dla katkow
								if ((transitionTable.get(i).transitionPoints[0][0]) > (activityTable
										.get(position2).absPosX + activityTable
										.get(position2).width)) {
									xLinePosition = xLinePosition
											+ activityTable.get(position2).width;
									yLinePosition = (-A * xLinePosition - C) / B;
								}
							}
						}
					} else {
						// dzielenie przez zero
						if (((transitionTable.get(i).transitionPoints[0][0]) < activityTable
								.get(position2).absPosX)) {
							xLinePosition = activityTable.get(position2).absPosX;
							yLinePosition = (-C / B);
						}
						if (((transitionTable.get(i).transitionPoints[0][0]) > (activityTable
								.get(position2).absPosX + activityTable.get(
								position2).width))) {
							xLinePosition = (activityTable.get(position2).absPosX + activityTable
									.get(position2).width);
							yLinePosition = (-C / B);
						}
					}

					// curve 0 draws a quadratic curve with the bend as its control point; other
					// values draw two straight segments through the bend. In both cases the arrow
					// head runs from the bend to the border point.
					if (curve == 0) {
						QuadCurve2D q = new QuadCurve2D.Double(fromX, fromY,
								transitionTable.get(i).transitionPoints[0][0],
								transitionTable.get(i).transitionPoints[0][1],
								toX, toY);
						g2.draw(q);
						// Marks the control point with a 10 x 10 green square.
						g.setColor(Color.green);
						g.fillRect(transitionTable.get(i).transitionPoints[0][0],
								transitionTable.get(i).transitionPoints[0][1], 10,
								10);
						paintArrow(
								g2,
								transitionTable.get(i).transitionPoints[0][0],
								transitionTable.get(i).transitionPoints[0][1],
								xLinePosition, yLinePosition);
					} else {
						// First the segment from the source centre to the bend, then the one from
						// the bend to the target centre.
						g2.draw(new Line2D.Double(fromX, fromY,
								transitionTable.get(i).transitionPoints[0][0],
								transitionTable.get(i).transitionPoints[0][1]));
						g2.draw(new Line2D.Double(
								transitionTable.get(i).transitionPoints[0][0],
								transitionTable.get(i).transitionPoints[0][1],
								toX, toY));
						
						activityTable.get(startIndex).area.setBackground(taskColor);
						activityTable.get(startIndex).setBackground(taskColor);
						paintComponents(g);
						
						paintArrow(
								g2,
								transitionTable.get(i).transitionPoints[0][0],
								transitionTable.get(i).transitionPoints[0][1],
								xLinePosition, yLinePosition);

					}

				}
			}
			
			// Pause between history steps; after the last entry only the colour is changed before
			// this pause.
			Thread.sleep(1000);
		}

}catch (InterruptedException exc) {
	// The interrupt ends the replay at once.
	return;
}
		zwolnij();
		// Resets the paint mode to normal history colours for later repaints.
		showAll =0;
	}

	// zoom
	public void zoom(int zoom) {

		// Below 45 px a zoom-out changes nothing, so bands, activities and bends stay matched.
		if (zoom == 1 && participantHeight < 45) {
			return;
		}

		// zoom out

		if (participantHeight >= 45) {
			// An argument of 1 zooms out by scaleMinus; any other value zooms in by scalePlus.
			// Each call moves one step and rescales the band, the column, the activities and the
			// transition bends.
			if (zoom == 1) {
				// The font shrinks by one point per step out and grows by one per step in, and is
				// rebuilt at once because every resized text area takes f.
				fontSize--;
				f = new Font("Arial", Font.BOLD, fontSize);
				// zoom panela1
				double size = scaleMinus * participantHeight;
				// A fractional product is truncated; whether it had a fraction is recorded, so a
				// later step the other way can add the lost 1 back. The band height goes 150, 120,
				// 96, 76, 60, 48, 38, and at 38 the guard above stops further zoom-out.
				int check = (int) size;
				// At or below zoomValue 8 the flag is written into zoomTabDown; above it, the flag
				// written by the matching zoom-in into zoomTabUp at the level below is read
				// instead, and decides whether to add 1.
				if (zoomValue <= 8) {
					if (size == check) {
						zoomTabDown[0][zoomValue] = 0;
					} else {
						zoomTabDown[0][zoomValue] = 1;
					}
					participantHeight = (int) size;
				} else {
					// Adds back the unit that the zoom-in truncation dropped at the previous
					// level.
					if (zoomTabUp[0][zoomValue - 1] == 1) {
						participantHeight = (int) size + 1;
					} else {
						participantHeight = (int) size;
					}
				}

				// zoom panela2
				size = scaleMinus * participantWidth;
				// The column width goes through the same truncation and flag handling as the band
				// height, using row 1.
				check = (int) size;
				if (zoomValue <= 8) {
					if (size == check) {
						zoomTabDown[1][zoomValue] = 0;
					} else {
						zoomTabDown[1][zoomValue] = 1;
					}
					participantWidth = (int) size;
				} else {
					if (zoomTabUp[1][zoomValue - 1] == 1) {
						participantWidth = (int) size + 1;
					} else {
						participantWidth = (int) size;
					}
				}

				// zoom
				if (zoomValue < 5)
					arrowSize = 0;
				else {
					// With zoomValue at 5 or more each step out narrows the arrow head by 10, and
					// below 5 the head gets width 0.
					arrowSize = arrowSize - 10;
				}
			}
		}

		// zoom in

		if (zoom != 1) {
			// Zoom-in mirrors zoom-out, writing flags into zoomTabUp at or above zoomValue 8 and
			// reading zoomTabDown at the next level below 8.
			fontSize++;
			f = new Font("Arial", Font.BOLD, fontSize);
			// zoom panela1
			double size = scalePlus * participantHeight;
			int check = (int) size;
			// For example, at zoomValue 8 a band of 38 becomes 47.5, is stored as 47 and records a
			// 1 in zoomTabUp row 0.
			if (zoomValue >= 8) {
				if (size == check) {
					zoomTabUp[0][zoomValue] = 0;
				} else {
					zoomTabUp[0][zoomValue] = 1;
				}
				participantHeight = (int) size;
			} else {
				if (zoomTabDown[0][zoomValue + 1] == 1) {
					participantHeight = (int) size + 1;
				} else {
					participantHeight = (int) size;
				}
			}

			// zoom panela2
			size = scalePlus * participantWidth;
			check = (int) size;
			if (zoomValue >= 8) {
				if (size == check) {
					zoomTabUp[1][zoomValue] = 0;
				} else {
					zoomTabUp[1][zoomValue] = 1;
				}
				participantWidth = (int) size;
			} else {
				if (zoomTabDown[1][zoomValue + 1] == 1) {
					participantWidth = (int) size + 1;
				} else {
					participantWidth = (int) size;
				}
			}
			// zoom
			if (zoomValue < 4)
				arrowSize = 0;
			else {
				// At zoomValue 5 the head is set to 60 instead of being raised by 10.
				if (zoomValue == 5) {
					arrowSize = 60;
				} else {
					arrowSize = arrowSize + 10;
				}
			}
		}

		// warunki do skalowania aktywnosci
		
		
		if (participantHeight >= 38) {
			// Activities are rescaled only while the band, already scaled above, is at least 38 px
			// high.
			for (int k = 0; k < countActivity; k++) {

				// On zoom-out an activity shrinks only while it is at least 20 x 10 and its x lies
				// at least 15 px right of the participant column; zoom-in below has no such limit.
				if (activityTable.get(k).width >= 20
						&& activityTable.get(k).height >= 10

						&& (activityTable.get(k).aiPointsX) >= participantWidth + 15
						&& zoom == 1) {

					// zoom akt po x
					double size = scaleMinus * activityTable.get(k).aiPointsX;
					// The x, y, width and height values use the row blocks 2 + k, 2 + n + k, 2 +
					// 2n + k and 2 + 3n + k, where n is countActivity, so each activity's four
					// values keep separate flags.
					int check = (int) size;
					if (zoomValue <= 8) {
						if (size == check) {
							zoomTabDown[2 + k][zoomValue] = 0;
						} else {
							zoomTabDown[2 + k][zoomValue] = 1;
						}
						activityTable.get(k).aiPointsX = (int) size;
					} else {
						if (zoomTabUp[2 + k][zoomValue - 1] == 1) {
							activityTable.get(k).aiPointsX = (int) size + 1;
						} else {
							activityTable.get(k).aiPointsX = (int) size;
						}
					}

					// zoom akt po y
					size = scaleMinus * activityTable.get(k).aiPointsY;
					check = (int) size;
					if (zoomValue <= 8) {
						if (size == check) {
							zoomTabDown[2 + countActivity + k][zoomValue] = 0;
						} else {
							zoomTabDown[2 + countActivity + k][zoomValue] = 1;
						}
						activityTable.get(k).aiPointsY = (int) size;
					} else {
						if (zoomTabUp[2 + countActivity + k][zoomValue - 1] == 1) {
							activityTable.get(k).aiPointsY = (int) size + 1;
						} else {
							activityTable.get(k).aiPointsY = (int) size;
						}
					}

					// Recomputes every activity's absolute position from the new relative point
					// and the band height, which has already changed in this call.
					absPosActiv();
					
					// zoom akt width
					size = scaleMinus * activityTable.get(k).width;
					check = (int) size;
					if (zoomValue <= 8) {
						if (size == check) {
							zoomTabDown[2 + 2 * countActivity + k][zoomValue] = 0;
						} else {
							zoomTabDown[2 + 2 * countActivity + k][zoomValue] = 1;
						}
						activityTable.get(k).width = (int) size;
					} else {
						if (zoomTabUp[2 + 2 * countActivity + k][zoomValue - 1] == 1) {
							activityTable.get(k).width = (int) size + 1;
						} else {
							activityTable.get(k).width = (int) size;
						}
					}

					// zoom akt height
					size = scaleMinus * activityTable.get(k).height;
					check = (int) size;
					if (zoomValue <= 8) {
						if (size == check) {
							zoomTabDown[2 + 3 * countActivity + k][zoomValue] = 0;
						} else {
							zoomTabDown[2 + 3 * countActivity + k][zoomValue] = 1;
						}
						activityTable.get(k).height = (int) size;
					} else {
						if (zoomTabUp[2 + 3 * countActivity + k][zoomValue - 1] == 1) {
							activityTable.get(k).height = (int) size + 1;
						} else {
							activityTable.get(k).height = (int) size;
						}
					}

					// The component's bounds are set from the new width and height and the new
					// absolute position, so drawn boxes and components stay in line.
					activityTable.get(k).setSize(activityTable.get(k).width,activityTable.get(k).height);
					activityTable.get(k).setLocation(activityTable.get(k).absPosX,activityTable.get(k).absPosY);

					activityTable.get(k).area.setFont(f);
					// The inner text area is kept 10 px smaller than the component in each
					// direction, at the area location stored on the activity.
					activityTable.get(k).area.setSize(activityTable.get(k).width - 10,
							activityTable.get(k).height - 10);
					activityTable.get(k).area.setLocation(activityTable.get(k).areaLocationX,activityTable.get(k).areaLocationY);

				}

				// Zoom-in path for the same four values, reading zoomTabDown to restore units the
				// matching zoom-out dropped.
				if (zoom != 1) {

					double size = scalePlus * activityTable.get(k).aiPointsX;

					int check = (int) size;
					if (zoomValue >= 8) {
						if (size == check) {
							zoomTabUp[2 + k][zoomValue] = 0;
						} else {
							zoomTabUp[2 + k][zoomValue] = 1;
						}
						activityTable.get(k).aiPointsX = (int) size;
					} else {
						if (zoomTabDown[2 + k][zoomValue + 1] == 1) {
							activityTable.get(k).aiPointsX = (int) size + 1;
						} else {
							activityTable.get(k).aiPointsX = (int) size;
						}
					}

					// zoom akt po y
					size = scalePlus * activityTable.get(k).aiPointsY;
					check = (int) size;
					if (zoomValue >= 8) {
						if (size == check) {
							zoomTabUp[2 + countActivity + k][zoomValue] = 0;
						} else {
							zoomTabUp[2 + countActivity + k][zoomValue] = 1;
						}
						activityTable.get(k).aiPointsY = (int) size;
					} else {
						if (zoomTabDown[2 + countActivity + k][zoomValue + 1] == 1) {
							activityTable.get(k).aiPointsY = (int) size + 1;
						} else {
							activityTable.get(k).aiPointsY = (int) size;
						}
					}

					// Positions are recomputed before width and height change, as on the zoom-out
					// path.
					absPosActiv();

					// zoom akt width
					size = scalePlus * activityTable.get(k).width;
					check = (int) size;
					if (zoomValue >= 8) {
						if (size == check) {
							zoomTabUp[2 + 2 * countActivity + k][zoomValue] = 0;
						} else {
							zoomTabUp[2 + 2 * countActivity + k][zoomValue] = 1;
						}
						activityTable.get(k).width = (int) size;
					} else {
						if (zoomTabDown[2 + 2 * countActivity + k][zoomValue + 1] == 1) {
							activityTable.get(k).width = (int) size + 1;
						} else {
							activityTable.get(k).width = (int) size;
						}
					}

					// zoom akt height
					size = scalePlus * activityTable.get(k).height;

					check = (int) size;
					if (zoomValue >= 8) {
						if (size == check) {
							zoomTabUp[2 + 3 * countActivity + k][zoomValue] = 0;
						} else {
							zoomTabUp[2 + 3 * countActivity + k][zoomValue] = 1;
						}
						activityTable.get(k).height = (int) size;
					} else {
						if (zoomTabDown[2 + 3 * countActivity + k][zoomValue + 1] == 1) {
							activityTable.get(k).height = (int) size + 1;
						} else {
							activityTable.get(k).height = (int) size;
						}
					}

					activityTable.get(k).setSize(activityTable.get(k).width,activityTable.get(k).height);
					activityTable.get(k).setLocation(activityTable.get(k).absPosX,activityTable.get(k).absPosY);

					activityTable.get(k).area.setFont(f);
					activityTable.get(k).area.setSize(activityTable.get(k).width - 10,
							activityTable.get(k).height - 10);
					activityTable.get(k).area.setLocation(activityTable.get(k).areaLocationX,activityTable.get(k).areaLocationY);

				}
			}
		}

		// linie połaczen

		findTransPosition();
		// przeliczenie linii polaczen
		for (int z = 0; z < countTransition; z++) {
			// The findTransPosition call above has already moved every endpoint to the new
			// activity centres; this loop rescales each transition's bend point, using rows 2 + 4n
			// + z for x and 2 + 4n + countTransition + z for y.
			if (zoom == 1) {
				// The bend point is scaled even for transitions with transPoints 0; the painters
				// ignore it for those transitions.
				double size = scaleMinus * transitionTable.get(z).transitionPoints[0][0];
				int check = (int) size;
				if (zoomValue <= 8) {
					if (size == check) {
						zoomTabDown[2 + 4 * countActivity + z][zoomValue] = 0;
					} else {
						zoomTabDown[2 + 4 * countActivity + z][zoomValue] = 1;
					}
					transitionTable.get(z).transitionPoints[0][0] = (int) size;
				} else {
					if (zoomTabUp[2 + 4 * countActivity + z][zoomValue - 1] == 1) {
						transitionTable.get(z).transitionPoints[0][0] = (int) size + 1;
					} else {
						transitionTable.get(z).transitionPoints[0][0] = (int) size;
					}
				}

				size = scaleMinus * transitionTable.get(z).transitionPoints[0][1];
				check = (int) size;
				if (zoomValue <= 8) {
					if (size == check) {
						zoomTabDown[2 + 4 * countActivity + countTransition + z][zoomValue] = 0;
					} else {
						zoomTabDown[2 + 4 * countActivity + countTransition + z][zoomValue] = 1;
					}
					transitionTable.get(z).transitionPoints[0][1] = (int) size;
				} else {
					if (zoomTabUp[2 + 4 * countActivity + countTransition + z][zoomValue - 1] == 1) {
						transitionTable.get(z).transitionPoints[0][1] = (int) size + 1;
					} else {
						transitionTable.get(z).transitionPoints[0][1] = (int) size;
					}
				}

			}

			if (zoom != 1) {

				double size = scalePlus * transitionTable.get(z).transitionPoints[0][0];

				int check = (int) size;
				if (zoomValue >= 8) {
					if (size == check) {
						zoomTabUp[2 + 4 * countActivity + z][zoomValue] = 0;
					} else {
						zoomTabUp[2 + 4 * countActivity + z][zoomValue] = 1;
					}
					transitionTable.get(z).transitionPoints[0][0] = (int) size;
				} else {
					if (zoomTabDown[2 + 4 * countActivity + z][zoomValue + 1] == 1) {
						transitionTable.get(z).transitionPoints[0][0] = (int) size + 1;
					} else {
						transitionTable.get(z).transitionPoints[0][0] = (int) size;
					}
				}

				size = scalePlus * transitionTable.get(z).transitionPoints[0][1];

				check = (int) size;
				if (zoomValue >= 8) {
					if (size == check) {
						zoomTabUp[2 + 4 * countActivity + countTransition + z][zoomValue] = 0;
					} else {
						zoomTabUp[2 + 4 * countActivity + countTransition + z][zoomValue] = 1;
					}
					transitionTable.get(z).transitionPoints[0][1] = (int) size;
				} else {
					if (zoomTabDown[2 + 4 * countActivity + countTransition + z][zoomValue + 1] == 1) {
						transitionTable.get(z).transitionPoints[0][1] = (int) size + 1;
					} else {
						transitionTable.get(z).transitionPoints[0][1] = (int) size;
					}
				}
			}

			// findLine is rerun after the endpoints and bend change, as in the constructor, before
			// any painter reads A, B and C.
			transitionTable.get(z).findLine();
		}

		// Option 0 only resizes and relocates the existing participant panels and labels and
		// applies the new font.
		showParticipant(0);

		appletHeight = (participantHeight * countParticipant);
		appletWidth = (activityTable.get(indexMaxWidth).absPosX + activityTable
				.get(indexMaxWidth).width * 2);

		// The panel's own size follows the scaled content, so an enclosing scroll pane can adjust
		// to it.
		this.setSize(appletWidth, appletHeight);

	}

	// abs pozycja akty
	public void absPosActiv() {
		// Band i starts at y = participantHeight × i, so with height 150 an activity of the third
		// participant at relative (80, 30) is placed at (80, 330). Activities whose participant id
		// matches no participant keep their previous absolute position.
		System.out.println("part "+countParticipant);
		for (i = 0; i < countParticipant; i++) {
			msg = participantTable.get(i).participantId;
			absActiv(msg, 0, participantHeight * i);
		}
	}

	// dodanie akt do okna
	public void addObject() {
		// Places and sizes every activity component from its absolute position and adds it to this
		// panel; absPosActiv must already have run.
		for (int k = 0; k < countActivity; k++) {
			activityTable.get(k).setLocation(activityTable.get(k).absPosX,activityTable.get(k).absPosY);
			activityTable.get(k).setSize(activityTable.get(k).width,activityTable.get(k).height);
			add(activityTable.get(k));
		}
		// Reads activityTable.get(0), so construction needs at least one activity; an empty list
		// throws IndexOutOfBoundsException here.
		System.out.println("c "+activityTable.get(0).absPosX);
	}

	// dodanie abs pozycji
	public void absActiv(String participantId, int absX, int absY) {
		// dla aktywnosci
		for (int j = 0; j < countActivity; j++) {
			// absX is 0 for every call from absPosActiv, so only the vertical band offset is
			// added.
			if (participantId.equals(activityTable.get(j).participantId)) {
				activityTable.get(j).absPosX = activityTable.get(j).aiPointsX
						+ absX;
				activityTable.get(j).absPosY = activityTable.get(j).aiPointsY
						+ absY;
			}
		}
	}

	// szukanie pozycji akt
	public int findPosActiv(String activityId) {
		// Linear search returning the first activity whose id equals activityId, or -1 when none
		// does. Most callers index activityTable with the result directly, so the ids they pass
		// must name existing activities.
		for (int j = 0; j < countActivity; j++) {
			if (activityId.equals(activityTable.get(j).activityId)) {
				return j;
			}
		}
		return -1;
	}

	// szukanie najwieksza wspol x
	public int findMaxWidth() {
		// max starts at 0 and the comparison is strict, so ties keep the earlier activity, and
		// index 0 is returned when no absPosX exceeds 0.
		int max = 0;
		int index = 0;
		for (int j = 0; j < countActivity; j++) {
			if (activityTable.get(j).absPosX > max) {
				max = activityTable.get(j).absPosX;
				index = j;
			}
		}
		return index;
	}

	// szukanie pozycji przejsc
	public void findTransPosition() {
		// Sets each transition's start and end to the centres of its source and target activities;
		// an id with no matching activity leaves that end unchanged.
		int position = -1; // pozycja akt

		// dla rysowania przejsc
		for (i = 0; i < countTransition; i++) {
			position = findPosActiv(transitionTable.get(i).activityFromId);
			if (position != -1) {
				// The centre is the absolute position plus half the size in integer division; for
				// example (80, 330) with size 100 x 40 gives (130, 350).
				transitionTable.get(i).poczatekX = activityTable
						.get(position).absPosX
						+ activityTable.get(position).width / 2;
				transitionTable.get(i).poczatekY = activityTable
						.get(position).absPosY
						+ activityTable.get(position).height / 2;
			}

			position = findPosActiv(transitionTable.get(i).activityToId);
			if (position != -1) {
				transitionTable.get(i).koniecX = activityTable
						.get(position).absPosX
						+ activityTable.get(position).width / 2;
				transitionTable.get(i).koniecY = activityTable
						.get(position).absPosY
						+ activityTable.get(position).height / 2;
			}
		}

	}

	// panel
	void showParticipant(int option) {

		// Option 1 builds panel1 and all participant panels and labels and adds them; any other
		// value reuses the existing ones and only updates size, position and font.
		if (option == 1) {
			panel1.setLayout(null);
			panel1.setVisible(true);
			panel1.setBackground(bgColor2);
			add(panel1);
		}

		// The column spans all bands and starts below menuHeight.
		panel1.setSize(participantWidth, participantHeight * countParticipant);
		panel1.setLocation(0, menuHeight);

		String[] tab = new String[2];

		for (i = 0; i < countParticipant; i++) {

			if (option == 1) {

				// Each participant panel overrides createToolTip to return a JMultiLineToolTip,
				// which shows the participant's full name.
				panelTable[i] = new JPanel() {
					private static final long serialVersionUID = 1L;

					public JToolTip createToolTip() {
				        return new JMultiLineToolTip();
				    }
				}; 

				labelTable[i] = new JLabel("", JLabel.CENTER);
				labelTable2[i] = new JLabel("", JLabel.CENTER);

				// While building, f is replaced with the panel's current font, so the labels start
				// in that font instead of the Arial set up in the field.
				f = this.getFont();

				panelTable[i].setLayout(null);
				panelTable[i].setBackground(bgColor2);
				panelTable[i].setVisible(true);

				labelTable[i].setLayout(null);

				Border raisedetched = BorderFactory.createLineBorder(Color.black, 1);
				panelTable[i].setBorder(raisedetched);

				panelTable[i].setToolTipText(participantTable.get(i).participantName);
				
				labelTable[i].setBackground(Color.white);
				labelTable[i].setVisible(true);

				labelTable2[i].setLayout(null);
				labelTable2[i].setBackground(Color.white);
				labelTable2[i].setVisible(true);

					
				// Splits the name at 11 characters into tab[0] and tab[1]; the slots are cleared
				// afterwards because cutWord leaves tab[1] unchanged for short names.
				cutWord(tab, participantTable.get(i).participantName, 11);
				labelTable[i].setText(tab[0]);
				labelTable2[i].setText(tab[1]);
				tab[0]="";
				tab[1]="";
				
				this.setFont(f);

				panelTable[i].add(labelTable[i]);
				panelTable[i].add(labelTable2[i]);
				panel1.add(panelTable[i]);
			}

			// Runs on every call, so after a zoom the labels get the new font before it is
			// rotated.
			labelTable[i].setFont(f);
			labelTable2[i].setFont(f);

			// rotacja tekstu
			AffineTransform at = labelTable[i].getFont().getTransform();
			// A 270 degree rotation applied through the font transform makes the label text run
			// vertically up the narrow column.
			at.rotate(Math.toRadians(270));
			Font font = labelTable[i].getFont().deriveFont(at);
			labelTable[i].setFont(font);
			labelTable2[i].setFont(font);

			// Each participant panel lines up with its band, participantHeight × i from panel1's
			// top, so bands and labels stay matched after zoom.
			panelTable[i].setLocation(0, participantHeight * i);
			panelTable[i].setSize(participantWidth, participantHeight);

			labelTable[i].setLocation(participantTable.get(i).label1LocationX,
					participantTable.get(i).label1LocationY);
			labelTable[i].setSize(participantTable.get(i).label1SizeX,
					participantTable.get(i).label1SizeY);
			labelTable2[i].setLocation(participantTable.get(i).label2LocationX,
					participantTable.get(i).label2LocationY);
			labelTable2[i].setSize(participantTable.get(i).label2SizeX,
					participantTable.get(i).label2SizeY);
			
		}

	}

	// podzial tekstu
	public void cutWord(String tab[], String str, int endIndex) {

		// jak tekst dluzszy niz limit, reszta trafia do drugiej linii
		if (str.length() > endIndex) {
			// Names longer than the limit go over two lines: the first keeps endIndex characters
			// and the second up to endIndex + 5 of the rest. For example, a 30-character name at
			// limit 11 gives 11 and 16 characters, and the last 3 are dropped. Shorter names set
			// only tab[0].
			tab[0] = cutString(str, endIndex);

			tab[1] = cutString(str.substring(endIndex,str.length()), endIndex + 5);
		} else {
			tab[0] = cutString(str, endIndex);
		}
	}

	/**
	 * Returns the first endIndex characters, or the whole string when it is shorter; the shorter
	 * case's substring returns the same text.
	 */
	public String cutString(String str, int endIndex) {

		// jak tekst dluzszy niz limit, obciecie
		if (str.length() >= endIndex) {
			str = str.substring(0, endIndex);
		} else {
			str = str.substring(0, str.length());
		}
		return str;
	}

	// malowanie zadan
	public void paintActiv(Graphics g) {
		// rysowanie zadan

		Color taskColor = bgColor;
		// Draws each activity's shadow, fill and border behind its component; the fill colour
		// comes from the activity's state and is also applied to the component and its text area.
		for (int j = 0; j < countActivity; j++) {

			posX = activityTable.get(j).absPosX;
			posY = activityTable.get(j).absPosY;
			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke((float) 1));

					
			// States 0 to 3 map to the activity's own other, history, actual and next colours; any
			// other value keeps the colour from the previous activity, or bgColor for the first.
			switch (activityTable.get(j).state) {
			case 0:
				taskColor = activityTable.get(j).bgColorOther;
				break;
			case 1:
				taskColor = activityTable.get(j).bgColorHistory;
				break;
			case 2:
				taskColor = activityTable.get(j).bgColorActual;
				break;
			case 3:
				taskColor = activityTable.get(j).bgColorNext;
				break;
			default:
				break;
			}

			
			// bgColor
			activityTable.get(j).area.setBackground(taskColor);
			activityTable.get(j).setBackground(taskColor);

			// cien
			g.setColor(activityTable.get(j).shadowColor);
			// The shadow is offset 3 px down and right, and the fill and border sit 2 px outside
			// the component on each side, with 5 px corner arcs.
			g.fillRoundRect(posX + 3, posY + 3, activityTable.get(j).width + 4,activityTable.get(j).height + 4, 5, 5);

			// kolor tla
			g.setColor(taskColor);
			g.fillRoundRect(posX - 2, posY - 2, activityTable.get(j).width + 4,
					activityTable.get(j).height + 4, 5, 5);

			// obramowanie akt
			g.setColor(activityTable.get(j).borderColor);
			g.drawRoundRect(posX - 2, posY - 2, activityTable.get(j).width + 4,
					activityTable.get(j).height + 4, 5, 5);
			g.setColor(Color.black);

		}
	}

	// obramowanie kolumn. uczestników
	public void paintPart(Graphics g) {
		// Draws one horizontal divider at the bottom of each band across the full panel width; for
		// example with height 150 and menuHeight 0 the first is at y 150. The stroke is 3 px at
		// zoomValue 6 and above, otherwise 1 px.
		Dimension d = getSize();
		for (i = 0; i < countParticipant; i++) {

			posX = 5;
			posY = participantHeight + (participantHeight * i) + menuHeight;
			Graphics2D g2 = (Graphics2D) g;

			if (zoomValue < 6) {
				g2.setStroke(new BasicStroke((float) 1));
			} else {
				g2.setStroke(new BasicStroke((float) 3));
			}

			g2.drawLine(posX, posY, posX + d.width, posY);
		}
	}

	// malowanie polaczen
	public void paintTrans(Graphics g) {

		// Normal-mode transition painter: colour and width come from the transition's history
		// state or its source activity's state, and the arrow head ends on the target's box
		// border, found by the same edge tests as in the history replay.
		int position = 0;
		int position2 = 0;
		int yLinePosition = 0;
		int xLinePosition = 0;

		for (i = 0; i < countTransition; i++) {
			fromX = transitionTable.get(i).poczatekX;
			fromY = transitionTable.get(i).poczatekY;
			toX = transitionTable.get(i).koniecX;
			toY = transitionTable.get(i).koniecY;
			Graphics2D g2 = (Graphics2D) g;

			position = findPosActiv(transitionTable.get(i).activityFromId);
			position2 = findPosActiv(transitionTable.get(i).activityToId);

			// SZUKANIE PRZECIECIA Z OBRAMOWANIEM
			// wybranie koloru

			if (transitionTable.get(i).state == 1) {
				// A transition on the history path, marked state 1 by paintHistory, is drawn thick
				// in the ordinary colour whatever its source's state.
				g2.setColor(transColor);
				g2.setStroke(new BasicStroke((float) 3));
			} else {
				// Off the path, only transitions leaving the current activity are thick, in the
				// actual colour; all others are 1 px in the ordinary colour.
				switch (activityTable.get(position).state) {
				case 0:
					g2.setColor(transColor);
					g2.setStroke(new BasicStroke((float) 1.0));
					break;
				case 1:
					g2.setColor(transColor);
					if (activityTable.get(position2).state == 1 || activityTable.get(position2).state == 2) {
						g2.setStroke(new BasicStroke((float) 1));
					} else {
						g2.setStroke(new BasicStroke((float) 1));
					}
					break;
				case 2:
					g2.setColor(transColorActual);
					g2.setStroke(new BasicStroke((float) 3.0));
					break;
				case 3:
					g2.setColor(transColor);
					g2.setStroke(new BasicStroke((float) 1.0));
					break;
				default:
					break;
				}
			}
			
			// dla prostej
			yLinePosition = activityTable.get(position2).absPosY;

			// zabezpieczenie prze dzialeniem przez zero
			if (transitionTable.get(i).A != 0) {
				// Provisional point on the target's top edge; the branches below replace it for
				// most geometries.
				xLinePosition = (-transitionTable.get(i).B * yLinePosition - transitionTable.get(i).C)
						/ transitionTable.get(i).A;
			} else {
				xLinePosition = (-transitionTable.get(i).B * yLinePosition - transitionTable.get(i).C);
			}

			if (transitionTable.get(i).transPoints == 0) { // prosta
				// Unlike the replay, the full line from centre to centre is drawn, and the
				// component over the target hides the part inside its box.
				g2.draw(new Line2D.Double(fromX, fromY, toX, toY));

				// A is nonzero: top edge when the source is above the target, else the bottom edge
				// 5 px below, falling back to the left or right edge when the crossing misses the
				// box's x range.
				if (transitionTable.get(i).A != 0) {
					if (activityTable.get(position).absPosY < activityTable.get(position2).absPosY) {
						yLinePosition = activityTable.get(position2).absPosY;
						xLinePosition = (-transitionTable.get(i).B * yLinePosition - transitionTable.get(i).C)
								/ transitionTable.get(i).A;

						// zabezpieczenie
						if (xLinePosition >= activityTable.get(position2).absPosX + activityTable.get(position2).width
								|| xLinePosition <= activityTable.get(position2).absPosX) {
							xLinePosition = activityTable.get(position2).absPosX;
							yLinePosition = (-transitionTable.get(i).A * xLinePosition - transitionTable.get(i).C)
									/ transitionTable.get(i).B;
							// poprawka katkow
							if (activityTable.get(position).absPosX > activityTable.get(position2).absPosX
									+ activityTable.get(position2).width) {

								xLinePosition = xLinePosition
										+ activityTable.get(position2).width;
								yLinePosition = (-transitionTable.get(i).A
										* xLinePosition - transitionTable.get(i).C)
										/ transitionTable.get(i).B;
							}

						}
					} else {
						yLinePosition = activityTable.get(position2).absPosY
								+ activityTable.get(position2).height + 5;
						xLinePosition = (-transitionTable.get(i).B * yLinePosition - transitionTable.get(i).C)
								/ transitionTable.get(i).A;

						// zabezpieczenie
						if (xLinePosition >= activityTable.get(position2).absPosX + activityTable.get(position2).width
								|| xLinePosition <= activityTable.get(position2).absPosX) {
							xLinePosition = activityTable.get(position2).absPosX;
							yLinePosition = (-transitionTable.get(i).A * xLinePosition - transitionTable.get(i).C)
									/ transitionTable.get(i).B;
							// poprawka katkow
							if (activityTable.get(position).absPosX > activityTable.get(position2).absPosX
									+ activityTable.get(position2).width) {

								xLinePosition = xLinePosition
										+ activityTable.get(position2).width;
								yLinePosition = (-transitionTable.get(i).A
										* xLinePosition - transitionTable.get(i).C)
										/ transitionTable.get(i).B;
							}
						}
					}
				} else {
					// dzielenie przez 0
					if (activityTable.get(position2).absPosX < activityTable.get(position).absPosX) {
						xLinePosition = activityTable.get(position2).absPosX + activityTable.get(position2).width;
						yLinePosition = (-transitionTable.get(i).C / transitionTable.get(i).B);
					}
					if (activityTable.get(position2).absPosX > activityTable.get(position).absPosX
							+ activityTable.get(position2).width) {
						xLinePosition = activityTable.get(position2).absPosX;
						yLinePosition = (-transitionTable.get(i).C / transitionTable.get(i).B);
					}
				}

				// The head runs from the source centre to the border point, so it points into the
				// target.
				paintArrow(g2, fromX, fromY, xLinePosition, yLinePosition);

			} else { // krzywa

				// Line through the bend and the target centre in the form A x + B y + C = 0, so
				// the head on a bent transition follows its last segment.
				int A = -1 * (toY - transitionTable.get(i).transitionPoints[0][1]);
				int B = (toX - transitionTable.get(i).transitionPoints[0][0]);
				int C = (toY - transitionTable.get(i).transitionPoints[0][1])
						* transitionTable.get(i).transitionPoints[0][0]
						- (toX - transitionTable.get(i).transitionPoints[0][0])
						* transitionTable.get(i).transitionPoints[0][1];

				// The edge tests compare the bend point, not the source, with the target box,
				// since the last segment starts at the bend.
				if (A != 0) {
					if ((transitionTable.get(i).transitionPoints[0][1]) < activityTable.get(position2).absPosY) {
						yLinePosition = activityTable.get(position2).absPosY;
						xLinePosition = (-B * yLinePosition - C) / A;

						if (xLinePosition >= activityTable.get(position2).absPosX + activityTable.get(position2).width
								|| xLinePosition <= activityTable.get(position2).absPosX) {
							xLinePosition = activityTable.get(position2).absPosX;
							yLinePosition = (-A * xLinePosition - C) / B;
							// poprawka katkow
							if ((transitionTable.get(i).transitionPoints[0][0]) > (activityTable.get(position2).absPosX
									+ activityTable.get(position2).width)) {
								xLinePosition = xLinePosition
										+ activityTable.get(position2).width;
								yLinePosition = (-A * xLinePosition - C) / B;
							}
						}
					} else {
						yLinePosition = activityTable.get(position2).absPosY
								+ activityTable.get(position2).height + 5;
						xLinePosition = (-B * yLinePosition - C) / A;
						if (xLinePosition >= activityTable.get(position2).absPosX + activityTable.get(position2).width
								|| xLinePosition <= activityTable.get(position2).absPosX) {
							xLinePosition = activityTable.get(position2).absPosX;
							yLinePosition = (-A * xLinePosition - C) / B;
							// poprawka katkow
							if ((transitionTable.get(i).transitionPoints[0][0]) > (activityTable.get(position2).absPosX
									+ activityTable.get(position2).width)) {
								xLinePosition = xLinePosition
										+ activityTable.get(position2).width;
								yLinePosition = (-A * xLinePosition - C) / B;
							}
						}
					}
				} else {
					// dzielenie przez zero
					if (((transitionTable.get(i).transitionPoints[0][0]) < activityTable.get(position2).absPosX)) {
						xLinePosition = activityTable.get(position2).absPosX;
						yLinePosition = (-C / B);
					}
					if (((transitionTable.get(i).transitionPoints[0][0]) > (activityTable.get(position2).absPosX
							+ activityTable.get(position2).width))) {
						xLinePosition = (activityTable.get(position2).absPosX + activityTable.get(position2).width);
						yLinePosition = (-C / B);
					}
				}

				// curve 0 draws a quadratic curve through the bend with a green marker on it;
				// other values draw the two straight segments.
				if (curve == 0) {
					QuadCurve2D q = new QuadCurve2D.Double(fromX, fromY,
							transitionTable.get(i).transitionPoints[0][0],
							transitionTable.get(i).transitionPoints[0][1], toX, toY);
					g2.draw(q);
					g.setColor(Color.green);
					g.fillRect(transitionTable.get(i).transitionPoints[0][0],
							transitionTable.get(i).transitionPoints[0][1], 10, 10);
					paintArrow(g2, transitionTable.get(i).transitionPoints[0][0],
							transitionTable.get(i).transitionPoints[0][1], xLinePosition, yLinePosition);
				} else {
					g2.draw(new Line2D.Double(fromX, fromY,
							transitionTable.get(i).transitionPoints[0][0],
							transitionTable.get(i).transitionPoints[0][1]));
					g2.draw(new Line2D.Double(transitionTable.get(i).transitionPoints[0][0],
							transitionTable.get(i).transitionPoints[0][1], toX, toY));

					paintArrow(g2, transitionTable.get(i).transitionPoints[0][0],
							transitionTable.get(i).transitionPoints[0][1], xLinePosition, yLinePosition);

				}

			}

		}

	}

	// ustaw kolory wg historii
	public void paintHistory() {
		// Sets states from the history: the last found entry becomes current (2), earlier found
		// entries become done (1), and ids with no activity are skipped. With a repeated id the
		// later entry wins, so for [A, B, A] activity A ends current and B done.
		int actIndex = 0;
		int k = 0;

		for (k = 0; k < countHistory; k++) {

			msg = historyTable.get(k);
			actIndex = findPosActiv(msg);

			// Unknown history ids are ignored here, but actIndex still keeps the result for the
			// last entry, which decides below whether successors are marked.
			if (actIndex != -1) {
				if (k == countHistory - 1) { // ostatnie akt
					activityTable.get(actIndex).state = 2;
					activityTable.get(actIndex).setBackground(activityTable.get(actIndex).bgColorActual);
				} else {
					activityTable.get(actIndex).state = 1;
					activityTable.get(actIndex).setBackground(activityTable.get(actIndex).bgColorHistory);
				}
			}

		}

		// znajdowanie historii nastepnych akt

		int nextCount = (countHistory > 0 && actIndex != -1) ? countTransition : 0;
		// Only the last history entry's id is compared below, so just the current activity's
		// successors can become next.
		msg = nextCount > 0 ? activityTable.get(actIndex).activityId : "";

		// znajdowanie dodatkowych elementów dla wezla na koncu
		for (k = 0; k < nextCount; k++) {
			// actIndex is the last history task; with an empty history or an unknown last id
			// nothing is marked. Its direct successors are marked next (3), unless already done.
			if (msg.equals(transitionTable.get(k).activityFromId)) {
				if (k == countTransition) { // ostatnie akt
					System.out.println("+++" + k);
				} else {
					String msg2 = transitionTable.get(k).activityToId;
					actIndex = findPosActiv(msg2);
					if (activityTable.get(actIndex).state != 1) {
						activityTable.get(actIndex).state = 3;
						activityTable.get(actIndex).setBackground(activityTable.get(actIndex).bgColorNext);
					}
				}

			}
		}

		// znajdowanie akt, które wchodzily w sklad trasy
		if (countHistory > 1) { // jesli wiecej niz 1 akt
			// Each consecutive pair in the history marks the first transition leading from the
			// earlier id to the later one as on the path. For example, [A, B, C] marks A to B and
			// B to C.
			for (k = 1; k < countHistory; k++) {
				msg = historyTable.get(k - 1);
				String msg2 = historyTable.get(k);
				for (int z = 0; z < countTransition; z++) {
					if (msg.equals(transitionTable.get(z).activityFromId)
							&& msg2.equals(transitionTable.get(z).activityToId)) {
						transitionTable.get(z).state = 1;
						// With several transitions joining the same pair, only the first one in
						// the list is marked.
						break;
					}
				}
			}
		}

	}

	/**
	 * Draws a legend bar 30 px high near the bottom of the panel, with a grey shadow offset by 5
	 * px, and four 40 x 20 colour swatches for done, current, next and other tasks. Each swatch is
	 * followed by its text looked up through MessageHelper; the swatches and texts sit at fixed x
	 * positions.
	 */
	public void drawLegend(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setStroke(new BasicStroke((float) 1));
		Dimension d = getSize();

		g.setColor(new Color(192, 192, 192));
		g.fillRoundRect(15, d.height - 35, d.width - 20, 30, 5, 5);
		g.setColor(Color.white);
		g.fillRoundRect(10, d.height - 40, d.width - 20, 30, 5, 5);
		g.setColor(Color.black);
		g.drawRoundRect(10, d.height - 40, d.width - 20, 30, 5, 5);

		g.setColor(bgColorHistory);
		g.fillRoundRect(15, d.height - 35, 40, 20, 5, 5);

		g.setColor(bgColorActual);
		g.fillRoundRect(185, d.height - 35, 40, 20, 5, 5);

		g.setColor(bgColorNext);
		g.fillRoundRect(415, d.height - 35, 40, 20, 5, 5);

		g.setColor(bgColorOther);
		g.fillRoundRect(625, d.height - 35, 40, 20, 5, 5);

		g.setColor(Color.black);
		g.drawString(MessageHelper.getMessage("Zadania_wykonane"), 60,
				d.height - 20);
		g.drawString(MessageHelper.getMessage("Zadanie_aktualnie_wykonywane"),
				230, d.height - 20);
		g.drawString(MessageHelper.getMessage("Zadania_do_wykonania"), 460,
				d.height - 20);
		g.drawString(MessageHelper.getMessage("Zadania_pozostale"), 670,
				d.height - 20);

		
	}


	/**
	 * Fills a triangle whose tip is (x1, y1) and whose base is centred on the line from (x0, y0).
	 */
	public void paintArrow(Graphics g, int x0, int y0, int x1, int y1) {
		// The direction is scaled by 0.85 into V, and W equals V, so (Wy, −Wx) runs perpendicular
		// to the line and spreads the two base corners.
		double length = Math.sqrt(Math.pow(x1 - x0, 2) + Math.pow(y1 - y0, 2));
		double Ux = x1 - x0;
		double Uy = y1 - y0;

		double Vx = 0.85 * Ux;
		double Vy = 0.85 * Uy;

		double Wx = Vx;
		double Wy = Vy;

		double Qx = x1;
		double Qy = y1;

		// The base half-width is frac × 0.85 × length = 0.085 × arrowSize, which does not depend
		// on length, while the base sits 0.15 × length + 0.085 × arrowSize back from the tip. For
		// example, (0, 0) to (100, 0) with arrowSize 100 gives frac 0.1, base corners (76, −8) and
		// (76, 8) after truncation, and the tip at (100, 0). Zero length makes every product NaN
		// or zero, the casts give 0, and the triangle collapses onto (x0, y0).
		double frac = (arrowSize) / length * 0.1;

		int[] x = new int[3];
		int[] y = new int[3];

		x[0] = x0 + (int) ((1 - frac) * Vx + frac * Wy);
		x[1] = (int) Qx;
		x[2] = x0 + (int) ((1 - frac) * Vx - frac * Wy);
		y[0] = y0 + (int) ((1 - frac) * Vy - frac * Wx);
		y[1] = (int) Qy;
		y[2] = y0 + (int) ((1 - frac) * Vy + frac * Wx);
		int n = 3;

		Polygon myTri = new Polygon(x, y, n);

		g.fillPolygon(myTri);
	}

	/**
	 * Replaces the standard child painting: the participant divider lines are drawn first, then,
	 * depending on showAll, the transitions and activity boxes are drawn directly while the child
	 * components are only asked to repaint.
	 */
	public void paintChildren(Graphics g) {
		System.out.println("rysowanie");
		int xLinePosition = 0;
		int yLinePosition = 0;
		paintPart(g);
		panel1.repaint();
		
		
	
		// This branch runs only when showAll holds a value other than 0, 1 and 2. It then draws
		// every transition in its source's next border colour with an arrow head, and every
		// activity in the neutral colour.
		if(!(showAll ==1 || showAll==0 || showAll == 2)){ 
			int position = 0;
			int position2 = 0;
			
			for (i = 0; i < countTransition; i++) {
				fromX = transitionTable.get(i).poczatekX;
				fromY = transitionTable.get(i).poczatekY;
				toX = transitionTable.get(i).koniecX;
				toY = transitionTable.get(i).koniecY;
				Graphics2D g2 = (Graphics2D) g;
				
				position = findPosActiv(transitionTable.get(i).activityFromId);

				g2.setColor(activityTable.get(position).borderColorNext);
				g2.setStroke(new BasicStroke((float) 1.5));
				
				if (transitionTable.get(i).transPoints ==1){
					g2.draw(new Line2D.Double(fromX, fromY, transitionTable.get(i).transitionPoints[0][0], transitionTable.get(i).transitionPoints[0][1]));
					g2.draw(new Line2D.Double(transitionTable.get(i).transitionPoints[0][0], transitionTable.get(i).transitionPoints[0][1], toX, toY));
				}else{
					g2.draw(new Line2D.Double(fromX, fromY, toX, toY));
				}

				// znalezienie pozycji obiektow
				position = findPosActiv(transitionTable.get(i).activityFromId);
				position2 = findPosActiv(transitionTable.get(i).activityToId);

				// SZUKANIE PRZECIECIA Z OBRAMOWANIEM

				// dla prostej
				yLinePosition = activityTable.get(position).absPosY;

				// zabezpieczenie prze dzialeniem przez zero
				if (transitionTable.get(i).A != 0) {
					xLinePosition = (-transitionTable.get(i).B * yLinePosition - transitionTable.get(i).C)
							/ transitionTable.get(i).A;
				} else {
					xLinePosition = (-transitionTable.get(i).B * yLinePosition - transitionTable.get(i).C);
				}

				if (transitionTable.get(i).transPoints == 0) { // prosta
					if (transitionTable.get(i).A != 0) {
						if (activityTable.get(position).absPosY < activityTable.get(position2).absPosY) {
							yLinePosition = activityTable.get(position2).absPosY;
							xLinePosition = (-transitionTable.get(i).B * yLinePosition - transitionTable.get(i).C)
									/ transitionTable.get(i).A;

							// zabezpieczenie
							if (xLinePosition >= activityTable.get(position2).absPosX + activityTable.get(position2).width
									|| xLinePosition <= activityTable.get(position2).absPosX) {
								xLinePosition = activityTable.get(position2).absPosX;
								yLinePosition = (-transitionTable.get(i).A * xLinePosition - transitionTable.get(i).C)
										/ transitionTable.get(i).B;
								// poprawka dla katkow
								if (activityTable.get(position).absPosX > activityTable.get(position2).absPosX
										+ activityTable.get(position2).width) {

									xLinePosition = xLinePosition
											+ activityTable.get(position2).width;
									yLinePosition = (-transitionTable.get(i).A
											* xLinePosition - transitionTable.get(i).C)
											/ transitionTable.get(i).B;
								}

							}
						} else {
							yLinePosition = activityTable.get(position2).absPosY
									+ activityTable.get(position2).height + 5;
							xLinePosition = (-transitionTable.get(i).B * yLinePosition - transitionTable.get(i).C)
									/ transitionTable.get(i).A;

							// zabezpieczenie
							if (xLinePosition >= activityTable.get(position2).absPosX + activityTable.get(position2).width
									|| xLinePosition <= activityTable.get(position2).absPosX) {
								xLinePosition = activityTable.get(position2).absPosX;
								yLinePosition = (-transitionTable.get(i).A * xLinePosition - transitionTable.get(i).C)
										/ transitionTable.get(i).B;

								// poprawka dla katkow
								if (activityTable.get(position).absPosX > activityTable.get(position2).absPosX
										+ activityTable.get(position2).width) {

									xLinePosition = xLinePosition
											+ activityTable.get(position2).width;
									yLinePosition = (-transitionTable.get(i).A
											* xLinePosition - transitionTable.get(i).C)
											/ transitionTable.get(i).B;
								}
							}
						}
					} else {
						// dzielenie przez 0
						if (activityTable.get(position2).absPosX < activityTable.get(position).absPosX) {
							xLinePosition = activityTable.get(position2).absPosX + activityTable.get(position2).width;
							yLinePosition = (-transitionTable.get(i).C / transitionTable.get(i).B);
						}
						if (activityTable.get(position2).absPosX > activityTable.get(position).absPosX
								+ activityTable.get(position2).width) {
							xLinePosition = activityTable.get(position2).absPosX;
							yLinePosition = (-transitionTable.get(i).C / transitionTable.get(i).B);
						}
					}
					// The segment from the source centre to the border point is drawn over the
					// full centre-to-centre line drawn above, followed by the head.
					g2.draw(new Line2D.Double(fromX, fromY, xLinePosition, yLinePosition));
					paintArrow(g2, fromX, fromY, xLinePosition, yLinePosition);

				} else { // krzywa
					// krzywe

					int A = -1 * (toY - transitionTable.get(i).transitionPoints[0][1]);
					int B = (toX - transitionTable.get(i).transitionPoints[0][0]);
					int C = (toY - transitionTable.get(i).transitionPoints[0][1])
							* transitionTable.get(i).transitionPoints[0][0]
							- (toX - transitionTable.get(i).transitionPoints[0][0])
							* transitionTable.get(i).transitionPoints[0][1];

					if (A != 0) {
						if ((transitionTable.get(i).transitionPoints[0][1]) < activityTable.get(position2).absPosY) {
							yLinePosition = activityTable.get(position2).absPosY;
							xLinePosition = (-B * yLinePosition - C) / A;

							if (xLinePosition >= activityTable.get(position2).absPosX + activityTable.get(position2).width
									|| xLinePosition <= activityTable.get(position2).absPosX) {
								xLinePosition = activityTable.get(position2).absPosX;
								yLinePosition = (-A * xLinePosition - C) / B;
								// poprawka dla katkow
								if ((transitionTable.get(i).transitionPoints[0][0]) > (activityTable.get(position2).absPosX
										+ activityTable.get(position2).width)) {
									xLinePosition = xLinePosition
											+ activityTable.get(position2).width;
									yLinePosition = (-A * xLinePosition - C) / B;
								}
							}
						} else {
							yLinePosition = activityTable.get(position2).absPosY
									+ activityTable.get(position2).height + 5;
							xLinePosition = (-B * yLinePosition - C) / A;
							if (xLinePosition >= activityTable.get(position2).absPosX + activityTable.get(position2).width
									|| xLinePosition <= activityTable.get(position2).absPosX) {
								xLinePosition = activityTable.get(position2).absPosX;
								yLinePosition = (-A * xLinePosition - C) / B;
								// poprawka dla katkow
								if ((transitionTable.get(i).transitionPoints[0][0]) > (activityTable.get(position2).absPosX
										+ activityTable.get(position2).width)) {
									xLinePosition = xLinePosition
											+ activityTable.get(position2).width;
									yLinePosition = (-A * xLinePosition - C) / B;
								}
							}
						}
					} else {
						// dzielenie przez zero
						if (((transitionTable.get(i).transitionPoints[0][0]) < activityTable.get(position2).absPosX)) {
							xLinePosition = activityTable.get(position2).absPosX;
							yLinePosition = (-C / B);
						}
						if (((transitionTable.get(i).transitionPoints[0][0]) > (activityTable.get(position2).absPosX
								+ activityTable.get(position2).width))) {
							xLinePosition = (activityTable.get(position2).absPosX + activityTable.get(position2).width);
							yLinePosition = (-C / B);
						}
					}

					if (curve == 0) {
						QuadCurve2D q = new QuadCurve2D.Double(fromX, fromY,
								transitionTable.get(i).transitionPoints[0][0],
								transitionTable.get(i).transitionPoints[0][1], toX, toY);
						g2.draw(q);
						g.setColor(Color.green);
						g.fillRect(transitionTable.get(i).transitionPoints[0][0],
								transitionTable.get(i).transitionPoints[0][1], 10, 10);
						paintArrow(g2, transitionTable.get(i).transitionPoints[0][0],
								transitionTable.get(i).transitionPoints[0][1], xLinePosition, yLinePosition);
					} else {
						g2.draw(new Line2D.Double(fromX, fromY,
								transitionTable.get(i).transitionPoints[0][0],
								transitionTable.get(i).transitionPoints[0][1]));
						g2.draw(new Line2D.Double(transitionTable.get(i).transitionPoints[0][0],
								transitionTable.get(i).transitionPoints[0][1], toX, toY));

						paintArrow(g2, transitionTable.get(i).transitionPoints[0][0],
								transitionTable.get(i).transitionPoints[0][1], xLinePosition, yLinePosition);

					}

				}
			}
		
			// Every activity box, component and text area is set to the neutral colour, so no
			// history state is shown in this mode.
			for (int j = 0; j < countActivity; j++) {

				posX = activityTable.get(j).absPosX;
				posY = activityTable.get(j).absPosY;
				Graphics2D g2 = (Graphics2D) g;
				g2.setStroke(new BasicStroke((float) 1));

				
				// bgColor
				activityTable.get(j).area.setBackground(activityTable.get(j).bgColorOther);
				activityTable.get(j).area.repaint();
				activityTable.get(j).setBackground(activityTable.get(j).bgColorOther);

				
				// cien
				g.setColor(activityTable.get(j).shadowColor);
				g.fillRoundRect(posX + 3, posY + 3, activityTable.get(j).width + 4,activityTable.get(j).height + 4, 5, 5);
				
				// kolor tla
				g.setColor(activityTable.get(j).bgColorOther);
				g.fillRoundRect(posX - 2, posY - 2, activityTable.get(j).width + 4,activityTable.get(j).height + 4, 5, 5);

				// obramowanie akt
				g.setColor(activityTable.get(j).borderColor);
				g.drawRoundRect(posX - 2, posY - 2, activityTable.get(j).width + 4,activityTable.get(j).height + 4, 5, 5);
				
			}
			
		}else{
		
			
			// The activity components are asked to repaint in modes 0, 1 and 2 alike; mode 2 does
			// nothing else.
			for (i = 0; i < countActivity; i++) {
				activityTable.get(i).repaint();

			}
			
			// Mode 0 draws transitions before activity boxes, so the boxes cover the line ends
			// inside them; mode 1 hands over to showAllTask, which draws through its own Graphics.
			if(showAll == 0){
				paintTrans(g);
				paintActiv(g);
				
					
			} else if (showAll==1){
				showAllTask();
			}
			
		}
		
	}

	
}
