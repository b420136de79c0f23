package org.enhydra.shark.xpdl.elements;

/** Stand-in for the Shark workflow engine's Participant. */
public class Participant {
}
