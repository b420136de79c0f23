package com.talrarex.util.drawImage;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;

/**
 * The map of a process as the process map applet (GraphProcess) draws it: the participants (bands), the activities
 * in them, the transitions, and the ids of the activities that the process has gone through.
 */
@Getter
public class DrawImageMap implements Serializable {
	private static final long serialVersionUID = 1L;
	private final ArrayList<Participant> alParticipant = new ArrayList<Participant>();
	private final ArrayList<Activities> alActivities = new ArrayList<Activities>();
	private final ArrayList<Transition> alTransition = new ArrayList<Transition>();
	private final ArrayList<String> alHistoryActivities = new ArrayList<String>();
}
