package com.brisalio.autour.db;

/**
 * One entry of a snapshot: which version of an item it holds.
 */
public class SnapshotItem {
    public long uid;
    public String type;
    public String version;
    public long size;
    public boolean mandatory;
}
