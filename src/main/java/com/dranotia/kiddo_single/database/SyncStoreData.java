package com.dranotia.kiddo_single.database;

import java.io.Serializable;

// serializable holder for one stored sync data row
public class SyncStoreData implements Serializable {

    /**
     * These fields mirror the id, data and isSynced columns of the SyncData table.
     */
    public int id;
    public String data;
    public int isSynced;

    public SyncStoreData() {
    }

    public SyncStoreData(int id, String data, int isSynced) {
        this.id = id;
        this.data = data;
        this.isSynced = isSynced;
    }
}
