package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A document class protector that can be chosen for a document class: the class that implements
 * it and its name as shown.
 */
@Getter
@Setter
public class DocClassProtector {
	private String classpath;
	private String name;
}
