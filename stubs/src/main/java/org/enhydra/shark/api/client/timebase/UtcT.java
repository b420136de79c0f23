// Stand-in for the Shark workflow engine's UtcT (the engine is served by no registry).
package org.enhydra.shark.api.client.timebase;

/** Stand-in for the Shark workflow engine's UtcT. A point in time in milliseconds */
public class UtcT implements java.io.Serializable {
    /** Milliseconds since the epoch. */
    public long time;
    public long inacclo;
    public short inacchi;
    public short tdf;

    public UtcT() {
    }

    public UtcT(long time, long inacclo, short inacchi, short tdf) {
        this.time = time;
        this.inacclo = inacclo;
        this.inacchi = inacchi;
        this.tdf = tdf;
    }

    public long getTime() {
        return time;
    }

    public java.sql.Timestamp getTimestamp() {
        return new java.sql.Timestamp(time);
    }

    @Override
    public String toString() {
        return new java.sql.Timestamp(time).toString();
    }
}
