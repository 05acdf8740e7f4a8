/*
 * Bridges a Bluetooth wristband SDK to React Native as the BLEBridge module. JS calls the methods
 * here to scan, connect, reset, set LEDs, read battery and sync. Results come back through
 * callbacks or emitted events. Health packets reach the registered KiddoListener, where values are
 * decoded by hardware version, added without repeats to the shared SyncData and written as JSON
 * lines to a per-child log file. manageHealthData turns SyncData into a queued batch once any list
 * holds 1000 items. In a pull sync each packet restarts a 10-second countdown; when it expires, or
 * when a subscribed device disconnects, the queued batches and the rest of SyncData go out as
 * getSyncData events. A single-thread scheduler re-emits the last unread byte count every 10
 * seconds until it falls below 256, and the connect paths keep one JS callback per device name
 * until the connection is ready or drops.
 */
package com.dranotia.kiddo_single;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dranotia.kiddo_single.Modal.ActionTypeItem;
import com.dranotia.kiddo_single.Modal.ActivityItem;
import com.dranotia.kiddo_single.Modal.AdjustedGsrDataItem;
import com.dranotia.kiddo_single.Modal.BatteryItem;
import com.dranotia.kiddo_single.Modal.CacheItem;
import com.dranotia.kiddo_single.Modal.GsrDataItem;
import com.dranotia.kiddo_single.Modal.HeartrateItem;
import com.dranotia.kiddo_single.Modal.HrCountItem;
import com.dranotia.kiddo_single.Modal.LogItem;
import com.dranotia.kiddo_single.Modal.Spo2Item;
import com.dranotia.kiddo_single.Modal.StepsItem;
import com.dranotia.kiddo_single.Modal.SyncData;
import com.dranotia.kiddo_single.Modal.TemperatureItem;
import com.dranotia.kiddo_single.util.Constants;
import com.dranotia.kiddo_single.util.DateTimeUtils;
import com.dranotia.kiddo_single.util.ErrorUtil;
import com.dranotia.kiddo_single.util.LogHelper;
import com.dranotia.kiddo_single.util.MediaUtils;
import com.dranotia.kiddo_single.util.MotionToEnergeticConverter;
import com.dranotia.kiddo_single.util.ReactNativeJson;
import com.lib.kiddoble.KiddoConnection;
import com.lib.kiddoble.KiddoListener;
import com.lib.kiddoble.KiddoListenerHelper;
import com.lib.kiddoble.KiddoSdkManager;
import com.lib.kiddoble.util.KiddoAllData;
import com.lib.kiddoble.util.KiddoLogData;
import com.lib.kiddoble.util.KiddoSpO2Data;
import com.lib.kiddoble.util.KiddoUnreadData;
import com.lib.kiddoble.util.Prefs;
import com.lib.kiddoble.util.kiddoPartialData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RNKiddoBLEModule extends ReactContextBaseJavaModule {
    private static final String TAG = RNKiddoBLEModule.class.getName();
    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";
    /**
     * Static, so the static getEventEmitter accessor can return it without an instance. It stays
     * null until initialize runs, and every event in this class is emitted through it.
     */
    private static DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
    /**
     * Public and static, so every instance and the static getConnectedKiddos share it. initialize
     * sets it from the SDK singleton, or setIsAddDevice does if JS calls that first. Nearly every
     * method checks it for null and then either does nothing or reports CONNECTION_FAILED.
     */
    public static KiddoSdkManager mKiddoSdkManager;
    /**
     * Set by resetKiddo and used once by the listener's onResetDevice(BluetoothDevice, Boolean),
     * which invokes it and then nulls it. A second resetKiddo before the reply replaces the first
     * callback, so only the newest caller is answered.
     */
    Callback resetCallback;
    Callback locationCallback;
    Callback connectCallback;
    /**
     * Handle of the repeating remaining-bytes task, kept so stopScheduler can cancel it.
     */
    private ScheduledFuture<?> beeperHandle;
    private int tryConnectCount = 0;
    boolean  isForTroubleshoot = false;
    Context context;
    MediaUtils mediaUtils;
    /**
     * One pending JS callback per device name. mainConnect and connectFromPairedDevices put it
     * before connecting, and the ready poll or the disconnect handler removes it. A name stays
     * here only while its connection is still being set up.
     */
    protected Map<String, Callback> connectCallbacks = new HashMap<String, Callback>();
    /**
     * Names with a scan in progress from scanIFNotFound. A second request for the same name
     * returns at once, and the entry is removed when that scan stops or fails.
     */
    protected Map<String, Boolean> scanningDetails = new HashMap<String, Boolean>();
    /**
     * Timer thread for reconnection. Its task is rebuilt by scheduleReConnectionTimer, first runs
     * after reConnectiondelay (1 s) and then every reconnectionIntevalPeriod (10 s).
     */
    Timer reConnectionTimer = new Timer();
    TimerTask reConnectionTimerTask;
    long reConnectiondelay = 1000L;
    long reconnectionIntevalPeriod = 10 * 1000L;
    Timer notifySyncCompleteCheckTimer = new Timer();
    TimerTask notifySyncCompelteCheckTimerTask;
    long notifySyncCheckdelay = 15 * 1000L;
    long notifySyncCheckintevalPeriod = 15 * 1000;
    /**
     * One-shot timer that ends a pull sync. Each PullToSyncTimerTask put on it fires
     * pullTosyncDelay (10 s) after scheduling unless it is cancelled first.
     */
    Timer pullToSyncTimer = new Timer();
    /**
     * The current pull-sync countdown, or null when no pull sync runs. invalidatePullToSynctimer
     * replaces it on every packet; stopPullToSync, removePullToSyncTimer and the disconnect
     * handler clear it.
     */
    PullToSyncTimerTask pulltosyncTimerTask;
    long pullTosyncDelay = 10 * 1000L;
    long pullTosyncIntevalPeriod = 10 * 1000L;
    /**
     * Name the reconnection task tries to reconnect; an empty string means it skips. mainConnect
     * and the disconnect handler both reset it to empty.
     */
    String disconnectedDeviceName = "";
    /**
     * Set from JS by setIsAddDevice. While it is true, auth success is emitted as ConnectingPair,
     * a disconnect is reported as deviceDisconnectWhileConnecting, and subscribeHealthData does
     * nothing.
     */
    boolean isFromAddDevice = false;
    /**
     * When true, the disconnect handlers decide isBeforeConnect from the disconnected device's own
     * name instead of the selected kiddo.
     */
    boolean isForRestartBand = false;
    /**
     * Collects decoded items from every health packet until manageHealthData batches them, or a
     * flush emits them and replaces the whole object.
     */
    SyncData syncData = new SyncData();
    /**
     * True from a subscribe call until the next unsubscribe, stopPullToSync or disconnect flush.
     * mainConnect's disconnect handler flushes syncData only while it is true.
     */
    Boolean isHealthDataSubscribed = false;
    /**
     * Batch threshold: when any one SyncData list holds this many items (1000), manageHealthData
     * snapshots all of them into one batch.
     */
    private int numberOfDataToBeSent = 1000;
    // Batches of sync data waiting to be emitted to JS
    private JSONArray finalHealthData = new JSONArray();
    /**
     * Most batches finalHealthData holds (3). When a fourth is due, the oldest is emitted first.
     */
    private int maxNoOfData = 3;
    Gson gson;
    /**
     * Last non-zero unread count reported by the device, re-emitted every 10 s together with
     * remainingDataDeviceName. -1 means there is nothing to report.
     */
    private int remainingDataCount;
    private String remainingDataDeviceName;
    /**
     * Single-thread executor that runs only the remaining-bytes report. stopScheduler shuts it
     * down and nothing in this class creates another, so after that the report stays off for this
     * module instance.
     */
    private ScheduledExecutorService scheduler;

    /**
     * The remaining-bytes report starts here, before initialize has set eventEmitter. That does no
     * harm, because a tick emits nothing while remainingDataCount is still -1, and only the
     * listener that initialize registers changes it.
     */
    public RNKiddoBLEModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        gson = new GsonBuilder().create();
        Prefs.initPrefs(this.context);
        createReConnectionTimerTask();
        this.remainingDataCount = -1;
        this.remainingDataDeviceName = null;
        scheduler = Executors.newScheduledThreadPool(1);
        sendRemainingBytesEvery10Secs();
    }

    public static DeviceEventManagerModule.RCTDeviceEventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /**
     * Returns the report to idle (-1 and no device), cancels the repeating task and shuts the
     * executor down. It is called from a tick once the count is below 256, and from
     * sendFinalHealthData after a non-empty flush.
     */
    private void stopScheduler() {
        Log.e(TAG, TAG + " STOP SCHEDULER");
        this.remainingDataCount = -1;
        this.remainingDataDeviceName = null;
        this.beeperHandle.cancel(true);
        scheduler.shutdownNow();
    }

    /**
     * Interval in milliseconds (1.5 s) for the connection-ready polls; the charging check waits
     * twice this long, 3 s.
     */
    int delay = 1500;

    /**
     * First tick 10 s after start, then every 10 s. The lambda reads both fields at each tick, so
     * it reports whatever onHealthData_packedUnreadBytes_Changed or stopPullToSync wrote last.
     */
    private void sendRemainingBytesEvery10Secs() {
        beeperHandle = scheduler.scheduleAtFixedRate(() -> sendRemainingBytes(remainingDataCount, remainingDataDeviceName), 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Emits a remainingBytes event {bytes, kiddoName} on AsyncTask's background executor. The
     * parameters are the values captured at tick time, not the live fields.
     */
    private void sendRemainingBytes(int remainingDataCount, String remainingDataDeviceName) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // -1 is the idle marker set by the constructor and by stopScheduler, and
                    // nothing is emitted for it.
                    if (remainingDataCount != -1) {
                        Log.e(TAG, TAG);
                        Log.e(TAG, RNKiddoBLEModule.TAG);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("bytes", remainingDataCount);
                        jsonObject.put("kiddoName", remainingDataDeviceName);
                        WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
                        Log.e(TAG, "sendRemainingBytes() REMAINING BYTES at: " + getCurrentTimeStamp() + " " + new Gson().toJson(jsonObject));
                        eventEmitter.emit("remainingBytes", writableMap);
                        // A count below 256 ends the reporting after this last event. For example,
                        // 300 keeps it running, while 255, or the 0 written by stopPullToSync, is
                        // emitted once and then stops the scheduler.
                        if (remainingDataCount < 256) {
                            stopScheduler();
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * A TimerTask can be scheduled only once, so a fresh one is built before every scheduling. The
     * timer thread only posts to the main looper, so connect runs on the main thread.
     */
    private void createReConnectionTimerTask() {
        reConnectionTimerTask = new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Both a remembered device name and a stored callback are needed. connect
                        // goes through mainConnect, which clears disconnectedDeviceName when the
                        // manager exists, so later ticks find an empty name and do nothing.
                        if (!disconnectedDeviceName.equals("") && connectCallback != null) {
                            log("start connect with disconnectedDevice: " + disconnectedDeviceName);
                            // The empty token makes mainConnect hand "" to the SDK.
                            connect(disconnectedDeviceName, "", connectCallback);
                        }
                    }
                });
            }
        };
    }

    /**
     * Schedules only when the SDK manager exists; deviceName is used only in the log line.
     */
    public void scheduleReConnectionTimer(String deviceName) {
        if (mKiddoSdkManager != null) {
            try {
                // Rebuilding the task avoids the IllegalStateException that Timer throws for a
                // task that was already scheduled or cancelled. Without it, the catch below would
                // swallow that exception and no reconnection would run.
                createReConnectionTimerTask();
                com.lib.kiddoble.util.Log.w(TAG, "scheduleReConnectionTimer for " + deviceName);
                // Fixed-rate timing: after the first run at 1 s, later runs aim at 11 s, 21 s and
                // so on, and runs catch up if the timer thread was held up.
                reConnectionTimer.scheduleAtFixedRate(reConnectionTimerTask, reConnectiondelay, reconnectionIntevalPeriod);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels only the current task. The Timer thread stays alive, so scheduleReConnectionTimer
     * can reuse it with a new task.
     */
    public void invalidateReConnectionTimer() {
        try {
            com.lib.kiddoble.util.Log.w(TAG, "invalidateReConnectionTimer");
            reConnectionTimerTask.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scheduleNotifySyncCompleteCheckTimer(String kiddo) {
        if (mKiddoSdkManager != null) {
            try {
                com.lib.kiddoble.util.Log.w(TAG, "startNotifySyncCompleteCheckTimer for " + kiddo);
                notifySyncCompleteCheckTimer.schedule(notifySyncCompelteCheckTimerTask, notifySyncCheckdelay, notifySyncCheckintevalPeriod);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void invalidateNotifySyncCheckTimer() {
        try {
            com.lib.kiddoble.util.Log.w(TAG, "invalidateNotifySyncCheckTimer");
            notifySyncCompelteCheckTimerTask.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The module name under which JS reaches this class through NativeModules.
     */
    @Nonnull
    @Override
    public String getName() {
        return "BLEBridge";
    }

    /**
     * React Native calls this after construction. The SDK singleton and the event emitter are set
     * before the listener is registered, so listener callbacks find both ready.
     */
    @Override
    public void initialize() {
        super.initialize();
        mKiddoSdkManager = KiddoSdkManager.getInstance(getReactApplicationContext());
        eventEmitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        mediaUtils = new MediaUtils(getReactApplicationContext());
        KiddoListenerHelper.registerKiddoListener(context, mKiddoListener);
    }

    /**
     * One listener for all devices, created with the module and registered in initialize. Most
     * handlers for health packets hand their work to AsyncTask and return at once.
     */
    private KiddoListener mKiddoListener = new KiddoListener() {

        @Override
        public void onDeviceConnected(BluetoothDevice device, int connectionState) {
            Log.e(TAG, "onDeviceConnected: " + device.getName() + " - " + device.getAddress());
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device, int connectionState) {
            Log.e(TAG, "onDeviceDisconnected: " + device.getName() + " - " + device.getAddress());
        }

        // One converter instance serves every motion sample this listener receives.
        MotionToEnergeticConverter motionToEnergeticConverter = new MotionToEnergeticConverter();
        // Highest converter result seen since the listener was created. It only rises and is never
        // reset.
        Double maxMotion = 0.0;

        // Puts x, y and z into a three-element vector in that order, divides the converter result
        // by 12000 and clamps it. Example: 6000 becomes 0.5 and stays, 12000 becomes 1.0 and then
        // 0.95, and 30 becomes 0.0025 and is raised to 0.005.
        @Override
        public void onMotionDataChanged(BluetoothDevice device, int x, int y, int z) {
            Vector<Integer> motion = new Vector<>();
            motion.addElement(x);
            motion.addElement(y);
            motion.addElement(z);
            Double energeticValue = motionToEnergeticConverter.computeRunningEnergeticValue(motion);
            if (maxMotion < energeticValue) {
                maxMotion = energeticValue;
            }
            energeticValue = energeticValue / 12000;

            // clamp to [0.005, 0.95]
            if (energeticValue > 1) {
                energeticValue = 1.0;
            }

            energeticValue = Math.min(energeticValue, 0.95);
            energeticValue = Math.max(energeticValue, 0.005);
        }

        // Runs for connections from any path. It sends the device name and its auth token (empty
        // if the token cannot be read) to JS as ConnectingPair during add-device, otherwise as
        // deviceConnect.
        @Override
        public void onAuthSuccess(BluetoothDevice device) {
            Log.e(TAG, "onAuthSuccess broadcast device: " + device.getName() + " isFromAddDevice: " + isFromAddDevice);
            Log.e(TAG, "KOR: onAuthSuccess broadcast device: " + device.getName() + " isFromAddDevice: " + isFromAddDevice);

            try {
                if (mKiddoSdkManager != null) {
                    com.lib.kiddoble.util.Log.w(TAG, "onAuthSuccess: isFromAddDevice: " + isFromAddDevice);
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isConnect", true);
                jsonObject.put("connectedKiddo", device.getName());
                jsonObject.put("token", getBLEAuthToken(device));

                WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
                eventEmitter.emit(isFromAddDevice ? "ConnectingPair" : "deviceConnect", writableMap);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Forwards each RSSI reading as a geoFenceRSSI event {rssiValue, kiddoName}. getRSSI
        // enables these notifications for the selected kiddo and stopRSSI disables them.
        @Override
        public void onReadRSSIChanged(BluetoothDevice device, int rssiValue) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("rssiValue", rssiValue);
                jsonObject.put("kiddoName", device.getName());
                WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
                eventEmitter.emit("geoFenceRSSI", writableMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Handles an SpO2 packet. It decodes SpO2 by hardware version; adds hrCount, adjusted GSR,
        // SpO2 and a cache JSON item to syncData; appends that JSON to the per-child log file; and
        // finally lets manageHealthData check the batch threshold.
        @Override
        public void onHealthData_packedSpO2_Changed(BluetoothDevice device, KiddoSpO2Data kiddoSpO2Data) {
            // AsyncTask.execute uses the default serial executor, so these packet tasks and the
            // manageHealthData tasks they submit run one at a time, in submission order.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                            Log.e(TAG, "BG: onHealthData_packedSpO2_Changed() DATA-" + new Gson().toJson(kiddoSpO2Data));
                            com.lib.kiddoble.util.Log.w(TAG, "onHealthData_packedSpO2_Changed device: " + device.getName());
                            // Only a hint to the runtime; the data flow does not depend on it.
                            System.gc();

                            // Each packet restarts the 10 s pull-sync countdown, so a pull sync
                            // ends only after 10 s without packets.
                            invalidatePullToSynctimer();
                            float decodedSpo2 = kiddoSpO2Data.spo2;

                            String hardwareVersion = "";
                            if (mKiddoSdkManager != null) {
                                hardwareVersion = mKiddoSdkManager.getHardwareVersion(device.getName());
                                }
                            com.lib.kiddoble.util.Log.w("hardware version", "" + hardwareVersion);
                            com.lib.kiddoble.util.Log.w("childId: ", kiddoSpO2Data.childId);
                            // On hardware 0.2.1 and 0.2.2 the SpO2 value is always stored and sent
                            // as 0. Any other version, including "" when the manager is null,
                            // keeps the packet value capped at 100.
                            if (hardwareVersion.equals("0.2.1") || hardwareVersion.equals("0.2.2")) {
                                decodedSpo2 = 0;
                                com.lib.kiddoble.util.Log.w("h/w version 0.2.1 or 0.2.2 doesn't support SPo2. It is hrquality, so value setting 0. decodedSpo2 Value: ", "" + decodedSpo2);
                            } else {
                                // Example: 104 becomes 100 and 97 stays 97; values below 0 pass
                                // through unchanged.
                                decodedSpo2 = kiddoSpO2Data.spo2 > 100 ? 100 : kiddoSpO2Data.spo2;
                            }

                            // Add data to sync data
                            HrCountItem hrCountItem = new HrCountItem(kiddoSpO2Data.timestamp,kiddoSpO2Data.hrCount,0, kiddoSpO2Data.childId);
                            // contains relies on the item classes' equals, so those classes decide
                            // what counts as a repeated packet; a repeat is then added only once.
                            if (!syncData.getHrCount().contains(hrCountItem))
                                syncData.getHrCount().add(hrCountItem);

                            AdjustedGsrDataItem adjustedGsrDataItem = new AdjustedGsrDataItem(kiddoSpO2Data.timestamp,kiddoSpO2Data.adjustedGSR,kiddoSpO2Data.childId);
                            if (!syncData.getAdjustedGsrData().contains(adjustedGsrDataItem))
                                syncData.getAdjustedGsrData().add(adjustedGsrDataItem);

                            Spo2Item spo2Item = new Spo2Item(kiddoSpO2Data.timestamp,decodedSpo2,kiddoSpO2Data.childId);
                            if (!syncData.getSpo2().contains(spo2Item))
                                syncData.getSpo2().add(spo2Item);

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", kiddoSpO2Data.type);
                            jsonObject.put("timestamp", kiddoSpO2Data.timestamp);
                            jsonObject.put("spo2", decodedSpo2);
                            jsonObject.put("adjustedGSR", kiddoSpO2Data.adjustedGSR);
                            jsonObject.put("hrCount", kiddoSpO2Data.hrCount);
                            jsonObject.put("childId", kiddoSpO2Data.childId);
                            jsonObject.put("kiddoName", device.getName());

                            log("kiddoSpO2Data healthJson " + device.getName() + " : " + jsonObject.toString());

                            // The cache list keeps the full per-packet JSON string under the
                            // packet's timestamp and child id.
                            CacheItem cacheItem = new CacheItem(kiddoSpO2Data.timestamp,jsonObject.toString(), kiddoSpO2Data.childId);
                            if (!syncData.getCache().contains(cacheItem))
                                syncData.getCache().add(cacheItem);

                            BufferedWriter bw = null;

                            // Log files live in a kiddoLog folder under the app's external files
                            // directory; mkdir creates only that one level.
                            File readableFolder = new File(context.getExternalFilesDir(null), "kiddoLog");
                            if (!readableFolder.exists()) {
                                readableFolder.mkdir();
                            }

                            try {
                                // One file per child, device and hardware version, for example
                                // readableLogFile-c1-band1-0.2.3.txt. Each packet becomes one JSON
                                // line.
                                File readableFile = new File(readableFolder, "readableLogFile" + "-" + kiddoSpO2Data.childId + "-" +
                                        device.getName() + "-" + hardwareVersion + ".txt");
                                if (!readableFile.exists())
                                    readableFile.createNewFile();
                                // Opened in append mode so earlier lines are kept. The finally
                                // block closes the writer, which also flushes its buffer.
                                bw = new BufferedWriter(new FileWriter(readableFile, true));
                                bw.append(jsonObject.toString());
                                bw.newLine();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (bw != null) {
                                    bw.close();
                                }
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Placed outside the try, so the batch check runs even when decoding or
                    // writing the file failed.
                    manageHealthData();
                }
            });
        }

        // Handles a full packet. It decodes and converts the temperature by hardware version and
        // adds seven item types to syncData. It then caches, writes and batches the JSON as the
        // SpO2 handler does.
        @Override
        public void onHealthData_packedAll_Changed(BluetoothDevice device, KiddoAllData kiddoAllData) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                            com.lib.kiddoble.util.Log.w(TAG, "onHealthData_packedAll_Changed device: " + device.getName());

                            Log.e(TAG, "BG: onHealthData_packedAll_Changed() DATA-" + new Gson().toJson(kiddoAllData));
                            System.gc();

                            invalidatePullToSynctimer();
                            float decodedTemperature = kiddoAllData.temp;
                            float rawDecodedTemperature = kiddoAllData.temp;
                            // Raw value divided by 128. It is only logged; the stored values use
                            // decodedTemperature below.
                            float tempConvertedTemp = (float) (rawDecodedTemperature * (1 / 128.0));

                            String hardwareVersion = "";
                            if (mKiddoSdkManager != null) {
                                hardwareVersion = mKiddoSdkManager.getHardwareVersion(device.getName());
                            }

                            com.lib.kiddoble.util.Log.w("initial decodedTemperature:", "" + decodedTemperature);
                            com.lib.kiddoble.util.Log.w("initial rawDecodedTemperature:", "" + rawDecodedTemperature);
                            com.lib.kiddoble.util.Log.w("hardware version", "" + hardwareVersion);
                            com.lib.kiddoble.util.Log.w("childId *** tempConvertedTemp", kiddoAllData.childId + " *** " + tempConvertedTemp );
                            // Version 0.2.1 reads the raw value as 12-bit two's complement in
                            // steps of 1/16. Versions 0.2.2 and 0.2.3 read it as 16-bit in steps
                            // of 1/128. For any other version decodedTemperature stays the raw
                            // value as a float.
                            if (hardwareVersion.equals("0.2.1")) {
                                decodedTemperature = getDecodeTemperature12(kiddoAllData.temp);
                                com.lib.kiddoble.util.Log.w("h/w version 0.2.1 decodedTemperature 12", decodedTemperature + "");
                            } else if (hardwareVersion.equals("0.2.2") || hardwareVersion.equals("0.2.3")) {
                                decodedTemperature = getDecodeTemperature16(kiddoAllData.temp);
                                com.lib.kiddoble.util.Log.w("h/w version 0.2.2 or 0.2.3 decodedTemperature 16", decodedTemperature + "");
                            }

                            float convertedTemp;
                            // Values below 16 or above 36.7 pass through unchanged; values in
                            // between are mapped linearly. Example: 25.0 gives 25 × 0.2063 +
                            // 30.4286 = 35.5861, 36.0 gives 37.8554, and 40.0 stays 40.0.
                            if (decodedTemperature < 16 || decodedTemperature > 36.7) {
                                convertedTemp = decodedTemperature;
                            } else {
                                convertedTemp = (float) (decodedTemperature * 0.2063 + 30.4286);
                            }

                            // Anything above 100 after conversion zeroes both the stored
                            // temperature and the temp field in the JSON.
                            if (convertedTemp > 100.0) {
                                decodedTemperature = 0f;
                                convertedTemp = 0f;
                            }
                            com.lib.kiddoble.util.Log.w("final convertedTemp", "" + convertedTemp);

                            // Add data to sync data
                            StepsItem stepsItem = new StepsItem(kiddoAllData.ts, kiddoAllData.steps, kiddoAllData.childId);
                            if (!syncData.getSteps().contains(stepsItem))
                                syncData.getSteps().add(stepsItem);

                            HeartrateItem heartrateItem = new HeartrateItem(kiddoAllData.ts, kiddoAllData.heartrate,kiddoAllData.hrQuality, kiddoAllData.childId);
                            if (!syncData.getHeartrate().contains(heartrateItem))
                                syncData.getHeartrate().add(heartrateItem);

                            GsrDataItem gsrDataItem = new GsrDataItem(kiddoAllData.ts, kiddoAllData.gsr, kiddoAllData.childId);
                            if (!syncData.getGsrData().contains(gsrDataItem))
                                syncData.getGsrData().add(gsrDataItem);

                            ActivityItem activityItem = new ActivityItem(kiddoAllData.ts, kiddoAllData.activity,kiddoAllData.childId);
                            if (!syncData.getActivity().contains(activityItem))
                                syncData.getActivity().add(activityItem);

                            ActionTypeItem actionTypeItem = new ActionTypeItem(kiddoAllData.ts, kiddoAllData.activityType,kiddoAllData.childId);
                            if (!syncData.getActionType().contains(actionTypeItem))
                                syncData.getActionType().add(actionTypeItem);

                            BatteryItem batteryItem = new BatteryItem(kiddoAllData.ts, kiddoAllData.battery, kiddoAllData.childId);
                            if (!syncData.getBattery().contains(batteryItem))
                                syncData.getBattery().add(batteryItem);

                            TemperatureItem temperatureItem = new TemperatureItem(kiddoAllData.ts, convertedTemp,kiddoAllData.childId);
                            if (!syncData.getTemperature().contains(temperatureItem))
                                syncData.getTemperature().add(temperatureItem);

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", kiddoAllData.type);
                            jsonObject.put("timestamp", kiddoAllData.ts);
                            jsonObject.put("gsr", kiddoAllData.gsr);
                            // The JSON carries decodedTemperature while the TemperatureItem stores
                            // convertedTemp, so the two can differ. A decoded 25.0 is cached as
                            // temp 25.0 but stored as 35.5861.
                            jsonObject.put("temp",decodedTemperature);
                            jsonObject.put("heartrate",kiddoAllData.heartrate);
                            jsonObject.put("hr_quality", kiddoAllData.hrQuality);
                            jsonObject.put("steps", kiddoAllData.steps);
                            jsonObject.put("activityType", kiddoAllData.activityType);
                            jsonObject.put("activity", kiddoAllData.activity);
                            jsonObject.put("battery", kiddoAllData.battery);
                            jsonObject.put("childId", kiddoAllData.childId);
                            jsonObject.put("kiddoName", device.getName());
                            // The hardware version is written into the JSON so each cached line
                            // shows which decoding was applied.
                            jsonObject.put("hardwareVersion", hardwareVersion);

                            log("kiddoAllData healthJson " + device.getName() + " : " + jsonObject.toString());

                                CacheItem cacheItem = new CacheItem(kiddoAllData.ts, jsonObject.toString(), kiddoAllData.childId);
                                if (!syncData.getCache().contains(cacheItem))
                                    syncData.getCache().add(cacheItem);

                        BufferedWriter bw = null;

                        File readableFolder = new File(context.getExternalFilesDir(null), "kiddoLog");
                        if (!readableFolder.exists()) {
                            readableFolder.mkdir();
                        }

                        try {
                            File readableFile = new File(readableFolder, "readableLogFile" + "-" + kiddoAllData.childId + "-" +
                                    device.getName() + "-" + hardwareVersion + ".txt");
                            if (!readableFile.exists())
                                readableFile.createNewFile();
                            bw = new BufferedWriter(new FileWriter(readableFile, true));
                            bw.append(jsonObject.toString());
                            bw.newLine();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (bw != null) {
                                bw.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    manageHealthData();
                }
            });
        }


        // Handles a partial packet that carries only steps, activity, activity type and battery,
        // with no temperature or heart data. It is cached, written and batched like the full
        // packet.
        @Override
        public void onHealthData_packedPartialData_Changed(BluetoothDevice device, kiddoPartialData kiddoPartialData) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                            com.lib.kiddoble.util.Log.d(TAG, "onHealthData_packedPartialData_Changed device: " + device.getName());
                            Log.e(TAG, "BG: onHealthData_packedPartialData_Changed() DATA-" + new Gson().toJson(kiddoPartialData));
                            // Like every packet type, it restarts the pull-sync countdown before
                            // any data is stored.
                            invalidatePullToSynctimer();

                            String hardwareVersion = "";
                            if (mKiddoSdkManager != null) {
                                hardwareVersion = mKiddoSdkManager.getHardwareVersion(device.getName());
                            }

                            // Add data to sync data
                            StepsItem stepsItem = new StepsItem(kiddoPartialData.ts, kiddoPartialData.steps, kiddoPartialData.childId);
                            if (!syncData.getSteps().contains(stepsItem))
                                syncData.getSteps().add(stepsItem);

                            ActivityItem activityItem = new ActivityItem(kiddoPartialData.ts, kiddoPartialData.activity,kiddoPartialData.childId);
                            if (!syncData.getActivity().contains(activityItem))
                                syncData.getActivity().add(activityItem);

                            BatteryItem batteryItem = new BatteryItem(kiddoPartialData.ts, kiddoPartialData.battery, kiddoPartialData.childId);
                            if (!syncData.getBattery().contains(batteryItem))
                                syncData.getBattery().add(batteryItem);

                            ActionTypeItem actionTypeItem = new ActionTypeItem(kiddoPartialData.ts, kiddoPartialData.activityType,kiddoPartialData.childId);
                            if (!syncData.getActionType().contains(actionTypeItem))
                                syncData.getActionType().add(actionTypeItem);

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", kiddoPartialData.type);
                            jsonObject.put("timestamp", kiddoPartialData.ts);
                            jsonObject.put("steps", kiddoPartialData.steps);
                            jsonObject.put("activity", kiddoPartialData.activity);
                            jsonObject.put("activityType", kiddoPartialData.activityType);
                            jsonObject.put("battery", kiddoPartialData.battery);
                            jsonObject.put("childId", kiddoPartialData.childId);
                            jsonObject.put("kiddoName", device.getName());
                            jsonObject.put("hardwareVersion", hardwareVersion);

                            log("kiddoAllData healthJson : " + device.getName() + " : " + jsonObject.toString());

                                CacheItem cacheItem = new CacheItem(kiddoPartialData.ts, jsonObject.toString(), kiddoPartialData.childId);
                                if (!syncData.getCache().contains(cacheItem))
                                    syncData.getCache().add(cacheItem);

                            BufferedWriter bw = null;

                            File readableFolder = new File(context.getExternalFilesDir(null), "kiddoLog");
                            if (!readableFolder.exists()) {
                                readableFolder.mkdir();
                            }

                            try {
                                File readableFile = new File(readableFolder, "readableLogFile" + "-" + kiddoPartialData.childId + "-" +
                                        device.getName() + "-" + hardwareVersion + ".txt");
                                if (!readableFile.exists())
                                    readableFile.createNewFile();
                                bw = new BufferedWriter(new FileWriter(readableFile, true));
                                bw.append(jsonObject.toString());
                                bw.newLine();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (bw != null) {
                                    bw.close();
                                }
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    manageHealthData();
                }
            });
        }

        // A log packet only adds a LogItem with its message. It still restarts the countdown and
        // triggers the batch check, but writes no cache item and no file line.
        @Override
        public void onHealthData_packedLog_Changed(BluetoothDevice device, KiddoLogData kiddoLogData) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        com.lib.kiddoble.util.Log.d(TAG, "onHealthData_packedLog_Changed device: " + device.getName());
                        Log.e(TAG, "BG: onHealthData_packedLog_Changed() DATA-" + new Gson().toJson(kiddoLogData));
                        invalidatePullToSynctimer();

                        // Add data to sync data
                        LogItem logItem = new LogItem(kiddoLogData.ts, kiddoLogData.message,kiddoLogData.childId);
                        if (!syncData.getLog().contains(logItem))
                            syncData.getLog().add(logItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    manageHealthData();
                }
            });
        }

        /**
         * Called with the number of bytes still left to sync from the device buffer.
         */
        @Override
        public void onHealthData_packedUnreadBytes_Changed(BluetoothDevice device, KiddoUnreadData kiddoUnreadData) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int dataCount = kiddoUnreadData.dataCount;
                        int packedDataType = kiddoUnreadData.type;

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("bytes", dataCount);
                        jsonObject.put("kiddoName", device.getName());

                        WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
                        com.lib.kiddoble.util.Log.w(TAG, "unreadBytes dataCount: " + dataCount);
                        Log.e(TAG, "onHealthData_packedUnreadBytes_Changed() REMAINING BYTES  at line 2090: " + getCurrentTimeStamp() + " " + new Gson().toJson(jsonObject));
                        // Every report is emitted at once, including a count of 0.
                        eventEmitter.emit("remainingBytes", writableMap);

                        // A zero count is emitted but not stored, so the 10 s report keeps
                        // repeating the last non-zero count. stopPullToSync writes 0 after it has
                        // switched notifications off.
                        if (dataCount != 0) {
                            remainingDataCount = dataCount;
                            remainingDataDeviceName = device.getName();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Only logs. A pull sync ends through the 10 s countdown and stopPullToSync, not through
        // this signal.
        @Override
        public void onHealthData_endofSync_received(BluetoothDevice device) {
            com.lib.kiddoble.util.Log.w(TAG, "onHealthData_endofSync_received device: " + device.getName());
            Log.e(TAG, "BG: onHealthData_endofSync_received()");
        }

        @Override
        public void onHeartbeatChanged(BluetoothDevice device, int heartbeat) {
        }

        @Override
        public void onHealthDataChanged(BluetoothDevice device, String healthData) {
        }

        @Override
        public void onBatteryLevelChanged(BluetoothDevice device, int batteryLevel) {
        }

        // Emits the Boolean itself, not a map, as onBluetoothStatusChange.
        @Override
        public void onBluetoothStatusChanged(Boolean isEnabled) {
            try {
                com.lib.kiddoble.util.Log.e(TAG, "onBluetoothStatusChange Changed: isBluetoothEnabled: " + isEnabled);
                eventEmitter.emit("onBluetoothStatusChange", isEnabled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Emits only the numeric code as scanFailedListener; the error text goes to the log.
        @Override
        public void onScanFailed(String error, int errorCode) {
            try {
                com.lib.kiddoble.util.Log.w(TAG, "onScanFailed for device: " + error + " code: " + errorCode);
                eventEmitter.emit("scanFailedListener", errorCode);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicChange(BluetoothDevice device, String Uuid, String data) {
        }

        @Override
        public void onReadMACAddress(String Uuid) {
        }

        @Override
        public void onServiceDiscoveryCompleted(BluetoothDevice device) {

        }

        // The helper calls both overloads; the one with the device invokes the callback saved by
        // resetKiddo, once. If none is waiting, the NullPointerException is caught and only printed.
        @Override
        public void onResetDevice(String device, Boolean isDeviceReset) {
            try {
                com.lib.kiddoble.util.Log.w(TAG, "onResetDevice: device: " + device + " isResetDone? ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The device is removed from the SDK's connected list before the callback runs, so the
        // list no longer holds it when JS is answered.
        @Override
        public void onResetDevice(BluetoothDevice bluetoothDevice, Boolean isDeviceReset) {
            try {
                com.lib.kiddoble.util.Log.w(TAG, "onResetDevice: device: " + bluetoothDevice.getName() + " isResetDone? ");
                mKiddoSdkManager.removeFromConnected(bluetoothDevice);
                resetCallback.invoke(null, isDeviceReset);
                resetCallback = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs the SDK's smart scan with an empty name. Found and not-found results both pass an
     * ErrorUtil object first, whose text tells them apart, and the array of names (possibly empty)
     * second. A failure passes only the error.
     */
    @ReactMethod
    public void startSmartScan(int timer, Callback callback) {
        if (mKiddoSdkManager != null) {
            // Created once per call and filled in onScanningStopped.
            WritableArray writableArray = Arguments.createArray();
            mKiddoSdkManager.startSmartScan("", new KiddoSdkManager.ScanningCallback() {
                @Override
                public void onScanningStarted() {
                    log("onSmartScanningStarted");
                }

                @Override
                public void onScanningStopped(ArrayList<String> devices) {
                    log("onSmartScanningStopped");
                    if (!devices.isEmpty()) {
                        log("device size: " + devices.size());
                        for (String device : devices) {
                            log("device name: " + device);
                            writableArray.pushString(device);
                        }
                        callback.invoke(ErrorUtil.getError("onSmartScanningStopped", "device found", null), writableArray);
                    } else {
                        log("no device found");
                        callback.invoke(ErrorUtil.getError("onSmartScanningStopped", "No device found", null), writableArray);
                    }
                }

                @Override
                public void onScanningFailed(int error) {
                    log("onSmartScanningFailed with code " + error);
                    try {
                        callback.invoke(ErrorUtil.getError("onSmartScanningFailed", "ScanningFailed with errorcode: " + error, null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Emits each queued batch, oldest first, as its own getSyncData event, then empties the queue
     * and stops the remaining-bytes scheduler. With an empty queue it does nothing, and the
     * scheduler keeps running.
     */
    private void sendFinalHealthData() {
        Log.e(TAG, "SEND FINAL HELATH DATA METHOD CALLED");
        try {
            if (finalHealthData != null && finalHealthData.length() > 0) {
                for (int i = 0; i < finalHealthData.length(); i++) {
                    JSONObject jsonObject = finalHealthData.getJSONObject(i);

                    WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);

                    Log.e(TAG, TAG + " sendFinalHealthData() DATA PASSED at line 374: " + getCurrentTimeStamp() + " " + new Gson().toJson(jsonObject));
                    Log.e(TAG, "BG: sendFinalHealthData() DATA-" + new Gson().toJson(finalHealthData));
                    eventEmitter.emit("getSyncData", writableMap);
                }

                finalHealthData = new JSONArray();
                stopScheduler();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Ends a subscription without sending anything. When subscribed, syncData is dropped rather
     * than emitted and notifications are switched off. Batches already in finalHealthData stay
     * queued for the next sendFinalHealthData. When not subscribed it does nothing.
     */
    @ReactMethod
    public void unsubscribeHealthData(String kiddo) {
        try {
            Log.e(TAG, TAG + " UNSUBSCRIBE HEALTH DATA CALLED");
            Log.e(TAG, TAG + " FINAL HEALTH DATA ARRAY LENGTH WHILE UNSUBSCROVE-" + finalHealthData.length());
            com.lib.kiddoble.util.Log.e(TAG, "isHealthDataSubscribed: " + isHealthDataSubscribed);
            if (isHealthDataSubscribed) {
                isHealthDataSubscribed = false;
                clearSyncData();
                if (mKiddoSdkManager != null) {
                    mKiddoSdkManager.enableHealthDataNotifications(kiddo, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches off health notifications for the first connected device with this name, disconnects
     * it and removes it from the SDK's list. It then resets the firmware-update module's state.
     */
    @ReactMethod
    public void disconnectUnpairedDevice(String kiddoName, Callback callback) {
        if (mKiddoSdkManager != null) {
            List<BluetoothDevice> list = mKiddoSdkManager.getConnectedDevices();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getName().equals(kiddoName)) {
                    mKiddoSdkManager.enableHealthDataNotifications(kiddoName, false);
                    BluetoothDevice bluetoothDevice = list.get(i);
                    mKiddoSdkManager.disconnectFromKiddo(bluetoothDevice);
                    mKiddoSdkManager.removeFromConnected(bluetoothDevice);
                    break;
                }
            }
        }
        // Runs whether or not a device matched, and so does the answer (null, kiddoName) below.
        RNKiddoFirmwareUpdateBridgeModule.disconnectPeripheral();
        RNKiddoFirmwareUpdateBridgeModule.resetForDFU();
        if (callback != null) {
            callback.invoke(null, kiddoName);
        }
    }

    /**
     * Static view of the SDK's connected devices; returns null rather than an empty list when no
     * manager exists.
     */
    public static List<BluetoothDevice> getConnectedKiddos() {
        if (mKiddoSdkManager != null) {
            return mKiddoSdkManager.getConnectedDevices();
        }
        return null;
    }


    /**
     * Plain scan with no name filter; results come back through scanForDeviceName's callback.
     */
    @ReactMethod
    public void scan(int timer, Callback callback) {
        scanForDeviceName("", "", timer, callback);
    }

    /**
     * Sets the troubleshoot flag for this one scan only; scanForDeviceName clears it when the scan
     * stops or fails.
     */
    @ReactMethod
    public void scanDFUBands(int timer, Callback callback) {
        isForTroubleshoot = true;
        scanForDeviceName("", "", timer, callback);
    }

    /**
     * Local date and time in the device's default zone, used only in log lines.
     */
    private String getCurrentTimeStamp() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Schedules one executeTimer event {type, timerType} after a delay chosen by task. For
     * timerType "interval" the task first schedules its next run through this same method, so it
     * repeats; any other timerType fires once.
     */
    @ReactMethod
    public void addTimerFor(String task, String timerType) {
        com.lib.kiddoble.util.Log.d(TAG, "executeTimer added");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (timerType.equals("interval")) {
                            addTimerFor(task, timerType);
                        }
                        try {

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", task);
                            jsonObject.put("timerType", timerType);

                            WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
                            eventEmitter.emit("executeTimer", writableMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // Each call creates its own Timer thread, so an interval timer creates a new Timer
                // on every run.
                Timer timer = new Timer("Timer");

                long delay = 0;
                // Delays in ms: initialGoalData 20000 for "timeout", else 120000; goalAndData
                // 900000 (15 min); baselineData 500; initialData 20000 or 60000; timelySyncing
                // 120000. An unknown task keeps 0 and fires at once.
                switch (task) {
                    case "initialGoalData":
                        delay = timerType.equals("timeout") ? 20000L : 120000L;
                        break;
                    case "goalAndData":
                        delay = 15 * 60 * 1000L;
                        break;
                    case "baselineData":
                        delay = 500L;
                        break;
                    case "initialData":
                        delay = timerType.equals("timeout") ? 20000L : 60000L;
                        break;
                    case "timelySyncing":
                        delay = 2 * 60 * 1000L;
                        break;
                }
                timer.schedule(timerTask, delay);
            }
        });
    }

    /**
     * Reads the low 12 bits as two's complement in steps of 1/16. Example: 0x190 = 400 gives 25.0;
     * 0xFF0 has bit 0x800 set, and (~0xFF0 & 0xFFF) + 1 = 16 gives -1.0.
     */
    private float getDecodeTemperature12(int rawValue) {
        float decodedTemperature;
        boolean negative = (rawValue & 0x0800) != 0;
        if (negative) {
            int newTempValue = (~rawValue & 0x0FFF) + 1;
            decodedTemperature = newTempValue / 16.0f * -1;
        } else
            decodedTemperature = rawValue / 16.0f;
        return decodedTemperature;
    }

    /**
     * Reads 16 bits as two's complement in steps of 1/128. Example: 0x1200 = 4608 gives 36.0;
     * 0xFF80 gives (~0xFF80 & 0xFFFF) + 1 = 128, so -1.0.
     */
    private float getDecodeTemperature16(int rawValue) {
        float decodedTemperature;
        boolean negative = (rawValue & 0x8000) != 0;
        if (negative) {
            int newTempValue = (~rawValue & 0xFFFF) + 1;
            decodedTemperature = newTempValue / 128.0f * -1;
        } else
            decodedTemperature = rawValue / 128.0f;
        return decodedTemperature;
    }

    /**
     * Connects to a device the SDK already lists as paired. Success does not go to the callback:
     * once the poll sees the device ready, it removes the stored callback and emits deviceConnect.
     * The callback is invoked only on failure: empty name, not paired, null manager, or a
     * disconnect while it is still stored.
     */
    @ReactMethod
    public void connectFromPairedDevices(String kiddo, String token, int timer, Callback callback) {
        Log.e(TAG, "KOR:  connectFromPairedDevices() called " + kiddo);
        if (mKiddoSdkManager != null) {
            if (!kiddo.isEmpty()) {
                BluetoothDevice bluetoothDevice = mKiddoSdkManager.getPairedDevice(kiddo);

                if (bluetoothDevice != null) {
                    // Replaces any callback left from an earlier attempt with the same name, so
                    // only the newest caller is answered.
                    if (connectCallbacks.containsKey(kiddo))
                        connectCallbacks.remove(kiddo);

                    connectCallbacks.put(kiddo, callback);

                    // Unlike mainConnect, this passes the token to the SDK without checking its
                    // length.
                    mKiddoSdkManager.startConnectingWithDevice(bluetoothDevice, token, false, new KiddoSdkManager.ConnectionCallback() {
                                @Override
                                public void onDeviceConnected(BluetoothDevice device, int connectionState) {

                                    Log.e(TAG, "KOR:  connectFromPairedDevices().onDeviceConnected() called " + device.getName() + " state: " + connectionState);
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    // Looked up once when the link comes up; the poll below reuses
                                    // this object on every tick.
                                    KiddoConnection kiddoDevice = mKiddoSdkManager.getKiddoConnection(device);
                                        // polls until the device is authenticated and connected
                                        final Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reposting first keeps the poll alive on every
                                                // tick. The removeCallbacks calls below are what
                                                // stop it, once the device is ready or the JSON
                                                // fails.
                                                handler.postDelayed(this, delay);


                                                if (kiddoDevice != null) {

                                                    log("kiddoDevice.getAuthState() === " + kiddoDevice.getAuthState());
                                                    // Ready means auth state 4 and a live connection,
                                                    // checked every 1.5 s.
                                                    if (kiddoDevice.getAuthState() == 4 && kiddoDevice.getConnectionState()) {
                                                        try {
                                                            handler.removeCallbacks(this);
                                                            if (connectCallbacks.containsKey(device.getName())) {
                                                                Log.e(TAG, "KOR: device conneted in connectFromPairedDevices().onDeviceConnected() " + device.getName());
                                                                connectCallbacks.remove(device.getName());
                                                            }
                                                            log("Length of connectCallbacks === " + connectCallbacks.size());
                                                            JSONObject jsonObject = new JSONObject();
                                                            jsonObject.put("isConnect", true);
                                                            jsonObject.put("connectedKiddo", device.getName());
                                                            jsonObject.put("token", getBLEAuthToken(device));


                                                            WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
                                                            // The event carries isConnect true, the device name
                                                            // and its auth token, as the listener's
                                                            // onAuthSuccess event does.
                                                            eventEmitter.emit("deviceConnect", writableMap);
                                                        } catch (JSONException e) {
                                                            handler.removeCallbacks(this);
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        };
                                        handler.postDelayed(runnable, delay);
                                }

                                @Override
                                public void onDeviceDisconnected(BluetoothDevice device, int connectionState) {
                                    Log.e(TAG, "KOR: connectFromPairedDevices().onDeviceDisconnected() called " + device.getName() + " State: " + connectionState);
                                    // A callback that is still stored means the ready poll has not
                                    // succeeded, so the caller gets
                                    // DEVICE_DISCONNECTED_IN_PAIRED_DEVICE. Otherwise the drop is
                                    // reported as a deviceDisconnect event whose selectedKiddo is
                                    // the device's own name.
                                    if (connectCallbacks.containsKey(device.getName())) {
                                        Log.e(TAG, "KOR: device disconneted in connectFromPairedDevices().onDeviceDisconnected() " + device.getName());
                                        Callback callback = connectCallbacks.get(device.getName());
                                        callback.invoke(ErrorUtil.getError(Constants.DEVICE_DISCONNECTED_IN_PAIRED_DEVICE, device.getName() + " is disconnected in paired devices", device.getName()));
                                        connectCallbacks.remove(device.getName());
                                    } else {
                                        try {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("value", false);
                                            // During a band restart the device's own name decides;
                                            // otherwise an empty selected kiddo marks the drop as
                                            // before connect. resetNconnect is added only when a
                                            // token was given and the dropped device is the
                                            // requested one, compared ignoring case.
                                            String selectedKiddo = isForRestartBand ? device.getName() : getSelectedKiddo();
                                            if (selectedKiddo.equals("")) {
                                                jsonObject.put("isBeforeConnect", true);
                                                if (token != null && token.length() > 0 && kiddo.equalsIgnoreCase(device.getName())) {
                                                    jsonObject.put("resetNconnect", true);
                                                }
                                            } else {
                                                jsonObject.put("isBeforeConnect", false);
                                            }
                                            jsonObject.put("selectedKiddo", device.getName());
                                            jsonObject.put("disconnectDevice", device.getName());
                                            WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
                                            Log.e(TAG, "KOR: connectFromPairedDevices().deviceDisconnect emitter called " + device.getName());
                                            eventEmitter.emit("deviceDisconnect", writableMap);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onAuthSuccess(BluetoothDevice device) {
                                    Log.e(TAG, "KOR: onAuthSuccess() called " + device.getName());
                                }
                            }
                    );
                } else {
                    callback.invoke(ErrorUtil.getError(Constants.DEVICE_NOT_FOUND_IN_PAIRED_DEVICE, kiddo + " not found in paired device", kiddo));
                }
            } else {
                callback.invoke(ErrorUtil.getError(Constants.EMPTY_DEVICE_NAME, kiddo + " is empty in connectFromPairedDevices()", kiddo));
            }
        } else {
            try {
                callback.invoke(ErrorUtil.getError(Constants.CONNECTION_FAILED, kiddo + " mKiddoSdkManager is null in connectFromPairedDevices()", kiddo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Goes on only when the name is among the SDK's currently connected devices, then runs an
     * ordinary mainConnect. Each failing check reports its own Constants code.
     */
    @ReactMethod
    public void connectFromConnectedDevices(String kiddo, String token, int timer, Callback callback) {
        Log.e(TAG, "KOR: connectFromConnectedDevices() called " + kiddo);
        if (mKiddoSdkManager != null) {
            if (!kiddo.isEmpty()) {
                List<BluetoothDevice> connectedDevices = mKiddoSdkManager.getConnectedDevices();

                if (connectedDevices.size() > 0) {
                    List<String> connectedDeviceList = new ArrayList<>();
                    for (BluetoothDevice device : connectedDevices) {
                        connectedDeviceList.add(device.getName());
                    }

                    if (connectedDeviceList.contains(kiddo)) {
                        mainConnect(kiddo, token, callback, false);
                    } else {
                        Log.e(TAG, "KOR: device not found from connected devices " + kiddo);
                        callback.invoke(ErrorUtil.getError(Constants.DEVICE_NOT_FOUND_IN_CONNECTED_DEVICE, "Device not found " + kiddo + " in connected device list", kiddo));
                    }
                } else {
                    Log.e(TAG, "KOR: No connected devices found " + kiddo);
                    callback.invoke(ErrorUtil.getError(Constants.NO_CONNECTED_DEVICE, "Device not found " + kiddo + " Connected device list is empty.", kiddo));
                }
            } else {
                callback.invoke(ErrorUtil.getError(Constants.EMPTY_DEVICE_NAME, "Device name is empty " + kiddo + " in connectFromConnectedDevices()", kiddo));
            }
        } else {
            try {
                callback.invoke(ErrorUtil.getError(Constants.CONNECTION_FAILED, "Connection Failed with " + kiddo + " mKiddoSdkManager is null in connectFromConnectedDevices()", kiddo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans for the given name (empty for all) and answers once, when scanning stops or fails. The
     * first argument is always an ErrorUtil object whose text tells found from not found. The
     * troubleshoot flag is reset on every outcome.
     */
    @ReactMethod
    public void scanForDeviceName(String kiddo, String token, int timer, Callback callback) {
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.startScan(kiddo, timer, isForTroubleshoot, new KiddoSdkManager.ScanningCallback() {
                @Override
                public void onScanningStarted() {
                    log("onScanningStarted");
                }

                @Override
                public void onScanningStopped(ArrayList<String> devices) {
                    log("onScanningStopped");
                    isForTroubleshoot = false;
                    try {
                        WritableArray writableArray = Arguments.createArray();
                        if (!devices.isEmpty()) {
                            log("device size: " + devices.size());
                            try {
                                for (String device : devices) {
                                    log("device name: " + device);
                                    writableArray.pushString(device);
                                }

                                callback.invoke(ErrorUtil.getError("onScanningStopped", "device found", null), writableArray);
                                Log.e(TAG, "KOR: onScanningStopped devices found in scan lsit");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            log("no device found");
                            Log.e(TAG, "KOR: no devices found in scan list.");

                            // When the scan saw nothing, the names of already connected devices
                            // are returned as found, whatever name was asked for, so a connected
                            // device still shows up.
                            List<BluetoothDevice> connectedDevices = mKiddoSdkManager.getConnectedDevices();
                            if (connectedDevices.size() > 0) {
                                for (BluetoothDevice device : connectedDevices) {
                                    com.lib.kiddoble.util.Log.e(TAG, "onScanningStopped noDeviceFound");
                                    com.lib.kiddoble.util.Log.e(TAG, "onScanningStopped connected device name: " + device.getName());
                                    writableArray.pushString(device.getName());
                                }
                                Log.e(TAG, "KOR: devices found in scan().connected  list.");
                                callback.invoke(ErrorUtil.getError("onScanningStopped", "device found", null), writableArray);
                            } else {
                                Log.e(TAG, "KOR: no devices found in scan().connected devices list.");
                                callback.invoke(ErrorUtil.getError("onScanningStopped", "No device found", null), writableArray);
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onScanningFailed(int error) {
                    log("onScanningFailed with code: " + error);
                    Log.e(TAG, "KOR: Scan().onScanningFailed()");
                    isForTroubleshoot = false;
                    try {

                        WritableArray writableArray = Arguments.createArray();
                        callback.invoke(ErrorUtil.getError("onScanningFailed", "ScanningFailed with errorcode: " + error, null), writableArray);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                isForTroubleshoot = false;
                callback.invoke(ErrorUtil.getError(Constants.CONNECTION_FAILED, "Connection Failed with " + kiddo + " mKiddoSdkManager is null in scanForDeviceName()", null), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like scanForDeviceName, but with at most one scan per name at a time. When a name was
     * asked for and the scan saw other devices but not that one, the callback gets a one-element
     * array with the paired device's name instead of the scan results.
     */
    private void scanIFNotFound(String kiddo, String token, int timer, Callback callback) {
        if (scanningDetails.containsKey(kiddo)) {
            return;
        } else {
            scanningDetails.put(kiddo, true);
        }
        mKiddoSdkManager.startScan(kiddo, timer, isForTroubleshoot, new KiddoSdkManager.ScanningCallback() {
            @Override
            public void onScanningStarted() {
                log("onScanningStarted");
            }

            @Override
            public void onScanningStopped(ArrayList<String> devices) {
                log("onScanningStopped");
                isForTroubleshoot = false;
                // The name is freed before answering, so the callback may start another scan for
                // it.
                scanningDetails.remove(kiddo);
                try {
                    WritableArray writableArray = Arguments.createArray();
                    if (!devices.isEmpty()) {
                        log("device size: " + devices.size());
                        try {
                            for (String device : devices) {
                                log("device name: " + device);
                                writableArray.pushString(device);
                            }

                            if (kiddo != null && !kiddo.isEmpty()) {
                                if (devices.contains(kiddo)) {
                                    callback.invoke(ErrorUtil.getError("onScanningStopped", "device found"), writableArray);
                                } else {
                                    WritableArray array = Arguments.createArray();
                                    // Falls back to the SDK's paired record for the requested
                                    // name.
                                    BluetoothDevice pairedDevice = mKiddoSdkManager.getPairedDevice(kiddo);
                                    array.pushString(pairedDevice.getName());
                                    callback.invoke(ErrorUtil.getError("onScanningStopped", "device found"), array);
                                }
                            } else {
                                callback.invoke(ErrorUtil.getError("onScanningStopped", "device found"), writableArray);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        log("no device found");
                        List<BluetoothDevice> connectedDevices = mKiddoSdkManager.getConnectedDevices();
                        if (connectedDevices.size() > 0) {
                            for (BluetoothDevice device : connectedDevices) {
                                com.lib.kiddoble.util.Log.e(TAG, "onScanningStopped noDeviceFound");
                                com.lib.kiddoble.util.Log.e(TAG, "onScanningStopped connected device name: " + device.getName());
                                writableArray.pushString(device.getName());
                            }

                            callback.invoke(ErrorUtil.getError("onScanningStopped", "device found"), writableArray);
                        } else {
                            callback.invoke(ErrorUtil.getError("onScanningStopped", "No device found"), writableArray);
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onScanningFailed(int error) {
                log("onScanningFailed with code: " + error);
                isForTroubleshoot = false;
                scanningDetails.remove(kiddo);
                try {

                    WritableArray writableArray = Arguments.createArray();
                    callback.invoke(ErrorUtil.getError("onScanningFailed", "ScanningFailed with errorcode: " + error), writableArray);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the auth token from the device's connection. Returns "" when the manager is null or
     * the lookup throws, for example when no connection exists.
     */
    public String getBLEAuthToken(BluetoothDevice bluetoothDevice) {
        String token = "";
        try {
            if (mKiddoSdkManager != null) {
                token = mKiddoSdkManager.getKiddoConnection(bluetoothDevice).getAuthToken();
            }
        } catch (Exception e) {
        }
        return token;
    }

    /**
     * Wraps the token as [{"device": token}], the shape mainConnect sends on success.
     */
    private WritableArray getBLEAuthAsWritableArray(String token) throws JSONException {
        WritableArray writableArray = new WritableNativeArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("device", token);
        WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
        writableArray.pushMap(writableMap);
        return writableArray;
    }

    /**
     * Entry point from JS; always a normal connection, never the charging check.
     */
    @ReactMethod
    public void connect(String kiddo, String token, Callback connectCallback) {
        Log.e(TAG, "KOR: connect() called... DEVICE NAME-" + kiddo);
        mainConnect(kiddo, token, connectCallback, false);
    }

    /**
     * Resets and flashes a paired device's memory through its connection object and answers (null,
     * message) on success. Checks run in order: manager, non-empty name, paired device,
     * connection; each failure has its own Constants code.
     */
    @ReactMethod
    public void resetAndFlashMemory(String kiddo, Callback connectCallback) {
        if (mKiddoSdkManager != null) {
            if (!kiddo.isEmpty()) {
                BluetoothDevice bluetoothDevice = mKiddoSdkManager.getPairedDevice(kiddo);
                if (bluetoothDevice != null) {
                    KiddoConnection kiddoDevice = mKiddoSdkManager.getKiddoConnection(bluetoothDevice);
                    if (kiddoDevice != null) {
                        boolean flashMemoryStatus = kiddoDevice.resetAndFlashMemory();
                        if (flashMemoryStatus) {
                            Log.e(TAG, "KOR: SUCCESS isResetAndMemoreyFlashed-" + flashMemoryStatus);
                            connectCallback.invoke(null, bluetoothDevice.getName() + " 's memory flashed");
                        } else {
                            try {
                                Log.e(TAG, "KOR: FAILURE isResetAndMemoreyFlashed-" + flashMemoryStatus);
                                connectCallback.invoke(ErrorUtil.getError(Constants.MEMORY_NOT_RESET_AND_FLASHED, "Memory didn't flashed and reset for kiddo " + bluetoothDevice.getName(), bluetoothDevice.getName()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            connectCallback.invoke(ErrorUtil.getError(Constants.KIDDO_CONNECTION_NOT_FOUND, "Kiddo connection not found for " + kiddo + " in resetAndFlashMemory()", kiddo));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        connectCallback.invoke(ErrorUtil.getError(Constants.DEVICE_NOT_FOUND_IN_PAIRED_DEVICE, kiddo + " not found in paired device in resetAndFlashMemory()", kiddo));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    connectCallback.invoke(ErrorUtil.getError(Constants.EMPTY_DEVICE_NAME, kiddo + " is empty in resetAndFlashMemory()", kiddo));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                connectCallback.invoke(ErrorUtil.getError(Constants.CONNECTION_FAILED, kiddo + " mKiddoSdkManager is null in resetAndFlashMemory()", kiddo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same chain of checks as resetAndFlashMemory, but calls flashMemory and reports a false
     * result as MEMORY_NOT_FLASHED.
     */
    @ReactMethod
    public void flashMemory(String kiddo, Callback connectCallback) {
        if (mKiddoSdkManager != null) {
            if (!kiddo.isEmpty()) {
                BluetoothDevice bluetoothDevice = mKiddoSdkManager.getPairedDevice(kiddo);
                if (bluetoothDevice != null) {
                    KiddoConnection kiddoDevice = mKiddoSdkManager.getKiddoConnection(bluetoothDevice);
                    if (kiddoDevice != null) {
                        boolean flashMemoryStatus = kiddoDevice.flashMemory();
                        if (flashMemoryStatus) {
                            Log.e(TAG, "KOR: SUCCESS isMemoreyFlashed-" + flashMemoryStatus);
                            connectCallback.invoke(null, bluetoothDevice.getName() + " 's memory flashed");
                        } else {
                            Log.e(TAG, "KOR: FAILURE isMemoreyFlashed-" + flashMemoryStatus);
                            connectCallback.invoke(ErrorUtil.getError(Constants.MEMORY_NOT_FLASHED, "Memory didn't flashed for kiddo " + bluetoothDevice.getName(), bluetoothDevice.getName()));
                        }
                    } else {
                        try {
                            connectCallback.invoke(ErrorUtil.getError(Constants.KIDDO_CONNECTION_NOT_FOUND, "Kiddo connection not found for " + kiddo + " in flashMemory()", kiddo));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        connectCallback.invoke(ErrorUtil.getError(Constants.DEVICE_NOT_FOUND_IN_PAIRED_DEVICE, kiddo + " not found in paired device in flashMemory()", kiddo));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    connectCallback.invoke(ErrorUtil.getError(Constants.EMPTY_DEVICE_NAME, kiddo + " is empty in flashMemory()", kiddo));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                connectCallback.invoke(ErrorUtil.getError(Constants.CONNECTION_FAILED, kiddo + " mKiddoSdkManager is null in flashMemory()", kiddo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same chain of checks for rebootNRF; a false result is reported as NRF_DID_NOT_REBOOTED.
     */
    @ReactMethod
    public void rebootNRF(String kiddo, Callback connectCallback) {
        if (mKiddoSdkManager != null) {
            if (!kiddo.isEmpty()) {
                BluetoothDevice bluetoothDevice = mKiddoSdkManager.getPairedDevice(kiddo);
                if (bluetoothDevice != null) {
                    KiddoConnection kiddoDevice = mKiddoSdkManager.getKiddoConnection(bluetoothDevice);
                    if (kiddoDevice != null) {
                        boolean isNRFRebooted = kiddoDevice.rebootNRF();
                        if (isNRFRebooted) {
                            Log.e(TAG, "KOR: SUCCESS isNRFRebooted-" + isNRFRebooted);
                            connectCallback.invoke(null, bluetoothDevice.getName() + " is rebooted");
                        } else {
                            Log.e(TAG, "KOR: FAILURE isNRFRebooted-" + isNRFRebooted);
                            connectCallback.invoke(ErrorUtil.getError(Constants.NRF_DID_NOT_REBOOTED, "NRF didn't rebooted for kiddo " + bluetoothDevice.getName(), bluetoothDevice.getName()));
                        }
                    }
                } else {
                    try {
                        connectCallback.invoke(ErrorUtil.getError(Constants.DEVICE_NOT_FOUND_IN_PAIRED_DEVICE, kiddo + " not found in paired device in rebootNRF()", kiddo));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    connectCallback.invoke(ErrorUtil.getError(Constants.EMPTY_DEVICE_NAME, kiddo + " is empty in rebootNRF()", kiddo));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                connectCallback.invoke(ErrorUtil.getError(Constants.CONNECTION_FAILED, kiddo + " mKiddoSdkManager is null in rebootNRF()", kiddo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With a valid name it only asks the SDK to read the packet list. The callback is used only
     * for the empty-name and null-manager errors.
     */
    @ReactMethod
    public void readListOfPackets(String kiddo, Callback connectCallback) {
        if (mKiddoSdkManager != null) {
            if (!kiddo.isEmpty()) {
                mKiddoSdkManager.readListOfPackets(kiddo);
            } else {
                try {
                    connectCallback.invoke(ErrorUtil.getError(Constants.EMPTY_DEVICE_NAME, kiddo + " is empty in readListOfPackets()", kiddo));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                connectCallback.invoke(ErrorUtil.getError(Constants.CONNECTION_FAILED, kiddo + " mKiddoSdkManager is null in readListOfPackets()", kiddo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts an SDK connection by name and stores the callback under that name. Normally a 1.5 s
     * poll waits for auth state 4 and a live connection, then answers with the auth token. With
     * isForKiddoInCharging the callback gets the battery level instead, 3 s after the link comes
     * up. Disconnects become events and, while subscribed, flush the sync data.
     */
    @ReactMethod
    public void mainConnect(String kiddo, String token, Callback connectCallback, boolean isForKiddoInCharging) {
        Log.e(TAG, "KOR: mainConnect() called " + kiddo);
        if (mKiddoSdkManager != null) {
            // Tells the SDK which name this connection is for before connecting.
            mKiddoSdkManager.setAddDeviceName(kiddo);
            if(connectCallbacks.containsKey(kiddo))
                connectCallbacks.remove(kiddo);
            connectCallbacks.put(kiddo, connectCallback);
            // Clears the reconnection target, so the reconnection timer stops retrying once a new
            // attempt starts.
            disconnectedDeviceName = "";
            log("Start connecting with device: " + kiddo);
            // The token is passed only when it is non-null, non-empty and of even length: "A1B2"
            // goes through, while "A1B" and null become "".
            mKiddoSdkManager.connect(kiddo, token != null && token.length() > 0 && (token.length() % 2 == 0) ? token : "", isForKiddoInCharging, new KiddoSdkManager.ConnectionCallback() {
                @Override
                public void onDeviceConnected(BluetoothDevice connectedDevice, int connectionState) {
                    Log.e(TAG, "KOR: mainConnect().onDeviceConnected() " + connectedDevice.getName());
                    log("onDeviceConnected " + connectedDevice.getName());
                    Handler handler = new Handler(Looper.getMainLooper());
                    KiddoConnection kiddoDevice = mKiddoSdkManager.getKiddoConnection(connectedDevice);
                    if (isForKiddoInCharging) {
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                handler.removeCallbacks(this);
                                // The connection's charging flag must still be set. It is cleared
                                // first, so any later run finds it false and does nothing.
                                if (kiddoDevice != null && kiddoDevice.isForKiddoInCharging) {
                                    kiddoDevice.isForKiddoInCharging = false;
                                    mKiddoSdkManager.getBatteryLevel(connectedDevice.getName());
                                    kiddoDevice.fetchBatteryLevel((device, status, batteryLevel) -> {
                                        // The battery listener is cleared before answering, and
                                        // the level goes to the callback as its second argument.
                                        kiddoDevice.clearBatteryListener();
                                        connectCallback.invoke(null, batteryLevel);
                                    });
                                }
                            }
                        };
                        // Runs once, 3 s (delay × 2) after the link comes up.
                        handler.postDelayed(runnable, delay * 2);
                    } else {
                        // polls until the device is authenticated and connected
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                handler.postDelayed(this, delay);
                                if (kiddoDevice != null) {

                                    log("kiddoDevice.getAuthState() === " + kiddoDevice.getAuthState());
                                    if (kiddoDevice.getAuthState() == 4 && kiddoDevice.getConnectionState()) {
                                        try {
                                            handler.removeCallbacks(this);
                                            log("Length of connectCallbacks === " + connectCallbacks.size());
                                            if (connectCallbacks.containsKey(connectedDevice.getName())) {

                                                Log.e(TAG, "KOR: device conneted in mainConnect().onDeviceConnected() " + connectedDevice.getName());
                                                // Success passes ErrorUtil.getError("", "") first
                                                // and the token array second. The stored callback is
                                                // then dropped, so a later disconnect is not sent to
                                                // it.
                                                connectCallbacks.get(connectedDevice.getName()).invoke(ErrorUtil.getError("", ""), getBLEAuthAsWritableArray(getBLEAuthToken(connectedDevice)));
                                                connectCallbacks.remove(connectedDevice.getName());
                                            }
                                        } catch (JSONException e) {
                                            handler.removeCallbacks(this);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        };
                        handler.postDelayed(runnable, delay);
                    }
                }

                @Override
                public void onDeviceDisconnected(BluetoothDevice device, int connectionState) {
                    try {
                        logError("onDeviceDisconnected " + device.getName() + " connection state: " + connectionState);
                        Log.e(TAG, "KOR: mainConnect().onDeviceDisconnected() called DEVICE NAME-" + device.getName() + " CONNECTION STATE-" + connectionState);
                        // The device leaves the SDK's connected list first, so later scans and
                        // lookups no longer return it.
                        mKiddoSdkManager.removeFromConnected(device);
                        // In the add-device flow only the name is emitted, and the flush and
                        // countdown cleanup below are skipped.
                        if (!isFromAddDevice) {
                            Log.e(TAG, "KOR: IF");
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("value", false);
                            // Same isBeforeConnect and resetNconnect rules as in
                            // connectFromPairedDevices.
                            String selectedKiddo = isForRestartBand ? device.getName() : getSelectedKiddo();
                            if (selectedKiddo.equals("")) {
                                jsonObject.put("isBeforeConnect", true);
                                if (token != null && token.length() > 0 && kiddo.equalsIgnoreCase(device.getName())) {
                                    jsonObject.put("resetNconnect", true);
                                }
                            } else {
                                jsonObject.put("isBeforeConnect", false);
                            }
                            // Unlike there, the selectedKiddo field here always carries
                            // getSelectedKiddo(), even during a band restart.
                            jsonObject.put("selectedKiddo", getSelectedKiddo());
                            jsonObject.put("disconnectDevice", device.getName());
                            WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
                            eventEmitter.emit("deviceDisconnect", writableMap);
                            disconnectedDeviceName = "";
                            // Cancels the pull-sync countdown without running stopPullToSync; the
                            // flush below sends the data instead.
                            if (pulltosyncTimerTask != null) {
                                String kiddoName = pulltosyncTimerTask.kiddo;
                                com.lib.kiddoble.util.Log.w(TAG, "invalidatePullToSynctimer for device: " + kiddoName);

                                try {
                                    com.lib.kiddoble.util.Log.w(TAG, "cancel PullToSynctimer");
                                    pulltosyncTimerTask.cancel();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                pulltosyncTimerTask = null;
                            }
                            try {
                                com.lib.kiddoble.util.Log.e(TAG, "isHealthDataSubscribed: " + isHealthDataSubscribed);
                                // Queued batches, then the items collected since the last batch go
                                // to JS as getSyncData events before syncData is replaced. The
                                // flag is reset first so later packets are not treated as
                                // subscribed.
                                if (isHealthDataSubscribed) {
                                    isHealthDataSubscribed = false;
                                    sendFinalHealthData();
                                    String healthJson = gson.toJson(syncData);
                                    JSONObject healthObj = new JSONObject(healthJson);
                                    com.lib.kiddoble.util.Log.d(TAG, "on disconnect syncData for react: " + healthJson);
                                    WritableMap syncDataMap = ReactNativeJson.convertJsonToMap(healthObj);
                                    eventEmitter.emit("getSyncData", syncDataMap);
                                    clearSyncData();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.e(TAG, "KOR: ELSE");
                            Log.e(TAG, "KOR: deviceDisconnectWhileConnecting event emitter-" + device.getName());
                            // Emits only the device name string, not a map.
                            eventEmitter.emit("deviceDisconnectWhileConnecting", device.getName());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAuthSuccess(BluetoothDevice device) {
                    try {
                        com.lib.kiddoble.util.Log.e(TAG, "onAuthSuccess callback from interface");
                        com.lib.kiddoble.util.Log.e(TAG, "Device Name: " + device.getName());
                        Log.e(TAG, "KOR: onAuthSuccess callback from interface " + device.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                connectCallback.invoke(ErrorUtil.getError("Connection Failed with " + kiddo, "", kiddo), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the add-device flag both here and in the SDK, creating the SDK manager if initialize
     * has not done so, and clears the SDK's add-device name. The callback gets no arguments.
     */
    @ReactMethod
    public void setIsAddDevice(boolean isAddDevice, Callback callback) {
        Log.e(TAG, "KOR: setIsAddDevice() called... PARAMS isFromAddDevice-" + isAddDevice);
        isFromAddDevice = isAddDevice;
        Log.e(TAG, "KOR: setIsAddDevice() isFromAddDevice-" + isFromAddDevice);
        if (mKiddoSdkManager == null) {
            mKiddoSdkManager = KiddoSdkManager.getInstance(getReactApplicationContext());
        }

        mKiddoSdkManager.setIsFromAddDevice(isFromAddDevice);
        mKiddoSdkManager.setAddDeviceName("");
        callback.invoke();
    }

    /**
     * Answers with the SDK's flag, not the local field. When the manager is null the callback is
     * not invoked.
     */
    @ReactMethod
    public void getIsAddDevice(Callback callback) {
        com.lib.kiddoble.util.Log.d(TAG, "getIsAddDevice: " + isFromAddDevice);
        Log.e(TAG, "KOR: getIsAddDevice() called... " + isFromAddDevice);
        if (mKiddoSdkManager != null) {
            Boolean isAddedKiddoDevice = mKiddoSdkManager.getIsFromAddDevice();
            com.lib.kiddoble.util.Log.w(TAG, "getIsAddDevice: isAdded from kiddoConnection: " + isAddedKiddoDevice);
            Log.e(TAG, "KOR: getIsAddDevice: isAdded from kiddoConnection:-" + isAddedKiddoDevice);
            callback.invoke(isAddedKiddoDevice);
        }
    }

    /**
     * Stops a pull sync silently: the countdown is cancelled and cleared, but no data is sent and
     * notifications stay on or off as they were.
     */
    @ReactMethod
    public void removePullToSyncTimer() {
        if (mKiddoSdkManager != null) {
            com.lib.kiddoble.util.Log.w(TAG, "removePullToSyncTimer");
            if (pulltosyncTimerTask != null) {
                com.lib.kiddoble.util.Log.w(TAG, "removePullToSyncTimer for device: " + pulltosyncTimerTask.kiddo);
                try {
                    pulltosyncTimerTask.cancel();
                } catch (Exception e) {

                }
                pulltosyncTimerTask = null;
            }
        }
    }

    /**
     * Asks the SDK to disconnect every device.
     */
    @ReactMethod
    public void disconnectAll() {
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.disconnectFromAllKiddos();
        }
    }

    /**
     * Asks the SDK to reset every device; any exception is only printed.
     */
    @ReactMethod
    public void resetAllKiddo() {
        try {
            if (mKiddoSdkManager != null) {
                mKiddoSdkManager.resetAllKiddos();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls the SDK's disconnectAll, which is a different SDK call from the one disconnectAll
     * above uses.
     */
    @ReactMethod
    public void deleteAccount() {
        try {
            if (mKiddoSdkManager != null) {
                mKiddoSdkManager.disconnectAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns six hex digits "RRGGBB" into [r, g, b]. Only the first six characters are read, so the
     * string needs at least six. Example: "FF8000" gives [255, 128, 0].
     */
    public int[] getRGB(String hex) {
        int[] rgb = {0, 0, 0};
        for (int i = 0; i < 3; i++) {
            rgb[i] = hexToInt(hex.charAt(2 * i), hex.charAt(2 * i + 1));
        }
        return rgb;
    }

    /**
     * Digits '0'–'9' lie below 0x41 and lose 0x30; letters lose 0x37, so 'A' is 10 and 'F' is 15.
     * Only digits and uppercase A–F map into 0–15; 'f' (0x66) would give 47.
     */
    public int hexToInt(char highDigit, char lowDigit) {
        int r = 0;
        if (highDigit < 0x41) r += (highDigit - 0x30) * 16;
        else r += (highDigit - 0x37) * 16;
        if (lowDigit < 0x41) r += lowDigit - 0x30;
        else r += lowDigit - 0x37;
        return r;
    }

    /**
     * Sets the LEDs of the named device. The "#" is removed before parsing, so "#00FF00" and
     * "00FF00" both give [0, 255, 0].
     */
    @ReactMethod
    public void setLEDsColor(String ledColor, String kiddo) {
        ledColor = ledColor.replace("#", "");
        int[] rgb = getRGB(ledColor);
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.setLedColor(kiddo, rgb[0], rgb[1], rgb[2]);
        }
    }

    /**
     * Same parsing, applied to the selected kiddo.
     */
    @ReactMethod
    public void setLEDColor(String ledColor) {
        ledColor = ledColor.replace("#", "");
        int[] rgb = getRGB(ledColor);
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.setLedColor(getSelectedKiddo(), rgb[0], rgb[1], rgb[2]);
        }
    }

    /**
     * Integer form for Java callers, also aimed at the selected kiddo.
     */
    public void setLEDColor(int r, int g, int b) {
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.setLedColor(getSelectedKiddo(), r, g, b);
        }
    }

    /**
     * Asks the SDK to set the device's clock; nothing is reported back.
     */
    @ReactMethod
    public void setTimeOnDevice(String deviceName) {
        com.lib.kiddoble.util.Log.w(TAG, "setTimeOnDevice for device: " + deviceName);
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.setTime(deviceName);
        }
    }

    /**
     * Reads the level from the SDK and emits it as a batteryLevel event {batteryLevel, kiddoName}.
     * The callback is not used.
     */
    @ReactMethod
    public void getBatteryLevel(String deviceName, Callback callback) {
        try {
            if (mKiddoSdkManager != null) {
                int batteryLevel = mKiddoSdkManager.getBatteryLevel(deviceName);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("batteryLevel", batteryLevel);
                jsonObject.put("kiddoName", deviceName);

                WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
                eventEmitter.emit("batteryLevel", writableMap);

                log("getBatteryLevel: " + batteryLevel);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With isForCharging it connects by name in charging mode, and mainConnect answers with the
     * battery level. Otherwise it looks for a connected device with this name, registers a battery
     * listener and only then requests an update, so the reply reaches that listener. If no
     * connected device matches, the callback is not invoked.
     */
    @ReactMethod
    public void getBandInCharging(String deviceName, boolean isForCharging, Callback callback) {
        if (isForCharging) {
            mainConnect(deviceName, "", callback, isForCharging);
        } else {
            if (mKiddoSdkManager != null) {
                List<BluetoothDevice> connectedDevices = mKiddoSdkManager.getConnectedDevices();
                for (BluetoothDevice device : connectedDevices) {
                    if (device.getName().equals(deviceName)) {
                        KiddoConnection kiddoDevice = mKiddoSdkManager.getKiddoConnection(device);
                        if (kiddoDevice != null) {
                            // The listener removes itself before answering (null, batteryLevel).
                            kiddoDevice.fetchBatteryLevel((batteryDevice, batteryStatus, batteryLevel) -> {
                                kiddoDevice.clearBatteryListener();
                                callback.invoke(null, batteryLevel);
                            });
                            kiddoDevice.updateBatteryLevelForDevice();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Answers (null, [level]) from the SDK; any exception is answered with a NotConnected error
     * instead.
     */
    @ReactMethod
    public void requestBatteryLevel(String deviceName, Callback callback) {
        try {
            if (mKiddoSdkManager != null) {
                int batteryLevel = mKiddoSdkManager.getBatteryLevel(deviceName);
                log("getBatteryLevel: " + batteryLevel);


                WritableArray writableArray = Arguments.createArray();
                writableArray.pushInt(batteryLevel);
                callback.invoke(null, writableArray);
            }

        } catch (Exception e) {
            callback.invoke(ErrorUtil.getError("NotConnected", "NotConnected"), null);
            e.printStackTrace();
        }
    }

    /**
     * Answers with ErrorUtil.getError("", "") and [version]; the version is "" when the manager is
     * null.
     */
    @ReactMethod
    public void getHardwareVersion(String kiddo, Callback callback) {
        String hardwareVersion = "";

        if (mKiddoSdkManager != null) {
            hardwareVersion = mKiddoSdkManager.getHardwareVersion(kiddo);
        }

        WritableArray writableArray = Arguments.createArray();
        writableArray.pushString(hardwareVersion);

        callback.invoke(ErrorUtil.getError("", ""), writableArray);

    }

    /**
     * Emits the version as a firmwareVersion event {version, kiddoName} instead of using the
     * callback.
     */
    @ReactMethod
    public void getFirmwareVersion(String kiddo, Callback callback) {
        Log.e(TAG, "KOR: getFirmwareVersion() called... DEVICE-" + kiddo);
        String version = "";

        if (mKiddoSdkManager != null) {
            version = mKiddoSdkManager.getFirmwareVersion(kiddo);
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", version);
            jsonObject.put("kiddoName", kiddo);
            WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
            Log.e(TAG, "KOR: FIRMWARE VERSION EMITTER VERSION-" + version);
            eventEmitter.emit("firmwareVersion", writableMap);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Answers (null, versionName); a failed package lookup leaves "".
     */
    @ReactMethod
    public void getAppVersion(Callback callback) {
        String version = "";
        try {
            version = getReactApplicationContext().getPackageManager().
                    getPackageInfo(getReactApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        callback.invoke(null, version);
    }

    /**
     * The selection stored in the SDK is what getSelectedKiddo returns. It therefore decides which
     * device setLEDColor, setChildId, RSSI, motion and the disconnect events act on.
     */
    @ReactMethod
    public void selectedKiddoDevice(String kiddo) {
        if (mKiddoSdkManager != null) {
            log("selectedKiddoDevice deviceName: " + kiddo);
            mKiddoSdkManager.setSelectedDevice(kiddo);
        }
    }

    /**
     * Returns "" when no manager exists, which the disconnect handlers treat as before connect.
     */
    public String getSelectedKiddo() {
        if (mKiddoSdkManager != null) {
            return mKiddoSdkManager.getSelectedDeviceName();
        }
        return "";
    }

    /**
     * Applies the id to the selected kiddo, not to a named one.
     */
    @ReactMethod
    public void setChildId(String id) {
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.setChildId(getSelectedKiddo(), id);
        }
    }

    /**
     * Passes straight to connect.
     */
    @ReactMethod
    public void reconnect(String kiddo, String token, Callback callback) {
        com.lib.kiddoble.util.Log.w(TAG, "reconnect device: " + kiddo);
        connect(kiddo, token, callback);
    }

    @ReactMethod
    public void notifySyncComplete(Callback callback) {
        com.lib.kiddoble.util.Log.e(TAG, "notifySyncComplete calling from react ");
    }

    /**
     * Starts a 10 s countdown for kiddo and childId that calls stopPullToSync when it expires. The
     * new task replaces the field without cancelling an older one, so invalidatePullToSynctimer
     * and pullSubscribeHealthData cancel before calling this.
     */
    @ReactMethod
    public void addPullToSyncDataTimer(String kiddo, String childId) {

        if (mKiddoSdkManager != null) {
            try {
                com.lib.kiddoble.util.Log.e(TAG, "addPullToSyncDataTimer for device: " + kiddo + "| child id : " + childId);
                // Scheduled without a period, so it runs once, 10 s from now.
                pulltosyncTimerTask = new PullToSyncTimerTask(kiddo, childId);
                pullToSyncTimer.schedule(pulltosyncTimerTask, pullTosyncDelay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends a pull sync in this order: cancel the pending timer, mark end of sync, switch off
     * health notifications, send the queued batches, then all of syncData as one getSyncData
     * event, then start a fresh SyncData. The events go out even if switching off fails; the
     * remaining count changes only on success.
     */
    @ReactMethod
    public void stopPullToSync(String kiddo, String childId) {

        if (mKiddoSdkManager != null) {
            com.lib.kiddoble.util.Log.w(TAG, "stopPullToSync device: " + kiddo + "| child id : " + childId);
            boolean endOfSyncStatus = false;
            try {
                if (pulltosyncTimerTask != null) {
                    com.lib.kiddoble.util.Log.w(TAG, "stopPullToSync pulltosyncTimerTask cancel");
                    try {
                        pulltosyncTimerTask.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The pull sync ends here, so later packets no longer restart its timer.
                    pulltosyncTimerTask = null;
                }
                // setEndOfSync comes before notifications are switched off; only the result of
                // switching off sets endOfSyncStatus.
                mKiddoSdkManager.setEndOfSync(kiddo, true);
                endOfSyncStatus = mKiddoSdkManager.enableHealthDataNotifications(kiddo, false);
                try {
                    isHealthDataSubscribed = false;
                    // Queued batches go out before the rest of syncData, so JS receives the data
                    // in the order it was collected.
                    sendFinalHealthData();
                    // Gson takes the keys from SyncData's fields, not from the names
                    // manageHealthData writes into its batches.
                    String healthJson = gson.toJson(syncData);
                    JSONObject jsonObject = new JSONObject(healthJson);
                    WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
                    Log.e(TAG, TAG + " stopPullToSync() DATA PASSED at line 1232: " + getCurrentTimeStamp() + " " + new Gson().toJson(jsonObject));

                    Log.e(TAG, "BG: stopPullToSync() DATA-" + new Gson().toJson(jsonObject));

                    eventEmitter.emit("getSyncData", writableMap);
                    // A fresh SyncData follows the emit, so packets that arrive later start a new
                    // collection.
                    clearSyncData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On success, if the scheduler is still running, its next tick emits 0 bytes for kiddo
            // and then stops it, since 0 is below 256.
            if (endOfSyncStatus) {
                try {
                    remainingDataCount = 0;
                    remainingDataDeviceName = kiddo;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Restarts the pull-to-sync timer each time new health data arrives
    public void invalidatePullToSynctimer() {
        // Does nothing while no pull sync runs (no task, or it has ended). A cancelled TimerTask
        // cannot be scheduled again, so addPullToSyncDataTimer builds a new one. stopPullToSync
        // therefore runs only after 10 s without a packet. An empty stored name falls back to the
        // selected kiddo with an empty child id.
        if (mKiddoSdkManager != null) {
            try {
                com.lib.kiddoble.util.Log.e(TAG, "invalidatePullToSynctimer");
                if (pulltosyncTimerTask != null) {
                    String kiddo = pulltosyncTimerTask.kiddo;
                    String childId = pulltosyncTimerTask.childId;
                    if (kiddo != null && !kiddo.equals("")) {
                        com.lib.kiddoble.util.Log.e(TAG, "invalidatePullToSynctimer for kiddo: " + pulltosyncTimerTask.kiddo + "| child id : " + childId);
                        try {
                            pulltosyncTimerTask.cancel();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // Same name and child id, with a new 10 s window.
                        addPullToSyncDataTimer(kiddo, childId);
                    } else {
                        com.lib.kiddoble.util.Log.e(TAG, "invalidatePullToSynctimer for kiddo null" );
                        try {
                            pulltosyncTimerTask.cancel();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        addPullToSyncDataTimer(getSelectedKiddo(), "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swaps in a new, empty SyncData. The handlers read the field on every use, so the next packet
     * lands in the new object.
     */
    public void clearSyncData() {
        syncData = new SyncData();
    }

    /**
     * Countdown task that remembers which device and child a pull sync belongs to. java.util.Timer
     * runs it on its own thread, so run only posts stopPullToSync to the main looper.
     */
    public class PullToSyncTimerTask extends TimerTask {
        private String kiddo;
        private String childId;

        public PullToSyncTimerTask(String kiddo, String childId) {
            this.kiddo = kiddo;
            this.childId = childId;
        }

        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    com.lib.kiddoble.util.Log.e(TAG, "[BLEBridge] Run pulltosyncTimerTask for device: " + kiddo + "| child id : " + childId);
                    stopPullToSync(kiddo, childId);
                }
            });
        }
    }

    /**
     * Shows a toast. The duration goes straight to Toast, which expects LENGTH_SHORT (0) or
     * LENGTH_LONG (1).
     */
    @ReactMethod
    public void show(String message, int duration) {
        Toast.makeText(getReactApplicationContext(), message, duration).show();
    }

    @ReactMethod
    public void getData(Callback callback) {
        callback.invoke("");
    }

    /**
     * Switches RSSI notifications off for the selected kiddo.
     */
    @ReactMethod
    public void stopRSSI() {
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.enableRSSIDataNotification(getSelectedKiddo(), false);
        }
    }

    /**
     * Switches RSSI notifications on for the selected kiddo; readings then arrive as geoFenceRSSI
     * events. The array holds 1 when the request was made and 0 when the manager is null.
     */
    @ReactMethod
    public void getRSSI(Callback callback) {
        WritableArray writableArray = Arguments.createArray();
        int rssiRequested = 0;
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.enableRSSIDataNotification(getSelectedKiddo(), true);
            rssiRequested = 1;
        }

        writableArray.pushInt(rssiRequested);
        callback.invoke(ErrorUtil.getError("", ""), writableArray);
    }


    /**
     * Turns each item's toJsonString into a map, keeping list order.
     */
    private WritableArray getAllDataAsWritableArray(List<com.dranotia.kiddo_single.util.KiddoAllData> list) throws JSONException {
        WritableArray writableArray = new WritableNativeArray();

        for (int i = 0; i < list.size(); i++) {
            com.dranotia.kiddo_single.util.KiddoAllData allData = list.get(i);
            JSONObject jsonObject = new JSONObject(allData.toJsonString());
            WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);
            writableArray.pushMap(writableMap);
        }

        return writableArray;
    }

    /**
     * Debug line through the SDK's logger under this module's tag; logError below prefixes its
     * message with "Error: ".
     */
    public void log(String message) {
        com.lib.kiddoble.util.Log.d(TAG, message);
    }

    public void logError(String message) {
        com.lib.kiddoble.util.Log.e(TAG, "Error: " + message);
    }


    /**
     * Forwards the child list as JSON only when it has entries, so an empty array leaves the SDK's
     * list as it was.
     */
    @ReactMethod
    public void setChildList(ReadableArray array) {
        try {
            log("setChildList: " + array.toString());
            log("setChildList json: " + ReactNativeJson.convertArrayToJson(array));
            if (mKiddoSdkManager != null && array.size() > 0)
                mKiddoSdkManager.setChildList(ReactNativeJson.convertArrayToJson(array));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Answers (null, versionCode as a string); a failed lookup leaves "".
     */
    @ReactMethod
    public void getBuildVersion(Callback callback) {
        try {
            String version = "";
            try {
                version = String.valueOf(getReactApplicationContext().getPackageManager().
                        getPackageInfo(getReactApplicationContext().getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            callback.invoke(null, version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Switches health notifications off before asking the SDK to reset the device.
     */
    @ReactMethod
    public void factoryReset(String kiddo) {
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.enableHealthDataNotifications(kiddo, false);
            mKiddoSdkManager.resetDevice(kiddo);
        }
    }


    /**
     * Read by the disconnect handlers; see isForRestartBand.
     */
    @ReactMethod
    public void setForRestart(Boolean isRestart) {
        isForRestartBand = isRestart;
        Log.e(TAG, "KOR: isForRestartBand is " + isForRestartBand);
    }

    /**
     * Tells the SDK which device the next reset is for.
     */
    @ReactMethod
    public void setForReset(String kiddo) {
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.setIsForResetKiddo(kiddo);
        }
    }

    /**
     * Saves the callback for the listener's onResetDevice, switches health notifications off and
     * lets the SDK connect and reset. Without a manager it answers (null, false) at once.
     */
    @ReactMethod
    public void resetKiddo(String kiddo, Callback resetCallback) {
        try {
            if (mKiddoSdkManager != null) {
                com.lib.kiddoble.util.Log.d(TAG, "resetKiddo: " + " device: " + kiddo);
                // Stored before connectAndReset, so a reply that comes quickly still finds it.
                this.resetCallback = resetCallback;
                mKiddoSdkManager.enableHealthDataNotifications(kiddo, false);
                mKiddoSdkManager.connectAndReset(kiddo);
            } else {
                com.lib.kiddoble.util.Log.d(TAG, "resetKiddo: " + " device: " + "====== " + kiddo);
                resetCallback.invoke(null, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns motion notifications on for the selected kiddo; samples then reach the listener's
     * onMotionDataChanged.
     */
    @ReactMethod
    public void startMotionService() {
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.enableMotionNotifications(getSelectedKiddo(), true);
        }
    }

    @ReactMethod
    public void stopMotionService() {
        if (mKiddoSdkManager != null) {
            mKiddoSdkManager.enableMotionNotifications(getSelectedKiddo(), false);
        }
    }

    /**
     * Appends the JSON text to cacheLog.txt through appendLog.
     */
    @ReactMethod
    public void postBioDataFile(String syncJSON) {
        try {
            appendLog(syncJSON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Answers with the zone id alone, for example "UTC", with no error argument.
     */
    @ReactMethod
    public void getTimeZone(Callback callback) {
        try {
            TimeZone defaultTimeZone = TimeZone.getDefault();
            log(" Timezon id :: " + defaultTimeZone.getID());
            callback.invoke(defaultTimeZone.getID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks on the serial background executor whether any of the twelve SyncData lists has
     * reached 1000 items. If so, it makes room in the queue, appends a snapshot of all lists as
     * one batch and empties every list. Example: the 1000th cache item triggers a batch even when
     * steps holds only 40, and those 40 go into the same batch.
     */
    private void manageHealthData() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (syncData.getActionType().size() >= numberOfDataToBeSent ||
                            syncData.getActivity().size() >= numberOfDataToBeSent ||
                            syncData.getGsrData().size() >= numberOfDataToBeSent ||
                            syncData.getBattery().size() >= numberOfDataToBeSent ||
                            syncData.getCache().size() >= numberOfDataToBeSent ||
                            syncData.getHeartrate().size() >= numberOfDataToBeSent ||
                            syncData.getLog().size() >= numberOfDataToBeSent ||
                            syncData.getSpo2().size() >= numberOfDataToBeSent ||
                            syncData.getSteps().size() >= numberOfDataToBeSent ||
                            syncData.getTemperature().size() >= numberOfDataToBeSent ||
                            syncData.getAdjustedGsrData().size() >= numberOfDataToBeSent ||
                            syncData.getHrCount().size() >= numberOfDataToBeSent
                    ) {
                        Log.e(TAG, TAG + " INITIAL ARRAY LENGTH-" + finalHealthData.length());
                        // With three batches already queued, the oldest is emitted as getSyncData
                        // and removed, so the queue never holds more than three.
                        if (finalHealthData.length() == maxNoOfData) {
                            JSONObject jsonObject = finalHealthData.getJSONObject(0);

                            WritableMap writableMap = ReactNativeJson.convertJsonToMap(jsonObject);

                            Log.e(TAG, TAG + " manageHealthData() DATA PASSED at line 1898: " + getCurrentTimeStamp() + " " + new Gson().toJson(jsonObject));
                            Log.e(TAG, "BG: manageHealthData() DATA-" + new Gson().toJson(jsonObject));
                            eventEmitter.emit("getSyncData", writableMap);
                            finalHealthData.remove(0);
                        }
                        JSONObject jsonObject = new JSONObject();
                        // Each list is copied into a new ArrayList, so emptying the SyncData lists
                        // below leaves the batch intact.
                        jsonObject.put("actionType", new ArrayList<>(syncData.getActionType()));
                        jsonObject.put("activity", new ArrayList<>(syncData.getActivity()));
                        jsonObject.put("battery", new ArrayList<>(syncData.getBattery()));
                        jsonObject.put("cache", new ArrayList<>(syncData.getCache()));
                        jsonObject.put("gsr", new ArrayList<>(syncData.getGsrData()));
                        jsonObject.put("heartRate", new ArrayList<>(syncData.getHeartrate()));
                        jsonObject.put("steps", new ArrayList<>(syncData.getSteps()));
                        jsonObject.put("temperature", new ArrayList<>(syncData.getTemperature()));
                        jsonObject.put("log", new ArrayList<>(syncData.getLog()));
                        jsonObject.put("spo2", new ArrayList<>(syncData.getSpo2()));
                        jsonObject.put("adjustedGSR", new ArrayList<>(syncData.getAdjustedGsrData()));
                        jsonObject.put("hrCount", new ArrayList<>(syncData.getHrCount()));

                        Log.e(TAG, TAG + " BEFORE ARRAY LENGTH at " + getCurrentTimeStamp() + "-" + finalHealthData.length());
                        // Appended at the end, so the queue stays oldest-first for
                        // sendFinalHealthData.
                        finalHealthData.put(jsonObject);
                        Log.e(TAG, TAG + " AFTER ARRAY LENGTH at " + getCurrentTimeStamp() + "-" + finalHealthData.length());
                        // Both branches empty the list, since subList(0, size).clear() removes
                        // every element; a list below 1000 is emptied as well.
                        if (syncData.getActivity().size() < numberOfDataToBeSent) {
                            syncData.getActivity().clear();
                        } else {
                            int size = syncData.getActivity().size();
                            syncData.getActivity().subList(0, size).clear();
                        }

                        if (syncData.getActionType().size() < numberOfDataToBeSent) {
                            syncData.getActionType().clear();
                        } else {
                            int size = syncData.getActionType().size();
                            syncData.getActionType().subList(0, size).clear();
                        }

                        if (syncData.getBattery().size() < numberOfDataToBeSent) {
                            syncData.getBattery().clear();
                        } else {
                            int size = syncData.getBattery().size();
                            syncData.getBattery().subList(0, size).clear();
                        }

                        if (syncData.getCache().size() < numberOfDataToBeSent) {
                            syncData.getCache().clear();
                        } else {
                            int size = syncData.getCache().size();
                            syncData.getCache().subList(0, size).clear();
                        }

                        if (syncData.getGsrData().size() < numberOfDataToBeSent) {
                            syncData.getGsrData().clear();
                        } else {
                            int size = syncData.getGsrData().size();
                            syncData.getGsrData().subList(0, size).clear();
                        }

                        if (syncData.getHeartrate().size() < numberOfDataToBeSent) {
                            syncData.getHeartrate().clear();
                        } else {
                            int size = syncData.getHeartrate().size();
                            syncData.getHeartrate().subList(0, size).clear();
                        }

                        if (syncData.getSteps().size() < numberOfDataToBeSent) {
                            syncData.getSteps().clear();
                        } else {
                            int size = syncData.getSteps().size();
                            syncData.getSteps().subList(0, size).clear();
                        }

                        if (syncData.getTemperature().size() < numberOfDataToBeSent) {
                            syncData.getTemperature().clear();
                        } else {
                            int size = syncData.getTemperature().size();
                            syncData.getTemperature().subList(0, size).clear();
                        }
                        if (syncData.getLog().size() < numberOfDataToBeSent) {
                            syncData.getLog().clear();
                        } else {
                            int size = syncData.getLog().size();
                            syncData.getLog().subList(0, size).clear();
                        }
                        if (syncData.getSpo2().size() < numberOfDataToBeSent) {
                            syncData.getSpo2().clear();
                        } else {
                            int size = syncData.getSpo2().size();
                            syncData.getSpo2().subList(0, size).clear();
                        }

                        if (syncData.getAdjustedGsrData().size() < numberOfDataToBeSent) {
                            syncData.getAdjustedGsrData().clear();
                        } else {
                            int size = syncData.getAdjustedGsrData().size();
                            syncData.getAdjustedGsrData().subList(0, size).clear();
                        }

                        if (syncData.getHrCount().size() < numberOfDataToBeSent) {
                            syncData.getHrCount().clear();
                        } else {
                            int size = syncData.getHrCount().size();
                            syncData.getHrCount().subList(0, size).clear();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Outside the add-device flow, it enables timestamp notifications on the paired device when
     * one is found, marks the subscription and enables health notifications. No countdown is
     * started here, so unless one is already running, the data goes out on disconnect or through
     * an explicit stopPullToSync.
     */
    @ReactMethod
    private void subscribeHealthData(String kiddo, String childId) {
        if (mKiddoSdkManager != null) {
            if (!isFromAddDevice) {
                log("subscribeHealthData: " + kiddo + "| child id : " + childId);
                BluetoothDevice bluetoothDevice = mKiddoSdkManager.getPairedDevice(kiddo);
                if (bluetoothDevice != null) {
                    mKiddoSdkManager.enableTimestampNotifications(bluetoothDevice, true);
                }
                isHealthDataSubscribed = true;
                mKiddoSdkManager.enableHealthDataNotifications(kiddo, true);
            }
        }
    }

    /**
     * Pull form: it marks the subscription, enables health notifications and starts a fresh 10 s
     * countdown. If no packet arrives within 10 s, stopPullToSync ends the sync and sends what was
     * collected.
     */
    @ReactMethod
    private void pullSubscribeHealthData(String kiddo, String childId) {
        if (mKiddoSdkManager != null) {
            log("pullSubscribeHealthData: " + kiddo);

            isHealthDataSubscribed = true;
            mKiddoSdkManager.enableHealthDataNotifications(kiddo, true);
            try {
                // With no task, cancel throws a NullPointerException, which the empty catch
                // absorbs.
                pulltosyncTimerTask.cancel();
            } catch (Exception e) {

            }
            addPullToSyncDataTimer(kiddo, childId);
        }
    }


    @ReactMethod // used to display logs from JS side
    public void displayLog(String message) {
        LogHelper.i("ReactNativeJS", message);
    }

    @ReactMethod
    private void allowNotification() {
    }


    /**
     * BluetoothAdapter.enable and disable return before the state changes, so the callback reports
     * the request, not the final state.
     */
    @ReactMethod
    public void setBluetooth(boolean enable, Callback callback) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null) {
            if (enable) {
                mBluetoothAdapter.enable();
                callback.invoke(null, "Bluetooth is enabled");
            } else {
                mBluetoothAdapter.disable();
                callback.invoke(null, "Bluetooth is disabled");
            }
        } else {
            callback.invoke(ErrorUtil.getError(Constants.BLUETOOTH_ADAPTER_IS_NULL, "BluetoothAdapter is null"));
        }
    }

    @ReactMethod
    public void deleteDevice(Boolean enable) {
    }

    @ReactMethod
    public void setBioData(ReadableArray param, Callback callback) {
    }

    @ReactMethod
    public void getHealthDataFromLocal() {
    }

    /**
     * Answers with the song list as the only argument.
     */
    @ReactMethod
    public void getSongList(Callback callback) {
        try {
            WritableArray songList = mediaUtils.getSongs();
            com.lib.kiddoble.util.Log.d("songList size", songList.size() + "");
            callback.invoke(songList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the id as a long. A non-numeric id throws, the exception is caught, and no answer is
     * sent.
     */
    @ReactMethod
    public void getSongImage(String id, Callback callback) {
        try {
            com.lib.kiddoble.util.Log.d("getSongImage songId", id);
            callback.invoke(null, mediaUtils.getAlbumart(Long.parseLong(id)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads MediaUtils' player fields at call time into one map, passed as the only argument.
     */
    @ReactMethod
    public void getPlayerTime(Callback callback) {
        WritableArray writableArray = Arguments.createArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("duration", mediaUtils.total_duration);
            jsonObject.put("currentPosition", mediaUtils.currentPos);
            jsonObject.put("playedTime", mediaUtils.played_Time);
            jsonObject.put("remainingTime", mediaUtils.remaining_Time);
            jsonObject.put("isSongCompleted", mediaUtils.isSongCompleted);
            callback.invoke(ReactNativeJson.convertJsonToMap(jsonObject));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when called on the thread of the main looper.
     */
    public boolean runningOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Always reports permission as granted: the callback receives ("isGranted", true).
     */
    @ReactMethod
    public void requestPermission(Callback callback) {
        try {
            boolean isSongListPermissionGranted = true;
            WritableMap writableMap = Arguments.createMap();
            writableMap.putBoolean("isGranted", isSongListPermissionGranted);
            WritableArray writableArray = Arguments.createArray();
            writableArray.pushMap(writableMap);
            callback.invoke("isGranted", isSongListPermissionGranted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the text and then a separator line holding the Unix time to kiddoLog/cacheLog.txt,
     * creating the folder and file on first use.
     */
    public void appendLog(String text) {
        File logDirectory = new File(context.getExternalFilesDir(null), "kiddoLog");
        if (!logDirectory.exists()) {
            logDirectory.mkdir();
        }

        BufferedWriter bw = null;
        FileWriter fw = null;
        try {
            File logFile = new File(logDirectory, "cacheLog.txt");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            String line = "\n\n===================== " + DateTimeUtils.getUnixTimeStamp() + " =========================\n\n";
            fw = new FileWriter(logFile, true);
            bw = new BufferedWriter(fw);
            bw.append(text + line);
            bw.newLine();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a high-priority notification with the app label as title and the message as text;
     * tapping it opens MainActivity.
     */
    @ReactMethod
    private void createNotification(String message) {

        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String appName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();

        // The launcher icon is looked up by the name ic_launcher at run time rather than through a
        // generated R field.
        Bitmap icon = BitmapFactory.decodeResource(resources, resources.getIdentifier("ic_launcher", "mipmap", packageName));

        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 is the same for every call, so with FLAG_UPDATE_CURRENT all these
        // notifications share one PendingIntent.
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "notification")
                .setContentTitle(appName)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingActivityIntent)
                .setLargeIcon(icon)
                .setLights(Color.RED, 1000, 300)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_notification_white)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel is created on every call. Android keeps the importance from the first
        // creation and later calls only update the name and description.
        NotificationChannel notificationChannel = new NotificationChannel("notification", "General", importance);
        notificationChannel.setDescription("General app notification");
        notificationChannel.setShowBadge(true);
        notificationChannel.canShowBadge();
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.setImportance(importance);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

        nm.createNotificationChannel(notificationChannel);

        // the last five digits of the current time serve as the notification id
        String timeStamp = String.valueOf(new Date().getTime());
        // Example: a time ending in 04217 gives "04217", parsed as 4217. Ids repeat every 100000
        // ms, so a notification exactly 100 s later with the same ending replaces the earlier one.
        int notificationId = Integer.valueOf(timeStamp.substring(timeStamp.length() - 5));
        nm.notify(notificationId, notification.build());

        com.lib.kiddoble.util.Log.d(TAG, "createNotification success : " + message);
    }

    @ReactMethod
    public void csvToSQL() {
    }
}
