package org.enhydra.shark.xpdl;

/** Stand-in for the Shark workflow engine's XMLElement. */
public class XMLElement {
}
