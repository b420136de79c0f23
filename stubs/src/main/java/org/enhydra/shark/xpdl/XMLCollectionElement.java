package org.enhydra.shark.xpdl;

/** Stand-in for the Shark workflow engine's XMLCollectionElement. */
public class XMLCollectionElement {
}
