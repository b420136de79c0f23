package org.enhydra.shark;

/** Stand-in for the Shark workflow engine's Shark. */
public class Shark {
}
