package org.enhydra.shark.xpdl.elements;

/** Stand-in for the Shark workflow engine's BasicType. */
public class BasicType {
}
