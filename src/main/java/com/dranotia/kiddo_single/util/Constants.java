/*
 * Shared string codes for the app. It holds error codes made of a short prefix and a number, a
 * preferences key, and labels for the kinds of sensor data. The top-level codes are public static
 * but not final, so any code can reassign them at runtime. The nested constants are final
 * compile-time values.
 */
package com.dranotia.kiddo_single.util;

public class Constants {
    public static String CONNECTION_FAILED = "CON_1000";
    public static String EMPTY_DEVICE_NAME = "EDN_1000";
    public static String BLUETOOTH_ADAPTER_IS_NULL = "BAIN_1000";
    public static String NO_CONNECTED_DEVICE = "NCD_1000";
    public static String DEVICE_NOT_FOUND_IN_PAIRED_DEVICE = "DNFIPD_1000";
    public static String DEVICE_NOT_FOUND_IN_CONNECTED_DEVICE = "DNFICD_1000";
    public static String DEVICE_DISCONNECTED_IN_PAIRED_DEVICE = "DDIPD_1000";
    public static String NRF_DID_NOT_REBOOTED = "NDNR_1001";
    public static String MEMORY_NOT_FLASHED = "MNF_1001";
    public static String KIDDO_CONNECTION_NOT_FOUND = "KCNF_1000";

    /**
     * Inner classes that hold only static final constants are read as Constants.Prefs.SYNCDATA
     * without creating any instance.
     */
    public class Prefs {
        public static final String SYNCDATA = "syncData";
    }
    /**
     * Labels for data kinds. Their text, for example "GSR" or "Log", is what a comparison
     * elsewhere must match exactly, case included.
     */
    public class KiddoAllDataType{
        public static final String ACTIVITY = "Activity";
        public static final String ACTIONTYPE = "ActionType";
        public static final String CACHE = "Cache";
        public static final String GSR = "GSR";
        public static final String HEARTRATE = "Heartrate";
        public static final String TEMPERATURE = "Temperature";
        public static final String BATTERY = "Battery";
        public static final String STEPS = "Steps";
        public static final String Log = "Log";
    }
    public static String MEMORY_NOT_RESET_AND_FLASHED = "MNRAF_1001";
}
