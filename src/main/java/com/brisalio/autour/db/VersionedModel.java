package com.brisalio.autour.db;

/**
 * A model stored as versions in snapshots. Two instances are the same model when their class and
 * uid match, whichever version they were read from.
 */
public class VersionedModel extends Model {
    public long uid;
    public String version_id;

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((VersionedModel) o).uid == uid;
    }

    @Override
    public int hashCode() {
        return (int) (uid ^ (uid >>> 32));
    }
}
