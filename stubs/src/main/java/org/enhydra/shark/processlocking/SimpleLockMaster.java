// Stand-in for the Shark workflow engine's SimpleLockMaster (the engine is served by no registry).
package org.enhydra.shark.processlocking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;

/**
 * Stand-in for the Shark workflow engine's SimpleLockMaster: process locks held by transactions,
 * in memory. Another transaction of the thread that holds a lock shares it (work that an automatic
 * task does in its own transaction while the engine's transaction runs it does not wait for
 * itself); a transaction of another thread waits for the lock.
 */
public class SimpleLockMaster {

    private final Map<String, SharkTransaction> locks = new HashMap<String, SharkTransaction>();
    private final Map<String, Thread> lockThreads = new HashMap<String, Thread>();

    /**
     * Locks the process for the transaction, waiting at most lockDuration ms (null or 0: not at
     * all) while a transaction of another thread holds it. Returns whether the lock was taken.
     */
    public synchronized boolean lock(SharkTransaction transaction, String procID, Long lockDuration) throws RootException {
        long end = System.currentTimeMillis() + (lockDuration == null ? 0 : lockDuration);
        while (true) {
            SharkTransaction owner = locks.get(procID);
            if (owner == null) {
                locks.put(procID, transaction);
                lockThreads.put(procID, Thread.currentThread());
                return true;
            }
            if (owner == transaction || lockThreads.get(procID) == Thread.currentThread()) return true;
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RootException("Interrupted while waiting for the lock of process " + procID, e);
            }
        }
    }

    public synchronized void unlock(SharkTransaction transaction, String procID) throws RootException {
        if (locks.get(procID) == transaction) {
            locks.remove(procID);
            lockThreads.remove(procID);
            notifyAll();
        }
    }

    /** Releases every lock the transaction holds. */
    public synchronized void unlock(SharkTransaction t) throws RootException {
        for (String procID : new ArrayList<String>(locks.keySet())) {
            if (locks.get(procID) == t) {
                locks.remove(procID);
                lockThreads.remove(procID);
            }
        }
        notifyAll();
    }

    /** The ids of the processes the transaction holds locked. */
    public List getLocks(SharkTransaction t) throws RootException {
        List<String> res = new ArrayList<String>();
        synchronized (this) {
            for (Map.Entry<String, SharkTransaction> e : locks.entrySet()) if (e.getValue() == t) res.add(e.getKey());
        }
        return res;
    }

    /** Releases every lock. */
    public synchronized void unlockAll() {
        locks.clear();
        lockThreads.clear();
        notifyAll();
    }
}
