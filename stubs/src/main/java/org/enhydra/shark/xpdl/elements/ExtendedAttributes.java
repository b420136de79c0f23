package org.enhydra.shark.xpdl.elements;

/** Stand-in for the Shark workflow engine's ExtendedAttributes. */
public class ExtendedAttributes {
}
