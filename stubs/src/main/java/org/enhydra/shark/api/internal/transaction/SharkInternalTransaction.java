// Stand-in for the Shark workflow engine's SharkInternalTransaction (the engine is served by no registry).
package org.enhydra.shark.api.internal.transaction;

/** Stand-in for the Shark workflow engine's SharkInternalTransaction. */
import org.enhydra.shark.api.SharkTransaction;

public interface SharkInternalTransaction extends SharkTransaction {
}
