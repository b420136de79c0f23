package org.enhydra.shark;

/** Stand-in for the Shark workflow engine's SharkEngineManager. */
public class SharkEngineManager {
}
