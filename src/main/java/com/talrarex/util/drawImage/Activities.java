package com.talrarex.util.drawImage;

import java.awt.geom.Point2D;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** An activity of the process map: its id and name, the participant whose band holds it, and its position in that band. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Activities implements Serializable {
	private static final long serialVersionUID = 1L;
	private String activityId;
	private String activityName;
	private String participantId;
	private Point2D.Double aiPoints;
}
