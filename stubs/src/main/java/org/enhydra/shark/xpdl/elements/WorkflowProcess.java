package org.enhydra.shark.xpdl.elements;

/** Stand-in for the Shark workflow engine's WorkflowProcess. */
public class WorkflowProcess {
}
