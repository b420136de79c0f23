package org.enhydra.dods;

/** Stand-in for the Shark workflow engine's DODS. */
public class DODS {
}
