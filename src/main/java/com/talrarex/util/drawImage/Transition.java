package com.talrarex.util.drawImage;

import java.awt.geom.Point2D;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A transition of the process map: the activities it joins and its bend points (none for a straight line). */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Transition implements Serializable {
	private static final long serialVersionUID = 1L;
	private String activityFromId;
	private String activityToId;
	private Point2D.Double[] transitionPoints;
}
