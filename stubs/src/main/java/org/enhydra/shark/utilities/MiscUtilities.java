package org.enhydra.shark.utilities;

/** Stand-in for the Shark workflow engine's MiscUtilities. */
public class MiscUtilities {
}
