package org.enhydra.shark;

/** Stand-in for the Shark workflow engine's SharkUtilities. */
public class SharkUtilities {
}
