package com.talrarex.util.drawImage;

import com.talrarex.util.HistoryVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The map of a running process from its definition, as the designer (JaWE) laid it out: the bands in the order of
 * JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER (else the performers in the order the activities name them), each activity
 * in the band of JaWE_GRAPH_PARTICIPANT_ID (else of its performer) at JaWE_GRAPH_OFFSET "x,y" (an activity without
 * one is put after the previous one of its band), the transitions with their JaWE_GRAPH_BREAK_POINTS ("x,y" pairs
 * joined by "-"), and the definition ids of the activities the process has gone through, in the order they came.
 */
public final class DrawImageMapBuilder {

	/** The band of the activities that name no participant. */
	static final String NO_PARTICIPANT = "";
	/** Where an activity without an offset goes: this far from the band's start and from the previous box. */
	static final int STEP_X = 150;
	static final int START_X = 60;
	static final int OFFSET_Y = 40;

	private DrawImageMapBuilder() {
	}

	public static DrawImageMap build(String processId) {
		org.enhydra.shark.xpdl.elements.Package pkg = XpdlPackageManager.getInstance().getPackageByProcessId(processId);
		WorkflowProcess wp = pkg == null ? null : pkg.getWorkflowProcess(SharkFunctions.getProcessDefId(processId));
		if (wp == null) {
			throw new IllegalArgumentException("No process " + processId);
		}
		DrawImageMap map = new DrawImageMap();
		Set<String> bands = new LinkedHashSet<String>();
		String order = attribute(wp.getExtendedAttributes(), "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER");
		if (order != null) {
			for (String id : order.split(";")) {
				if (!id.trim().isEmpty()) {
					bands.add(id.trim());
				}
			}
		}
		List<Activity> activities = new ArrayList<Activity>();
		for (Object o : wp.getActivities().toElements()) {
			activities.add((Activity) o);
		}
		List<Integer> nextX = new ArrayList<Integer>();
		List<String> bandList = new ArrayList<String>();
		for (Activity act : activities) {
			String band = participantOf(act);
			bands.add(band);
		}
		bandList.addAll(bands);
		for (int i = 0; i < bandList.size(); i++) {
			nextX.add(START_X);
		}
		for (String band : bandList) {
			map.getAlParticipant().add(new com.talrarex.util.drawImage.Participant(band, participantName(wp, band)));
		}
		for (Activity act : activities) {
			String band = participantOf(act);
			int b = bandList.indexOf(band);
			Point2D.Double point = point(attribute(act.getExtendedAttributes(), "JaWE_GRAPH_OFFSET"));
			if (point == null) {
				point = new Point2D.Double(nextX.get(b), OFFSET_Y);
			}
			nextX.set(b, Math.max(nextX.get(b), (int) point.getX() + STEP_X));
			map.getAlActivities().add(new Activities(act.getId(), StringUtils.defaultIfEmpty(act.getName(), act.getId()), band, point));
		}
		for (Object o : wp.getTransitions().toElements()) {
			org.enhydra.shark.xpdl.elements.Transition t = (org.enhydra.shark.xpdl.elements.Transition) o;
			List<Point2D.Double> points = new ArrayList<Point2D.Double>();
			String breaks = attribute(t.getExtendedAttributes(), "JaWE_GRAPH_BREAK_POINTS");
			if (breaks != null) {
				for (String pair : breaks.split("-")) {
					Point2D.Double p = point(pair);
					if (p != null) {
						points.add(p);
					}
				}
			}
			map.getAlTransition().add(new Transition(t.getFrom(), t.getTo(), points.toArray(new Point2D.Double[0])));
		}
		HistoryVariable[] history = HistoryVariable.getProcessHistory(processId);
		if (history != null) {
			for (HistoryVariable h : history) {
				map.getAlHistoryActivities().add(h.getActivityDefId());
			}
		}
		return map;
	}

	private static String participantOf(Activity act) {
		String id = attribute(act.getExtendedAttributes(), "JaWE_GRAPH_PARTICIPANT_ID");
		if (id == null) {
			id = act.getPerformer();
		}
		return id == null ? NO_PARTICIPANT : id.trim();
	}

	private static String participantName(WorkflowProcess wp, String id) {
		if (NO_PARTICIPANT.equals(id)) {
			return NO_PARTICIPANT;
		}
		Participant p = wp.getParticipant(id);
		return p == null || StringUtils.isEmpty(p.getName()) ? id : p.getName();
	}

	private static String attribute(ExtendedAttributes attributes, String name) {
		if (attributes == null) {
			return null;
		}
		ExtendedAttribute ea = attributes.getFirstExtendedAttributeForName(name);
		return ea == null || StringUtils.isBlank(ea.getVValue()) ? null : ea.getVValue();
	}

	/** "x,y" as a point; null when it is no such pair. */
	private static Point2D.Double point(String value) {
		if (value == null) {
			return null;
		}
		String[] xy = value.split(",");
		if (xy.length != 2) {
			return null;
		}
		try {
			return new Point2D.Double(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
