/*
 * Makes Shark process locking a no-op for read-only transactions: lock reports success without
 * taking a lock, both unlock variants return at once, and getLocks reports none. Every other
 * transaction is passed unchanged to SimpleLockMaster.
 */
package com.talrarex.enhydra.shark;

import java.util.Collections;
import java.util.List;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.processlocking.SimpleLockMaster;

public class ReadOnlyAwareLockMaster extends SimpleLockMaster {

    @Override
    public boolean lock(SharkTransaction transaction, String procID, Long lockDuration) throws RootException {
        // Returning true tells the caller the lock was obtained, so read-only work proceeds
        // without touching lock state.
        if (transaction.isReadOnly())
            return true;

        return super.lock(transaction, procID, lockDuration);
    }

    @Override
    public void unlock(SharkTransaction transaction, String procID) throws RootException {
        if (transaction.isReadOnly())
            return;

        super.unlock(transaction, procID);
    }

    @Override
    public synchronized void unlock(SharkTransaction t) throws RootException {
        if (t.isReadOnly())
            return;

        super.unlock(t);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public List getLocks(SharkTransaction t) throws RootException {
        if (t.isReadOnly())
            return Collections.EMPTY_LIST;

        return super.getLocks(t);
    }

}
