/*
 * Wraps a raw packet as a log record: the whole payload is stored as a hex string, stamped with
 * the given time and device id.
 */
package com.lib.kiddoble.util;

import java.io.Serializable;

public class KiddoLogData implements Serializable {
    public int type;
    public int ts;
    public String kiddoId;
    public String message;
    public String childId;

    private static final String TAG = "kiddoLogData";
    public KiddoLogData(byte[] value, int currentTime, String kiddoId) {
        this.ts = currentTime;
        // The type is always 7 and is not read from the payload. childId is left null.
        this.type = 7;
        this.kiddoId = kiddoId;
        this.message = ByteUtils.byteArrayToHexString(value);
    }
}
