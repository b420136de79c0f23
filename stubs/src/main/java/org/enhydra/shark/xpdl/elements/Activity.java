package org.enhydra.shark.xpdl.elements;

/** Stand-in for the Shark workflow engine's Activity. */
public class Activity {
}
