// Stand-in for the Shark workflow engine's SharkInternalTransaction (the engine is served by no registry).
package org.enhydra.shark.api.internal.transaction;

import org.enhydra.shark.api.SharkTransaction;

/** Stand-in for the Shark workflow engine's SharkInternalTransaction. */
public interface SharkInternalTransaction extends SharkTransaction {
}
