package org.enhydra.shark.xpdl.elements;

/** Stand-in for the Shark workflow engine's FormalParameter. */
public class FormalParameter {
}
