package com.talrarex.parser.wrapper;

/** The key of a process of a package (XpdlKey.forPackage(…).forProcess(…)); its activities' keys go on from it. */
public final class Process extends XpdlKey {

	Process(String key) {
		super(key);
	}
}
