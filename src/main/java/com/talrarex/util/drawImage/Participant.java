package com.talrarex.util.drawImage;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A participant of the process map: one band of the map. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Participant implements Serializable {
	private static final long serialVersionUID = 1L;
	private String participantId;
	private String participantName;
}
