package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A process type (process definition) as the search and delegation pages list it: its id and
 * name.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ProcesType {
	private String sProcTypeId;
	private String sProcTypeName;
}
