package org.enhydra.shark.usertransaction;

/** Stand-in for the Shark workflow engine's SharkDODSUserTransaction. */
public class SharkDODSUserTransaction {
}
