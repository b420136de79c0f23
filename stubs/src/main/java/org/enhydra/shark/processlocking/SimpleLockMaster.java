package org.enhydra.shark.processlocking;

/** Stand-in for the Shark workflow engine's SimpleLockMaster. */
public class SimpleLockMaster {
}
