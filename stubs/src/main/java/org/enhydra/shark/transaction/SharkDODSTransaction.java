package org.enhydra.shark.transaction;

/** Stand-in for the Shark workflow engine's SharkDODSTransaction. */
public class SharkDODSTransaction {
}
