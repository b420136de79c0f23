package org.enhydra.shark.xpdl.elements;

/** Stand-in for the Shark workflow engine's DataType. */
public class DataType {
}
