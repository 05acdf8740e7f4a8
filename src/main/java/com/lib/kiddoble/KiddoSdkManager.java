/*
 * Keeps one process-wide manager that scans for Kiddo BLE devices, opens one KiddoConnection per
 * device and forwards commands such as LED, time, notification and reset calls to the matching
 * connection. A scan fills mCachedKiddos with name-to-device entries until a main-looper timeout
 * stops it. The scan may restart up to MAX_SCAN_RETRY times and then reports the names through
 * ScanningCallback. connect looks a name up in that cache, falls back to the bonded-device list,
 * and otherwise scans again and calls itself when the name turns up. Most command methods turn a
 * name into a bonded BluetoothDevice and that device into its entry in mKiddoConnections, doing
 * nothing or returning a default when either lookup fails. Connection outcomes arrive through two
 * KiddoConnectionGattCallbacks instances and the registered KiddoListener, which clear
 * isConnecting and drop map entries on disconnect; getInstance must run first, and clearInstance
 * undoes the registrations made by the constructor.
 */
package com.lib.kiddoble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lib.kiddoble.util.BluetoothUtils;
import com.lib.kiddoble.util.KiddoAllData;
import com.lib.kiddoble.util.KiddoLogData;
import com.lib.kiddoble.util.KiddoSpO2Data;
import com.lib.kiddoble.util.KiddoUnreadData;
import com.lib.kiddoble.util.Log;
import com.lib.kiddoble.util.Prefs;
import com.lib.kiddoble.util.kiddoPartialData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.json.JSONArray;

/**
 * All scan, connection and selection state lives in instance fields of the single object handed
 * out by getInstance, so every caller in the process shares the same maps, flags and retry
 * counter.
 */
public class KiddoSdkManager {
    private static final String TAG = "KiddoSdkManager";
    /**
     * Created on the first getInstance call and set back to null by clearInstance; the next
     * getInstance after that builds a fresh manager and registers its receiver and listener again.
     */
    private static KiddoSdkManager mInstance = null;
    /**
     * Timeout in milliseconds for a smart scan, 15 * 1000 = 15000 ms; the timeout runnable posted
     * by startScan stops the scan after this delay.
     */
    private static final int SMART_SCAN_DURATION = 15 * 1000;
    /**
     * Timeout in milliseconds for every scan that is not a smart scan, 12 * 1000 = 12000 ms.
     */
    private static int SCAN_DURATION = 12 * 1000;
    /**
     * Upper bound on scanCount for retry scans. Starting from 0, a retry scan sets scanCount to 1,
     * each empty timeout restarts it (2, then 3), and at 3 the check scanCount < 3 fails, so at
     * most three scan windows run before onScanningStopped is called.
     */
    private static final int MAX_SCAN_RETRY = 3;
    /**
     * Chosen by each startScan call; picks the filter list and the timeout length, and is passed
     * on unchanged when stopScan restarts a retry scan.
     */
    private boolean isSmartScan;
    /**
     * Counts retry scan windows; startScan adds one when retry is on and resets it to 0 when retry
     * is off, and the scanning callbacks built by connect and connectForReset also zero it when a
     * scan ends.
     */
    private int scanCount = 0;
    /**
     * Set true once the scanner has been started and false by either stopScan; isScanningState
     * reports it.
     */
    private boolean mIsScanning;
    Context context;
    /**
     * One KiddoConnection per device. BluetoothDevice equality is by address, so two device
     * objects for the same address share one entry.
     */
    protected Map<BluetoothDevice, KiddoConnection> mKiddoConnections;
    /**
     * Name-to-device results of the current scan only: startScan clears it, onScanResult fills it,
     * and stopScan turns its keys into the reported name list.
     */
    public Map<String, BluetoothDevice> mCachedKiddos;
    /**
     * Last callback passed to the four-argument startConnectingWithDevice; connectionGattCallbacks
     * forwards connect and disconnect events to it, so a newer connect call redirects events for
     * all devices to the newer callback.
     */
    private ConnectionCallback mConnectionCallback;
    /**
     * Main-looper handler that holds the pending scan timeout; startScan replaces it with a new
     * instance for each scan.
     */
    private Handler mProgressHandler =  new Handler(Looper.getMainLooper());
    // The listener of the running scan; the one-argument stopScan stops it.
    private ScanCallback mRunningScanCallback;
    /**
     * Passed into each new KiddoConnection together with addDeviceName; set through
     * setIsFromAddDevice and setAddDeviceName.
     */
    private boolean isFromAddDevice = false;
    private String addDeviceName = "";
    /**
     * Name of the selected device, with "" meaning none; onScanResult adds this device to the scan
     * results when it is connected, and reset paths clear it.
     */
    private String activeDevice = "";
    /**
     * Names whose health notifications have been enabled; it lets enableHealthDataNotifications
     * skip a second enable and lets a disable walk every subscribed device.
     */
    public ArrayList<String> healthDataSubscribedDevices;
    /**
     * Retry flag of the most recent startScan; both stopScan methods read it to decide whether to
     * scan again.
     */
    Boolean isNeedToRetryScan;
    /**
     * Retry flag used by startSmartScan, so smart scans do not retry.
     */
    Boolean isDefaultNeedToRetryScan = false;
    /**
     * Target name of the current scan. An empty string means no target, in which case stopScan
     * reports whatever was found without retrying for a missing name.
     */
    String deviceNameforScan = "";
    /**
     * True while a connection attempt is under way. The one-argument stopScan returns at once
     * while it is set, and the connection callbacks and KiddoListener set it back to false.
     */
    Boolean isConnecting = false;
    /**
     * Works together with resetDevice: getIsForResetKiddo returns this flag only for the device
     * name stored there.
     */
    public Boolean isForResetKiddo = false;
    /**
     * JSON array whose objects carry "device" and "childId" strings; enableHealthDataNotifications
     * searches it to give a device its child id.
     */
    JSONArray childList;
    String resetDevice = "";
    /**
     * When true, startScan scans without filters and onScanResult keeps only names starting with
     * "Dfu"; the two-argument stopScan clears it at the end of the scan window.
     */
    public boolean isForTroubleshoot = false;

    /**
     * Listen Bluetooth on and off broadcast
     */
    final BroadcastReceiver mBleStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only adapter state changes are handled; they are relayed as a local
            // ON_UPDATE_BLUETOOTH_STATUS_CHANGED broadcast with a boolean
            // EXTRA_DATA_BLUETOOTH_STATUS extra.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Intent intentResult = new Intent("ON_UPDATE_BLUETOOTH_STATUS_CHANGED");
                // Only STATE_OFF and STATE_ON send a broadcast; the transitional turning-on and
                // turning-off states, and the ERROR default, fall through without one.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        log("Bluetooth is turned off");
                        intentResult.putExtra("EXTRA_DATA_BLUETOOTH_STATUS", false);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentResult);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        log("Bluetooth is turned on");
                        intentResult.putExtra("EXTRA_DATA_BLUETOOTH_STATUS", true);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentResult);
                        break;
                }
            }
        }
    };

    /**
     * Prefs is initialised before anything else, the Bluetooth state receiver is registered on the
     * given context, and mKiddoListener is registered through KiddoListenerHelper; clearInstance
     * has to undo both registrations on the same context.
     */
    private KiddoSdkManager(Context context){
        this.context = context;
        Prefs.initPrefs(context);
        mKiddoConnections = new HashMap<>();
        mCachedKiddos = new HashMap<>();
        healthDataSubscribedDevices = new ArrayList<>();
        context.registerReceiver(mBleStateChangedReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        KiddoListenerHelper.registerKiddoListener(context, mKiddoListener);
    }

    /**
     * The context argument is used only when the instance is first created; later calls return the
     * existing manager and ignore the context they pass.
     */
    public static KiddoSdkManager getInstance(Context context){
        if (mInstance == null){
            mInstance = new KiddoSdkManager(context);
        }
        return mInstance;
    }

    /**
     * Unregisters what the constructor registered and drops the static instance, returning null in
     * every case. A second call on the same object would make unregisterReceiver throw
     * IllegalArgumentException, because the receiver is already unregistered. Open connections in
     * mKiddoConnections are not closed here.
     */
    public KiddoSdkManager clearInstance(){
        context.unregisterReceiver(mBleStateChangedReceiver);
        KiddoListenerHelper.unregisterKiddoListener(context, mKiddoListener);
        mInstance = null;
        return null;
    }

    /**
     * Returns "" both for a null name and when no connection exists, so an empty result does not
     * tell the two cases apart.
     */
    public String getFirmwareVersion(final String deviceName) {
        Log.e(TAG, "getFirmwareVersion: " + deviceName );
        if (deviceName == null) {
            Log.e(TAG, "getFirmwareVersion: device is null");
            return "";
        }
        // The name is resolved through the bonded-device list; if the device is not bonded,
        // getPairedDevice returns null and HashMap.get(null) returns null, so the method falls
        // through to "".
        KiddoConnection kiddoConnection = getKiddoConnection(getPairedDevice(deviceName));
        if (kiddoConnection != null) {
            String firmwareVersion = kiddoConnection.getFirmwareVersion();
            Log.e(TAG, "getFirmwareVersion: " + firmwareVersion);
            return firmwareVersion;
        } else {
            Log.e(TAG, "getFirmwareVersion: kiddoConnection is null");
        }
        return "";
    }

    /**
     * Returns true only when a stored entry has the same name and address as the argument and its
     * connection reports getConnectionState() true. A stored but disconnected entry gives false,
     * which makes both startConnectingWithDevice overloads build a new connection for it.
     */
    public boolean isContainDevice(BluetoothDevice bluetoothDevice) {
      Log.w(TAG, "isContainDevice: " + bluetoothDevice.getName() );
        BluetoothUtils.sendLog(this.context, bluetoothDevice, "isContainDevice() called " + bluetoothDevice.getName(), "KOR: LIB");
        printDeviceList();
        for(BluetoothDevice device: mKiddoConnections.keySet()){
            try {
                KiddoConnection kiddoConnection = mKiddoConnections.get(device);
                // Stored devices whose name is null are skipped with a log, and an exception
                // raised for one entry is caught so the remaining entries are still checked.
                if(null != device && null != device.getName()) {
                    if (device.getName().equals(bluetoothDevice.getName()) && device.getAddress().equals(bluetoothDevice.getAddress())) {
                        if (kiddoConnection.getConnectionState()) {
                            Log.e("isContainDevice true", "name: " + bluetoothDevice.getName() + " address: " + bluetoothDevice.getAddress());
                            BluetoothUtils.sendLog(this.context, bluetoothDevice, "isContainDevice true name: " + bluetoothDevice.getName(), "KOR: LIB");
                            return true;
                        }
                    }
                    Log.e("isContainDevice false", "name: " + bluetoothDevice.getName() + " address: " + bluetoothDevice.getAddress());
                    BluetoothUtils.sendLog(this.context, bluetoothDevice, "isContainDevice false name: " + bluetoothDevice.getName(), "KOR: LIB");
                } else {
                    Log.e("isContainDevice", "device is null");
                    BluetoothUtils.sendLog(this.context, bluetoothDevice, "isContainDevice device is null", "KOR: LIB");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Logging only: writes the name and address of every device key in mKiddoConnections.
     */
    public void printDeviceList(){
        for(BluetoothDevice device: mKiddoConnections.keySet()){
            try {
                {
                    Log.e("printDeviceList", "name: " + device.getName() + " address: " + device.getAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets a bonded device that already has a connection: it sends the reset, waits, removes the
     * bond, clears the selected device and drops the map entry. The result is what
     * kiddoConnection.resetDevice() returned, and false covers an unbonded name, a missing
     * connection or any exception.
     */
    public Boolean resetDevice(String deviceName) {
        BluetoothDevice device = getPairedDevice(deviceName);
        try {
            if(null != device) {
                KiddoConnection kiddoConnection = getKiddoConnection(device);
                if (kiddoConnection != null) {
                    // The connection's reset flag is set to false before the reset command is
                    // sent.
                    kiddoConnection.setIsForResetKiddo(false);
                    boolean isResetDone = kiddoConnection.resetDevice();
                    logwarn("resetDevice done? " + isResetDone);
                    // Blocks the calling thread for 1200 ms between the reset write and the bond
                    // removal.
                    Thread.sleep(1200);
                    kiddoConnection.removeBond(device);
                    setSelectedDevice("");
                    // After this removal, name-based calls for this device find no connection
                    // until it is connected again.
                    mKiddoConnections.remove(device);
                    return isResetDone;
                } else {
                    logError("resetDevice failed, KiddoConnection not found");
                    return false;
                }

            } else {
                logError("resetDevice failed, device not found, let connect device to reset");
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Starts the reset connection flow through connectForReset; its boolean result is dropped, any
     * exception is only printed, and a null name does nothing.
     */
    public void connectAndReset(String deviceName){
        if(null != deviceName)
        {
            try {
                connectForReset(deviceName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void enableBatteryLevelNotifications(final BluetoothDevice device, final boolean isEnable) {
        if(null != device) {
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            if (kiddoConnection != null) {
                kiddoConnection.enableBatteryLevelNotifications(isEnable);
            }
        }
    }

    /**
     * Looks first for a bonded device whose connection is STATE_CONNECTED, then falls back to the
     * connection of the device found in the last scan, whatever its state. A null name or no
     * connection in either place yields 0, the same value as a real empty battery.
     */
    public int getBatteryLevel(final String deviceName) {
        if (deviceName != null) {
            Log.d(TAG, "getBatteryLevel for device: " + deviceName);
            KiddoConnection kiddoConnection = getKiddoConnection(getPairedDevice(deviceName));
            if (kiddoConnection != null && kiddoConnection.getConnectionStatus() == BluetoothProfile.STATE_CONNECTED) {
                return kiddoConnection.getBatteryLevel();
            }
            KiddoConnection scannedDeviceConnection = getKiddoConnection(getDeviceFromScannedDeviceList(deviceName));
            if(scannedDeviceConnection != null) {
                return scannedDeviceConnection.getBatteryLevel();
            } else {
                Log.e(TAG, "getBatteryLevel kiddoConnection Null");
            }
        } else {
            Log.e(TAG, "getBatteryLevel device name null");
        }

        return 0;
    }

    /**
     * Returns "" for a null name, an unbonded device or a missing connection.
     */
    public String getHardwareVersion(final String deviceName) {
        if (deviceName != null) {
            KiddoConnection kiddoConnection = getKiddoConnection(getPairedDevice(deviceName));
            if (kiddoConnection != null) {
                return kiddoConnection.getHardwareVersion();
            }
        }
        return "";
    }

    /**
     * Returns "" for a null device or when no connection is stored for it.
     */
    public String getMACAddress(final BluetoothDevice device) {
        if(null != device) {
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            if (kiddoConnection != null) {
                return kiddoConnection.getMACAddress();
            }
        }
        return "";
    }

    /**
     * Works only on a connection whose auth state is 4 and returns false otherwise or for a null
     * device. It always reads the existing timestamp first. On enable it looks up the child id,
     * then writes the enable only once per device name. On disable it turns notifications off for
     * this device and then for every other subscribed device. Repeated enable calls skip the write
     * but still return true.
     */
    public boolean enableHealthDataNotifications(final BluetoothDevice device, final boolean isNeedToEnable) {
        if(null != device) {
            Log.w(TAG, "enableHealthDataNotifications for device: " + device.getName() + " isNeedToEnable?: " + isNeedToEnable);
            BluetoothUtils.sendLog(this.context, device, "enableHealthDataNotifications for device: " + device.getName() + " isNeedToEnable?: " + isNeedToEnable, "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoSdkManager.class.getName() + "/enableHealthDataNotifications()");
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            // auth state 4: authentication completed
            if (kiddoConnection != null && kiddoConnection.getAuthState() == 4) {
                BluetoothUtils.sendLog(this.context, device, "[READ WRITE] enableHealthDataNotifications for device: " + device.getName() + " readAndCheckExistingTimestamp() is going to be called from enableHealthDataNotifications()", "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoSdkManager.class.getName() + "/enableHealthDataNotifications()");
                kiddoConnection.readAndCheckExistingTimestamp();
                if(isNeedToEnable) {
                    if(null != childList && childList.length() > 0) {
                        log("Child list: " + childList.toString());
                        BluetoothUtils.sendLog(this.context, device, "Child list: " + childList.toString(), "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoSdkManager.class.getName() + "/enableHealthDataNotifications()");

                        // An empty string means no entry in childList matched the device name, and
                        // the first matching entry wins.
                        String foundChildId = "";
                        try {
                            for(int i = 0; i< childList.length(); i++) {
                                if(device.getName().equals(childList.getJSONObject(i).getString("device"))) {
                                    foundChildId = childList.getJSONObject(i).getString("childId");
                                    break;
                                }
                            }
                            log("foundChildId: " + foundChildId);
                            BluetoothUtils.sendLog(this.context, device, "foundChildId: " + foundChildId, "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoSdkManager.class.getName() + "/enableHealthDataNotifications()");
                            if(!foundChildId.equals("")) {
                                setChildId(device, foundChildId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The name is added after the write, so a second enable for a subscribed name does
                // nothing here; a false flag always goes to the disable branch.
                if(!healthDataSubscribedDevices.contains(device.getName()) && isNeedToEnable) {
                    kiddoConnection.enableHealthDataNotifications(isNeedToEnable);
                    healthDataSubscribedDevices.add(device.getName());
                } else {
                    if(!isNeedToEnable) {
                        kiddoConnection.enableHealthDataNotifications(isNeedToEnable);
                        healthDataSubscribedDevices.remove(device.getName());
                        // Iterates a copy because each recursive call removes its own name from
                        // healthDataSubscribedDevices. Example: subscribed [K1, K2] and disabling
                        // K1 removes K1, then the copy [K2] triggers a disable of K2, whose own
                        // loop sees an empty copy and stops. A device that is not bonded or not
                        // authenticated keeps its name in the list.
                        for(String deviceName: new ArrayList<>(healthDataSubscribedDevices)) {
                            enableHealthDataNotifications(deviceName, false);
                        }
                    }
                }

            } else {
                logError("kiddo connection is null for device: " + device.getName());
                BluetoothUtils.sendLog(this.context, device, "kiddo connection is null for device: " + device.getName(), "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoSdkManager.class.getName() + "/enableHealthDataNotifications()");
                return false;
            }
        }else{
            logError("device is null");
            BluetoothUtils.sendLog(this.context, device, "device is null", "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoSdkManager.class.getName() + "/enableHealthDataNotifications()");
            return false;
        }
        return true;
    }

    /**
     * Returns true when the name is empty or no connection exists, so an unknown device counts as
     * finished; getEndOfSync returns false for the same cases.
     */
    public boolean isNotifySyncCompleted(String deviceName) {
        if (deviceName != null && !deviceName.equals("")) {
            KiddoConnection kiddoConnection = getKiddoConnection(getPairedDevice(deviceName));
            if (kiddoConnection != null) {
                return kiddoConnection.isEndOfSync;
            }
        }
        return true;
    }

    /**
     * Writes the connection's isEndOfSync field directly; nothing happens for an empty name, an
     * unbonded device or a missing connection.
     */
    public void setEndOfSync(final String deviceName, final boolean isEndOfSync) {

        if (deviceName != null && !deviceName.equals("")) {
            BluetoothDevice device = getPairedDevice(deviceName);
            if (device != null) {
                KiddoConnection kiddoConnection = getKiddoConnection(device);
                if (kiddoConnection != null) {
                    kiddoConnection.isEndOfSync = isEndOfSync;
                    log("setEndOfSync isEndOfSync " + isEndOfSync);
                }
            }
        }
    }

    /**
     * Reads the same isEndOfSync field that setEndOfSync writes, with false for an empty name or a
     * missing device or connection.
     */
    public boolean getEndOfSync(final String deviceName) {

        if (deviceName != null && !deviceName.equals("")) {
            BluetoothDevice device = getPairedDevice(deviceName);
            if (device != null) {
                KiddoConnection kiddoConnection = getKiddoConnection(device);
                if (kiddoConnection != null) {
                    log("getEndOfSync isEndOfSync " + kiddoConnection.isEndOfSync);
                    return kiddoConnection.isEndOfSync;
                }
            }
        }
        return false;
    }

    /**
     * Name-based form that resolves the name through the bonded list; a null Boolean argument
     * throws NullPointerException when it is unboxed.
     */
    public boolean enableHealthDataNotifications(String deviceName, Boolean isNeedToEnable) {
        return enableHealthDataNotifications(getPairedDevice(deviceName), isNeedToEnable.booleanValue());
    }

    /**
     * Ignored without any log unless the connection exists and its auth state is 4.
     */
    public void enableRSSIDataNotification(final String deviceName, final boolean isEnable) {
        if(null != deviceName) {

            KiddoConnection kiddoConnection = getKiddoConnection(getPairedDevice(deviceName));
            if (kiddoConnection != null && kiddoConnection.getAuthState() == 4) {
                kiddoConnection.enableRSSINotifications(isEnable);
            }
        }
    }

    /**
     * Device-keyed form; a device with no stored connection is ignored.
     */
    public void enableTimestampNotifications(final BluetoothDevice device, final boolean isEnable) {
        if(null != device) {
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            if (kiddoConnection != null) {
                kiddoConnection.enableTimeReadNotifications(isEnable);
            }
        }
    }

    /**
     * A missing connection is ignored without a log, unlike the null-name case of setTime below.
     */
    public void enableMotionNotifications(final String deviceName, final boolean isEnable) {
        if(null != deviceName) {
            KiddoConnection kiddoConnection = getKiddoConnection(getPairedDevice(deviceName));
            if (kiddoConnection != null) {
                kiddoConnection.enableMotionNotifications(isEnable);
            }
        }
    }

    /**
     * Asks the device's connection to write the time; an unbonded name or a missing connection
     * does nothing.
     */
    public void setTime(final String deviceName) {
        if(null != deviceName) {
            KiddoConnection kiddoConnection = getKiddoConnection(getPairedDevice(deviceName));
            if(null != kiddoConnection) {
                kiddoConnection.setTimeOnDevice();
            }
        } else {
            Log.d(TAG, "setTime device is null" );
        }
    }

    /**
     * The color bytes are passed through unchanged to the connection; their layout is decided by
     * KiddoConnection.
     */
    public void setLedColor(final String deviceName, final byte[] color) {
        if(null != deviceName) {
            KiddoConnection kiddoConnection = getKiddoConnection(getPairedDevice(deviceName));
            if(null != kiddoConnection) {
                kiddoConnection.setLedColor(color);
            }
        } else {
            Log.d(TAG, "setLedColor device is null" );
        }
    }

    /**
     * Starts the packet list read by enabling its notifications on the connection.
     */
    public void readListOfPackets(final String deviceName) {
        if(null != deviceName) {
            KiddoConnection kiddoConnection = getKiddoConnection(getPairedDevice(deviceName));
            if(kiddoConnection != null) {
                kiddoConnection.enableReadListOfPacketsNotifications(true);
            }
        } else {
            Log.d(TAG, "readListOfPackets device is null" );
        }
    }

    /**
     * Same effect as setConstantLedMode, but the device is found by name through the bonded list.
     */
    public void setLedColor(final String deviceName, int r, int g, int b) {
        if(null != deviceName) {
            KiddoConnection kiddoConnection = getKiddoConnection(getPairedDevice(deviceName));
            if(null != kiddoConnection) {
                kiddoConnection.setConstantLedMode(r, g, b);
            }
        } else {
            Log.d(TAG, "setLedColor device is null" );
        }
    }

    /**
     * Device-keyed constant LED color; like the other device-keyed LED calls it does nothing when
     * no connection is stored.
     */
    public void setConstantLedMode(final BluetoothDevice device, int r, int g, int b) {
        if(null != device) {
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            if(null != kiddoConnection) {
                kiddoConnection.setConstantLedMode(r, g, b);
            }
        }
    }

    /**
     * The slider, opacity and speed values are forwarded unchanged to the connection.
     */
    public void setBreatheLedMode(final BluetoothDevice device, int rgbSliderValue, int opacityValue, int speedValue) {
        if(null != device) {
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            if (kiddoConnection != null) {
                kiddoConnection.setBreatheLedMode(rgbSliderValue, opacityValue, speedValue);
            }
        }
    }

    /**
     * The slider and opacity values are forwarded unchanged to the connection.
     */
    public void setOneShotLedMode(final BluetoothDevice device, int rgbSliderValue, int opacityValue) {
        if(null != device) {
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            if (kiddoConnection != null) {
                kiddoConnection.setOneShotLedMode(rgbSliderValue, opacityValue);
            }
        }
    }

    /**
     * Switches the LED off through the device's connection, logging only when the device itself is
     * null.
     */
    public void turnOffLed(final BluetoothDevice device) {
        if(null != device) {
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            if (kiddoConnection != null) {
                kiddoConnection.turnOffLed();
            }
        } else {
            Log.d(TAG, "turnOffLed device is null" );
        }
    }

    /**
     * The MTU request is sent only if a connection is stored for this device.
     */
    public void requestMtu(final BluetoothDevice device){
        if(null != device) {
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            if(null != kiddoConnection) {
                kiddoConnection.requestMtu();
            }
        }
    }
    /**
     * To cancel scanning after delay
     */
    private Runnable getBleScannerTimeoutRunnable(final ScanningCallback scanningCallback) {
        // Builds a new Runnable on each call; running it goes through the one-argument stopScan,
        // which stops whichever scan mRunningScanCallback holds.
        return new Runnable() {
            @Override
            public void run() {
                log("mBleScannerTimeoutRunnable run");
                stopScan(scanningCallback);
            }
        };
    }

    /**
     * Timeout used by startScan; it stops the exact ScanCallback it captured and then runs the
     * retry-or-report logic of the two-argument stopScan.
     */
    private Runnable getBleScannerTimeoutRunnable(final ScanCallback scanCallback, final ScanningCallback scanningCallback) {
        return new Runnable() {
            @Override
            public void run() {
                log("mBleScannerTimeoutRunnable run");
                BluetoothUtils.sendLog(KiddoSdkManager.this.context, null, "mBleScannerTimeoutRunnable run", "SCAN: " + KiddoSdkManager.class.getName() + "/getBleScannerTimeoutRunnable()");
                stopScan(scanCallback, scanningCallback);
            }
        };
    }

    /**
     * Smart scans use the on-charger service UUID filters, a 15000 ms window and
     * isDefaultNeedToRetryScan, which is false, so they do not retry.
     */
    public void startSmartScan(String deviceName, ScanningCallback scanningCallback){
        startScan(deviceName, isDefaultNeedToRetryScan, scanningCallback, true);
    }

    /**
     * Sets the troubleshoot flag for this scan; the end of its window clears it. Retry is off for
     * this scan.
     */
    public void startScan(String deviceName, int scanTimer, boolean isForTroubleshoot, ScanningCallback scanningCallback){
        // The troubleshoot flag must be set before delegating, because startScan reads it to
        // choose an unfiltered scan and onScanResult reads it to keep "Dfu" names.
        this.deviceNameforScan = deviceName;
        this.isForTroubleshoot = isForTroubleshoot;
        Log.e(TAG, "startScan for device name: " + deviceNameforScan);
        startScan(deviceName, false,  scanningCallback, false);
    }

    /**
     * Start scanning
     * @param isNeedToRetryScan if it is true then the scan is started again when the device is not found, up to MAX_SCAN_RETRY scans
     */
    public void startScan(String deviceName, Boolean isNeedToRetryScan, final ScanningCallback scanningCallback, Boolean isSmartScan) {
        // If the target is already connected, it is reported through onScanningStopped at once and
        // no scan starts.
        BluetoothUtils.sendLog(this.context, null, "", "SCAN: " + KiddoSdkManager.class.getName() + "/startScan()");
        // The check uses only STATE_CONNECTED entries of mKiddoConnections and compares names
        // exactly.
        List<BluetoothDevice> connectedDevices = getConnectedDevices();

        ArrayList<String> deviceNames = new ArrayList<>();
        BluetoothDevice foundDevice = null;
        for (BluetoothDevice device : connectedDevices) {
            if (device == null || device.getName() == null)
                continue;
            // Each connected device with the target name calls onScanningStopped again with the
            // growing list, so two connected devices sharing a name give two callbacks.
            if (device.getName().equals(deviceName)) {
                deviceNames.add(deviceName);
                foundDevice = device;
                BluetoothUtils.sendLog(this.context, device, "ScanningCallback.onScanningStopped()", "SCAN: " + KiddoSdkManager.class.getName() + "/startScan()");
                scanningCallback.onScanningStopped(deviceNames);
            }
        }

        if (deviceNames.size() > 0)
            return;

        this.deviceNameforScan = deviceName;
        mProgressHandler =  new Handler(Looper.getMainLooper());
        // Clearing the cache drops every earlier result, so connect cannot find a device by cache
        // until this scan reports it again.
        mCachedKiddos.clear();
        this.isNeedToRetryScan = isNeedToRetryScan;
        Log.w(TAG, "startScan: isSmartScan: " + isSmartScan );
        this.isSmartScan = isSmartScan;
        // With Bluetooth off the method returns silently after the cache and flags were already
        // updated: no scan, no timeout and no ScanningCallback call.
        if (!BluetoothUtils.isBLEEnabled(context)){
            return;
        }
        Log.e(TAG, "mIsScanning is not running" );
        BluetoothUtils.sendLog(this.context, foundDevice, "mIsScanning is not running", "SCAN: " + KiddoSdkManager.class.getName() + "/startScan()");

        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // All-matches, low-latency, aggressive matching on one advertisement with zero report
        // delay, so each advertisement reaches onScanResult at once instead of in batches.
        final ScanSettings settings = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .setReportDelay(0L)
                .build();
        // Smart scans filter on the on-charger service UUID list and other scans on the general
        // UUID list from Constants.
        final List<ScanFilter> filters = isSmartScan ? BluetoothUtils.scanFilters(Constants.getOnChargerServiceUUIDList(), this.context) : BluetoothUtils.scanFilters(Constants.getUuidList(this.context), this.context);
        final ScanCallback scanCallback = this.getScanCallbackInstance(scanningCallback);
        // Stored so the one-argument stopScan can stop this scan without being handed its
        // callback.
        mRunningScanCallback = scanCallback;
        BluetoothUtils.sendLog(this.context, foundDevice, "BluetoothLeScannerCompat.startScan()", "SCAN: " + KiddoSdkManager.class.getName() + "/startScan()");
        if(isForTroubleshoot){
            // A null filter list scans every nearby advertiser; onScanResult then keeps only names
            // starting with "Dfu".
            scanner.startScan(null, settings, scanCallback);
        }
        else{
            scanner.startScan(filters,settings,scanCallback);
        }

        // Retry scans count up and others reset the count. Example: connect starts a retry scan
        // with scanCount 0, so this one runs as 1; two empty restarts make it 2 and 3, and then
        // stopScan reports instead of retrying.
        if (isNeedToRetryScan)
            scanCount += 1;
        else
            scanCount = 0;
        this.mIsScanning = true;
        log("Start Scanning with scanCount: "+ scanCount);
        BluetoothUtils.sendLog(
                this.context,
                foundDevice,
                "Start Scanning with scanCount: " + scanCount,
                "SCAN: " + KiddoSdkManager.class.getName() + "/startScan()"
        );
        // Posts the timeout that ends this window through the two-argument stopScan; without it
        // the scan would run until something else stopped it.
        try {
            if (isSmartScan)
                mProgressHandler.postDelayed(this.getBleScannerTimeoutRunnable(scanCallback, scanningCallback), SMART_SCAN_DURATION);
            else
                mProgressHandler.postDelayed(this.getBleScannerTimeoutRunnable(scanCallback, scanningCallback), SCAN_DURATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a connection attempt is under way. Otherwise it stops the scan held in
     * mRunningScanCallback, clears the handler and applies the same retry-or-report rules as the
     * timeout path, except that it leaves isForTroubleshoot set.
     */
    public void stopScan(ScanningCallback scanningCallback) {
        if(isConnecting){
            return;
        }
        mIsScanning = false;
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.stopScan(mRunningScanCallback);
        // The handler holds only the running scan's timeout.
        mProgressHandler.removeCallbacksAndMessages(null);
        // The reported names are the keys of the scan cache; the connected-device shortcut in
        // startScan is the only other path that fills a name list.
        ArrayList<String> deviceNames = new ArrayList<>();
        for(String deviceName: this.mCachedKiddos.keySet()){
            Log.w(TAG, "stopScan: device name: " + deviceName );
            if(!deviceNames.contains(deviceName)){
                deviceNames.add(deviceName);
            }
        }
        // No result at all: scan again while retry is on and scanCount is below 3, otherwise
        // report the empty list.
        if (this.mCachedKiddos.isEmpty()) {
            // There are no devices, so retry scanning
            if (isNeedToRetryScan && scanCount < MAX_SCAN_RETRY)
            {
                startScan(deviceNameforScan, true, scanningCallback, this.isSmartScan);
            }
            else {
                scanningCallback.onScanningStopped(deviceNames);
            }
        } else if (!deviceNameforScan.isEmpty() && !this.mCachedKiddos.containsKey(deviceNameforScan)) {
            // Kiddo not found but there are other devices, so retry scanning
            if (isNeedToRetryScan && scanCount < MAX_SCAN_RETRY)
            {
                startScan(deviceNameforScan, true, scanningCallback, this.isSmartScan);
            }
            else {
                scanningCallback.onScanningStopped(deviceNames);
            }
        }
        else if (!deviceNameforScan.isEmpty() && !this.mCachedKiddos.containsKey(deviceNameforScan)) {
            // Kiddo not found but there are other devices, so retry scanning
            if (isNeedToRetryScan && scanCount < MAX_SCAN_RETRY)
            {
                startScan(deviceNameforScan, true, scanningCallback, this.isSmartScan);
            }
            else {
                scanningCallback.onScanningStopped(deviceNames);
            }
        }
        else {
            // Reached when the target name was found or no target was set; the full name list is
            // reported.
            scanningCallback.onScanningStopped(deviceNames);
            log("Stop Scanning Kiddo found device name: " + deviceNameforScan);
        }
    }

    /**
     * Timeout path for a scan started by startScan. It stops the given ScanCallback, clears the
     * troubleshoot flag and then either restarts a retry scan or reports the names. Example:
     * target "K1", cache {"K2"}, retry on and scanCount 1 gives a new scan with scanCount 2; with
     * scanCount 3 the callback receives ["K2"].
     */
    public void stopScan(ScanCallback scanCallback, ScanningCallback scanningCallback) {
        mIsScanning = false;
        isForTroubleshoot = false;
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        BluetoothUtils.sendLog(this.context, null, "BluetoothLeScannerCompat.stopScan()", "SCAN: " + KiddoSdkManager.class.getName() + "/stopScan()");
        scanner.stopScan(scanCallback);
        mProgressHandler.removeCallbacks(this.getBleScannerTimeoutRunnable(scanningCallback));
        ArrayList<String> deviceNames = new ArrayList<>();
        for(String deviceName: this.mCachedKiddos.keySet()){
            Log.w(TAG, "stopScan: device name: " + deviceName );
            BluetoothUtils.sendLog(this.context, null, "stopScan: device name: " + deviceName, "SCAN: " + KiddoSdkManager.class.getName() + "/");
            if(!deviceNames.contains(deviceName)){
                deviceNames.add(deviceName);
            }
        }

        // A retry passes true to startScan, which increments scanCount and posts a fresh timeout,
        // so the chain ends once scanCount reaches MAX_SCAN_RETRY.
        if (this.mCachedKiddos.isEmpty()) {
            // There are no devices, so retry scanning
            if (isNeedToRetryScan && scanCount < MAX_SCAN_RETRY) {
                this.startScan(this.deviceNameforScan, true, scanningCallback, this.isSmartScan);
            } else {
                scanningCallback.onScanningStopped(deviceNames);
            }
        } else if (!this.deviceNameforScan.isEmpty() && !this.mCachedKiddos.containsKey(deviceNameforScan)) {
            // Kiddo not found but there are other devices, so retry scanning
            if (isNeedToRetryScan && scanCount < MAX_SCAN_RETRY) {
                this.startScan(this.deviceNameforScan, true, scanningCallback, this.isSmartScan);
            } else {
                scanningCallback.onScanningStopped(deviceNames);
            }
        } else {
            scanningCallback.onScanningStopped(deviceNames);
            log("Stop Scanning Kiddo found device name: " + deviceNameforScan);
            BluetoothUtils.sendLog(this.context, null, "Stop Scanning Kiddo found device name: " + deviceNameforScan, "SCAN: " + KiddoSdkManager.class.getName() + "/stopScan()");
        }
    }

    /**
     * The callback caches named devices by prefix: "Dfu" in troubleshoot mode and "K" otherwise. A
     * newer advertisement for a name replaces the older device object. Exceptions thrown while
     * handling a result are caught, so one bad result does not stop the scan.
     */
    private ScanCallback getScanCallbackInstance(final ScanningCallback scanningCallback){
        return new ScanCallback() {
            @Override
            public void onScanResult(final int callbackType, final ScanResult result) {
                BluetoothDevice device = result.getDevice();
                if (device != null && device.getName() != null) {
                    Log.w("onScanResult found device name", device.getName() + " >>> address: "+ device.getAddress());
                }
                try {
                    // ExtendedBluetoothDevice wraps the scan result, and results whose device has
                    // no name are dropped before any caching.
                    ExtendedBluetoothDevice scannedDevice = new ExtendedBluetoothDevice(result);
                    if (scannedDevice.device.getName() == null) return;
                    if (isForTroubleshoot) {
                        BluetoothUtils.sendLog(context, null, "DFU: DEVICE NAME-" + scannedDevice.device.getName(), KiddoSdkManager.class.getName() + "/onScanResult()");
                        if (scannedDevice.device.getName().startsWith("Dfu")) {
                            if (mCachedKiddos.containsKey(scannedDevice.device.getName())) {
                                mCachedKiddos.remove(scannedDevice.device.getName());
                            }
                            // Removing before putting leaves a single entry per name that holds
                            // the latest device object.
                            mCachedKiddos.put(scannedDevice.device.getName(), scannedDevice.device);

                            // On a non-smart scan, once a matching advertisement was cached, the
                            // selected device is added from the bonded list if it is connected and
                            // not already cached, so it appears in the reported names.
                            if (!activeDevice.equals("")) {
                                if (isConnected(getPairedDevice(activeDevice))) {
                                    if (!isSmartScan && !mCachedKiddos.containsKey(activeDevice)) {
                                        mCachedKiddos.put(activeDevice, getPairedDevice(activeDevice));
                                    }
                                }
                            }
                        }
                    }
                    else {
                        if (scannedDevice.device.getName().startsWith("K")) {
                            if (mCachedKiddos.containsKey(scannedDevice.device.getName())) {
                                mCachedKiddos.remove(scannedDevice.device.getName());
                            }
                            mCachedKiddos.put(scannedDevice.device.getName(), scannedDevice.device);
                            if (!activeDevice.equals("")) {
                                if (isConnected(getPairedDevice(activeDevice))) {
                                    if (!isSmartScan && !mCachedKiddos.containsKey(activeDevice)) {
                                        mCachedKiddos.put(activeDevice, getPairedDevice(activeDevice));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onScanFailed(final int errorCode) {
                logError("BLE Scan Failed with code " + errorCode);
                Intent intent = new Intent("ACTION_BLESCAN_FAILED");
                intent.putExtra("EXTRA_DATA", errorCode);
                intent.putExtra("EXTRA_DEVICE_NAME", deviceNameforScan);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            /**
             * Callback when batch results are delivered.
             *
             * @param results List of scan results that are previously scanned.
             */
            @Override
            public void onBatchScanResults(final List<ScanResult> results) {

            }
        };
    }

    /**
     * Return whether the BLE is currently scanning
     * @return mIsScanning
     */
    public boolean isScanningState() {
        // Reflects the flag set by startScan and cleared by either stopScan, not a query of the
        // scanner itself.
        return mIsScanning;
    }

    /**
     * Tries three sources in order: the last scan's cache, then the bonded devices, then a new
     * retry scan. A found device goes to startConnectingWithDevice and that result is returned.
     * The scan branch returns false at once; the later outcome comes only through connectCallback,
     * and nothing calls it when the scan finds nothing.
     */
    public boolean connect(final String deviceName, final String token, final boolean isForAddDevice, final ConnectionCallback connectCallback) {
        try {
            BluetoothDevice foundDevice = getDeviceFromScannedDeviceList(deviceName);
            if (null != foundDevice) {
                Log.w(TAG, "connect device found: " + foundDevice.getName());
                BluetoothUtils.sendLog(this.context, foundDevice, "connect device found: " + foundDevice.getName(), "SCAN: " + KiddoSdkManager.class.getName() + "/connect()");
                return startConnectingWithDevice(foundDevice, token ,isForAddDevice,  connectCallback);
            } else {
                Log.d(TAG, "scanned device not found, now find from paired device list");
                BluetoothUtils.sendLog(this.context, foundDevice, "scanned device not found, now find from paired device list", "SCAN" + KiddoSdkManager.class.getName() + "/connect()");
                foundDevice = getPairedDevice(deviceName);
                if (foundDevice != null) {
                    return startConnectingWithDevice(foundDevice, token, isForAddDevice, connectCallback);
                } else {
                    // The retry scan runs up to three windows. When it reports the target name,
                    // connect is called again and now finds the device in the refreshed cache.
                    startScan(deviceName, true, new ScanningCallback() {
                        @Override
                        public void onScanningStarted() {
                            log("onScanningStarted");
                        }

                        @Override
                        public void onScanningStopped(ArrayList<String> deviceNames) {
                            // Zeroing the counter here lets the next retry scan start a full set
                            // of windows instead of inheriting the count from this one.
                            scanCount = 0;
                            log("onScanningStopped");
                            if (!deviceNames.isEmpty()) {
                                for (String scannedName : deviceNames) {
                                    log("device name: " + scannedName);
                                    if (scannedName.equals(deviceName)) {
                                        // The recursive call's boolean result is not used; success
                                        // shows only through the connection callbacks.
                                        connect(scannedName, token, isForAddDevice, connectCallback);
                                    }
                                }
                            } else {
                                logError("no device found during scan");
                            }
                        }
                        @Override
                        public void onScanningFailed(int errorCode) {
                            logError("onScanningFailed errorCode: " + errorCode);
                            Intent intent = new Intent("ACTION_BLESCAN_FAILED");
                            intent.putExtra("EXTRA_DATA", errorCode);
                            intent.putExtra("EXTRA_DEVICE_NAME", deviceNameforScan);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }

                    }, false);
                    return false;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same three-step lookup as connect, but a found device goes to the reset overload of
     * startConnectingWithDevice with an empty token, so the connection uses
     * resetConnectionGattCallbacks.
     */
    public boolean connectForReset(final String deviceName) {
        try {
            BluetoothDevice foundDevice = getDeviceFromScannedDeviceList(deviceName);
            if (null != foundDevice) {
                Log.w(TAG, "connectForReset device found: " + foundDevice.getName());
                BluetoothUtils.sendLog(this.context, null, "connectForReset device found: " + foundDevice.getName(), "RESET: " + KiddoSdkManager.class.getName() + "/connectForReset()");
                return startConnectingWithDevice(foundDevice, "");
            } else {
                Log.d(TAG, "connectForReset scanned device not found, now find from paired device list");
                BluetoothUtils.sendLog(this.context, foundDevice, "connectForReset scanned device not found, now find from paired device list", "RESET: " + KiddoSdkManager.class.getName() + "/connectForReset()");
                foundDevice = getPairedDevice(deviceName);
                if (foundDevice != null) {
                    return startConnectingWithDevice(foundDevice, "");
                } else {
                    startScan(deviceName, true, new ScanningCallback() {
                        @Override
                        public void onScanningStarted() {
                            log("onScanningStarted connectForReset");
                            BluetoothUtils.sendLog(KiddoSdkManager.this.context, null, "onScanningStarted connectForReset", "RESET: " + KiddoSdkManager.class.getName() + "/connectForReset()");
                        }

                        @Override
                        public void onScanningStopped(ArrayList<String> deviceNames) {
                            // Resets the retry counter for later scans, in the same way as the
                            // callback inside connect.
                            scanCount = 0;
                            log("onScanningStopped connectForReset");
                            BluetoothUtils.sendLog(KiddoSdkManager.this.context, null, "onScanningStopped connectForReset", "RESET: " + KiddoSdkManager.class.getName() + "/connectForReset()");
                            if (!deviceNames.isEmpty()) {
                                for (String scannedName : deviceNames) {
                                    log("connectForReset device name: " + scannedName);
                                    BluetoothUtils.sendLog(KiddoSdkManager.this.context, null, "connectForReset device name: " + scannedName, "RESET: " + KiddoSdkManager.class.getName() + "/connectForReset()");
                                    if (scannedName.equals(deviceName)) {
                                        // Calls connectForReset again, which now finds the device
                                        // in the cache filled by this scan.
                                        connectForReset(scannedName);
                                    }
                                }
                            } else {
                                logError("connectForReset no device found during scan");
                                BluetoothUtils.sendLog(KiddoSdkManager.this.context, null, "connectForReset no device found during scan", "RESET: " + KiddoSdkManager.class.getName() + "/connectForReset()");
                            }
                        }
                        @Override
                        public void onScanningFailed(int errorCode) {
                            logError("connectForReset onScanningFailed errorCode: " + errorCode);
                            BluetoothUtils.sendLog(KiddoSdkManager.this.context, null, "connectForReset onScanningFailed errorCode: " + errorCode, "RESET: " + KiddoSdkManager.class.getName() + "/connectForReset()");
                        }

                    }, false);
                    return false;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Start connecting with the device for a reset, using the reset connection callbacks
     * @param bluetoothDevice The device to attempt connection
     * @return true if connection started or the device is already connected, else false
     */
    public boolean startConnectingWithDevice(BluetoothDevice bluetoothDevice, String token) {
        // Constructing the KiddoConnection is the only step taken to connect here, using
        // resetConnectionGattCallbacks with the reset flag true and the charging flag false.
        if(bluetoothDevice != null) {
            try {
                Log.w(TAG, "reset startConnectingWithDevice: " + bluetoothDevice.getName() );
                BluetoothUtils.sendLog(this.context, bluetoothDevice, "reset startConnectingWithDevice: " + bluetoothDevice.getName(), "RESET: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");

                Boolean isForReset = true;
                Log.w(TAG, "isForReset: " + isForReset + " device: " + bluetoothDevice.getName() );
                BluetoothUtils.sendLog(this.context, bluetoothDevice, "isForReset: " + isForReset + " device: " + bluetoothDevice.getName(), "RESET: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");

                // A device with no stored entry, or with an entry that is not connected, gets a
                // new reset connection that replaces any old map entry for it.
                if (!isContainDevice(bluetoothDevice)) {
                    Log.w(TAG, "for reset isContainDevice Not lets connect now " + bluetoothDevice.getName() );
                    BluetoothUtils.sendLog(this.context, bluetoothDevice, "for reset isContainDevice Not lets connect now " + bluetoothDevice.getName(), "RESET: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");
                    isConnecting = true;
                    mKiddoConnections.put(bluetoothDevice, new KiddoConnection(context, token, bluetoothDevice, resetConnectionGattCallbacks, true, isFromAddDevice, addDeviceName, false));
                    return true;
                } else {
                    Log.w(TAG, "reset startConnectingWithDevice: " + bluetoothDevice.getName() );
                    BluetoothUtils.sendLog(this.context, bluetoothDevice, "reset startConnectingWithDevice: " + bluetoothDevice.getName(), "RESET: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");
                    // The device is stored and connected: scan the entries for a name-and-address
                    // match. A connecting entry returns false, status 3 replaces the connection,
                    // and a connected entry is marked for reset and has its services discovered
                    // again.
                    for (BluetoothDevice device : mKiddoConnections.keySet()) {
                        if (isDeviceMatch(device, bluetoothDevice)) {
                            KiddoConnection kiddoConnection = getKiddoConnection(device);
                            if (kiddoConnection.getConnectionStatus() == BluetoothProfile.STATE_CONNECTING) {
                                isConnecting = true;
                                Log.w(TAG, "connection is already in process reset");
                                BluetoothUtils.sendLog(KiddoSdkManager.this.context, bluetoothDevice, "connection is already in process reset", "RESET: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");
                                return false;
                            } else if (kiddoConnection.getConnectionStatus() == 3) {
                                // status 3: disconnected
                                isConnecting = true;
                                 // Replacing the entry while iterating keySet is allowed only
                                 // because the loop breaks right after; continuing the iteration
                                 // would throw ConcurrentModificationException.
                                 mKiddoConnections.remove(bluetoothDevice);
                                 mKiddoConnections.put(bluetoothDevice, new KiddoConnection(context, token, bluetoothDevice, resetConnectionGattCallbacks, true, isFromAddDevice, addDeviceName, false));
                            } else if (kiddoConnection.getConnectionStatus() == BluetoothProfile.STATE_CONNECTED) {
                                log("device already connected for reset" + bluetoothDevice.getName());
                                BluetoothUtils.sendLog(KiddoSdkManager.this.context, bluetoothDevice, "device already connected for reset" + bluetoothDevice.getName(), "RESET: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");
                                kiddoConnection.isForResetKiddo = true;
                                kiddoConnection.discoverServices();
                                isConnecting = false;
                                return true;
                            }
                            // After the status-3 replacement the loop ends here and the method
                            // returns false, even though a new connection was created.
                            break;
                        } else {
                            // A stored device that does not match clears isConnecting while the
                            // search goes on.
                            isConnecting = false;
                        }
                    }
                }

            } catch (Exception e) {
                android.util.Log.e(TAG, "ERROR MESSAGE: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Start connecting with the device, or report auth success if it is already connected
     * @param bluetoothDevice The device to attempt connection
     * @return true if connection started or the device is already connected, else false
     */
    public boolean startConnectingWithDevice(BluetoothDevice bluetoothDevice, String token, boolean isForKiddoInCharging, ConnectionCallback connectCallback) {
        BluetoothUtils.sendLog(this.context, bluetoothDevice, "startConnectingWithDevice() called-" + bluetoothDevice.getName(), "KOR: LIB");
        if(bluetoothDevice != null) {
            try {
                BluetoothUtils.sendLog(this.context, bluetoothDevice, "startConnectingWithDevice: " + bluetoothDevice.getName(), "CONNECT: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");
                // Stored before any check, so even a call that ends up returning false replaces
                // the callback that receives later connect and disconnect events.
                mConnectionCallback = connectCallback;
                Log.w(TAG, "isForResetKiddo: " + isForResetKiddo + " device: " + bluetoothDevice.getName() );
                BluetoothUtils.sendLog(this.context, bluetoothDevice, "isForResetKiddo: " + isForResetKiddo + " device: " + bluetoothDevice.getName(), "CONNECT: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");
                if (!isContainDevice(bluetoothDevice)) {
                    Log.w(TAG, "isContainDevice Not lets connect now " + bluetoothDevice.getName() );
                    BluetoothUtils.sendLog(this.context, bluetoothDevice, "isContainDevice Not lets connect now " + bluetoothDevice.getName(), "KOR: LIB");
                    isConnecting = true;
                    // The reset flag comes from getIsForResetKiddo, so it is true only for the
                    // device name last given to setIsForResetKiddo.
                    mKiddoConnections.put(bluetoothDevice, new KiddoConnection(context, token, bluetoothDevice, connectionGattCallbacks, getIsForResetKiddo(bluetoothDevice.getName()), isFromAddDevice, addDeviceName, isForKiddoInCharging));
                    return true;
                } else {
                    Log.w(TAG, "startConnectingWithDevice: " + bluetoothDevice.getName() );
                    BluetoothUtils.sendLog(this.context, bluetoothDevice, "startConnectingWithDevice: " + bluetoothDevice.getName(), "CONNECT: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");
                    for (BluetoothDevice device : mKiddoConnections.keySet()) {
                        if (isDeviceMatch(device, bluetoothDevice)) {
                            KiddoConnection kiddoConnection = getKiddoConnection(device);
                            // Returns false without touching the existing attempt, so the caller
                            // waits for that attempt's callbacks.
                            if (kiddoConnection.getConnectionStatus() == BluetoothProfile.STATE_CONNECTING) {
                                BluetoothUtils.sendLog(this.context, device, "CONNECTION STATUS-1 (Connecting) ", "CONNECT: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");
                                isConnecting = true;
                                Log.w(TAG, "connection is already in process");
                                BluetoothUtils.sendLog(this.context, bluetoothDevice, "connection is already in process", "KOR: LIB");
                                BluetoothUtils.sendLog(this.context, device, "connection is already in process", "CONNECT: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");
                                return false;
                            } else if (kiddoConnection.getConnectionStatus() == 3) {
                                BluetoothUtils.sendLog(this.context, device, "CONNECTION STATUS-3 (Disconnected) ", "CONNECT: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");
                                Log.w(TAG, "CONNECTION STATUS-3 (Disconnected) /startConnectingWithDevice()");
                                BluetoothUtils.sendLog(this.context, bluetoothDevice, "CONNECTION STATUS-3 (Disconnected) /startConnectingWithDevice()", "KOR: LIB");
                                isConnecting = true;
                                 // The stale disconnected connection is swapped for a new one; the
                                 // break below ends the keySet loop, so the change to the map is
                                 // not followed by further iteration.
                                 mKiddoConnections.remove(bluetoothDevice);
                                 mKiddoConnections.put(bluetoothDevice, new KiddoConnection(context, token, bluetoothDevice, connectionGattCallbacks, getIsForResetKiddo(bluetoothDevice.getName()), isFromAddDevice, addDeviceName, isForKiddoInCharging));
                            } else if (kiddoConnection.getConnectionStatus() == BluetoothProfile.STATE_CONNECTED) {

                                BluetoothUtils.sendLog(this.context, device, "device already connected " + bluetoothDevice.getName() + " with CONNECTION STATUS-2 (Connected) ", "CONNECT: " + KiddoSdkManager.class.getName() + "/startConnectingWithDevice()");
                                log("device already connected " + bluetoothDevice.getName());
                                android.util.Log.w(TAG, "device already connected " + bluetoothDevice.getName());
                                BluetoothUtils.sendLog(KiddoSdkManager.this.context, bluetoothDevice, "LIB device already connected " + bluetoothDevice.getName(), "KOR: LIB");

                                // An already connected device is not reconnected; instead a local
                                // ACTION_AUTH_SUCCESS_ broadcast with EXTRA_DATA 0 and the device
                                // is sent, and true is returned.
                                Intent broadCastIntent = new Intent("ACTION_AUTH_SUCCESS_");
                                broadCastIntent.putExtra("EXTRA_DATA", 0);
                                broadCastIntent.putExtra("EXTRA_DEVICE", bluetoothDevice);
                                LocalBroadcastManager.getInstance(KiddoSdkManager.this.context).sendBroadcast(broadCastIntent);

                                isConnecting = false;

                                return true;
                            }
                            break;
                        } else {
                            isConnecting = false;
                        }
                    }
                }

            } catch (Exception e) {
                String err = e.getMessage();
                android.util.Log.e(TAG, "ERROR MESSAGE: " + err);
                BluetoothUtils.sendLog(this.context, bluetoothDevice, "ERROR MESSAGE: " + err + " startConnectingWithDevice() Exception", "KOR: LIB");
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public void reconnect(final String deviceName, final String bleToken, final ConnectionCallback reconnectCallback) {
    }

    /**
     * Both name and address must be equal; a null name on the first device throws
     * NullPointerException, which the calling methods catch.
     */
    private boolean isDeviceMatch(BluetoothDevice d1, BluetoothDevice d2){
        if(d1.getName().equals(d2.getName()) && d1.getAddress().equals(d2.getAddress())){
            Log.e("isDeviceMatch true", "name: " + d2.getName() + " address: " + d2.getAddress());
            BluetoothUtils.sendLog(this.context, d1, "isDeviceMatch true name: " + d2.getName() + " address: " + d2.getAddress(), "CONNECT: " + KiddoSdkManager.class.getName() + "/isDeviceMatch()");
            return true;
        } else {
            Log.e("isDeviceMatch false", "name: " + d2.getName() + " address: " + d2.getAddress());
            BluetoothUtils.sendLog(this.context, d1, "isDeviceMatch false name: " + d2.getName() + " address: " + d2.getAddress(), "CONNECT: " + KiddoSdkManager.class.getName() + "/isDeviceMatch()");
            return false;
        }
    }

    /**
     * Compares only addresses, so a device with the same address but a different name still counts
     * as added.
     */
    private boolean isAdded(Kiddo kiddo, ArrayList<BluetoothDevice> connectedDevices) {
        for (BluetoothDevice device : connectedDevices) {
            if (kiddo.getDeviceAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for a null device or a device with no stored connection; otherwise it is the
     * connection's own getConnectionState().
     */
    public boolean isConnected(final BluetoothDevice device){
        if(null != device) {
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            if(null != kiddoConnection){
                return kiddoConnection.getConnectionState();
            }else {
                return false;
            }
        }else {
            return false;
        }
    }

    /**
     * Plain map lookup by device equality, that is by address; a null or unknown device yields
     * null.
     */
    public KiddoConnection getKiddoConnection(BluetoothDevice bluetoothDevice) {
        return mKiddoConnections.get(bluetoothDevice);
    }

    /**
     * Asks every stored connection to disconnect and then empties the map at once, without waiting
     * for the disconnect callbacks.
     */
    public void disconnectFromAllKiddos() {
        for(BluetoothDevice bluetoothDevice:mKiddoConnections.keySet()){
            KiddoConnection kiddoConnection = getKiddoConnection(bluetoothDevice);
            if(kiddoConnection != null) {
                kiddoConnection.disconnect();
            }
        }
        mKiddoConnections.clear();
    }

    /**
     * Not a plain disconnect: each connection gets resetAndFlashMemory and then removePairing. An
     * exception on one device stops the loop, and the map is not cleared in that case.
     */
    public void disconnectAll() {
        try {
            for (BluetoothDevice bluetoothDevice : mKiddoConnections.keySet()) {
                KiddoConnection kiddoConnection = getKiddoConnection(bluetoothDevice);
                if (kiddoConnection != null) {
                    kiddoConnection.resetAndFlashMemory();
                    kiddoConnection.removePairing(bluetoothDevice);
                }
            }
            mKiddoConnections.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * For each device it resets, waits 600 ms, disables health notifications, removes the bond and
     * clears the selection. An exception on one device is caught so the others still run, and the
     * map is emptied at the end either way.
     */
    public void resetAllKiddos() {
        // iterate over a copy, entries are removed inside the loop
        for(BluetoothDevice bluetoothDevice:new ArrayList<>(mKiddoConnections.keySet())){
            try {
                KiddoConnection kiddoConnection = getKiddoConnection(bluetoothDevice);
                if(kiddoConnection != null) {
                    boolean resetStatus = kiddoConnection.resetDevice();
                    logwarn("resetDevice done? " + resetStatus);
                    Thread.sleep(600);
                    // This disable also turns off every other subscribed device through the
                    // recursion in enableHealthDataNotifications, so later iterations find the
                    // subscription list already empty.
                    enableHealthDataNotifications(bluetoothDevice, false);
                    kiddoConnection.removeBond(bluetoothDevice);
                    setSelectedDevice("");
                    mKiddoConnections.remove(bluetoothDevice);
                } else {
                    logError("resetAllKiddos failed, KiddoConnection not found");
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        mKiddoConnections.clear();
    }

    /**
     * Only asks the connection to disconnect; the map entry stays until a disconnected callback
     * removes it.
     */
    public void disconnectFromKiddo(final BluetoothDevice bluetoothDevice) {
        KiddoConnection kiddoConnection = getKiddoConnection(bluetoothDevice);
        if(kiddoConnection != null) {
            kiddoConnection.disconnect();
        }
    }

    /**
     * Passing "" clears the selection, and onScanResult then stops adding a selected device to
     * scan results.
     */
    public void setSelectedDevice(final String deviceName){
        logwarn("setSelectedDevice: " + deviceName);
        activeDevice = deviceName;
    }

    public String getSelectedDeviceName(){
        return activeDevice;
    }

    /**
     * Returns the live map itself, so changes made by the caller change this manager's state.
     */
    public Map<BluetoothDevice, KiddoConnection> getKiddoConnections(){
       return this.mKiddoConnections;
    }

    public void removeKiddoConnection(BluetoothDevice bluetoothDevice){
        KiddoConnection kiddoConnection = getKiddoConnection(bluetoothDevice);
        if(kiddoConnection != null) {
            this.mKiddoConnections.remove(bluetoothDevice);
        }
    }

    /**
     * Collects only entries whose status is STATE_CONNECTED and logs them as one comma-separated
     * string; startScan uses the result to skip scanning for an already connected target.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> connectedDevices = new ArrayList<>();
        for (BluetoothDevice device : this.mKiddoConnections.keySet()) {
            if (getKiddoConnection(device).getConnectionStatus() == BluetoothProfile.STATE_CONNECTED) {
                connectedDevices.add(device);
            }
        }
        String commaSeparatedDevices = connectedDevices.stream().map( device -> device.toString()).collect(Collectors.joining(", "));
        BluetoothUtils.sendLog(this.context, null, "Connected devices: " + commaSeparatedDevices, "SCAN: " + KiddoSdkManager.class.getName() + "/getConnectedDevices()");
        return connectedDevices;
    }

    /**
     * False for a null device or no stored connection; otherwise the connection's own answer.
     */
    public boolean hasInitialServiceDiscoverCompleted(final BluetoothDevice device) {
        if(null != device) {
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            if (kiddoConnection != null) {
                return kiddoConnection.hasInitialServiceDiscoverCompleted();
            }
        }
        return false;
    }

    /**
     * Returns null, not "", when there is no device or no connection, unlike the other string
     * getters here.
     */
    public String getDeviceName(final BluetoothDevice device) {
        if(null != device) {
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            if (kiddoConnection != null) {
                return kiddoConnection.readDeviceName();
            }
        }
        return null;
    }

    /**
     * Device-keyed form; a missing connection leaves the child id unset without any log.
     */
    public void setChildId(final BluetoothDevice device, String childId) {
        if(device != null){
            log("setChildId : " + childId + " device: " + device);
            KiddoConnection kiddoConnection = getKiddoConnection(device);
            if(kiddoConnection != null){
                kiddoConnection.setChildId(childId);
            }
        }
    }

    /**
     * Name-keyed form that resolves the name through the bonded list before looking up the
     * connection.
     */
    public void setChildId(final String device, String childId) {
        if(device != null){
            log("setChildId : " + childId + " device: " + device);
            KiddoConnection kiddoConnection = getKiddoConnection(getPairedDevice(device));
            if(kiddoConnection != null){
                kiddoConnection.setChildId(childId);
            }
        }
    }

    /**
     * A null array throws NullPointerException in the log call before the field is assigned.
     */
    public void setChildList(JSONArray childList) {
        logwarn("setChildList: " + childList.toString());
        this.childList = childList;
    }

    public JSONArray getChildList() {
        return childList;
    }

    /**
     * Marks one device name for reset, replacing any earlier name; only getIsForResetKiddo reads
     * the pair.
     */
    public void setIsForResetKiddo(final String device) {
        if(device != null){
            log("setISForResetKiddo :  device: " + device);
            isForResetKiddo = true;
            resetDevice = device;
        }
    }

    /**
     * Returns the reset flag only for the name stored by setIsForResetKiddo; any other or null
     * name gives false.
     */
    public Boolean getIsForResetKiddo(final String device) {
        if(device != null){

            log("getIsForResetKiddo :  device: " + device);
            BluetoothUtils.sendLog(this.context, null, "getIsForResetKiddo :  device: " + device, "SCAN: " + KiddoSdkManager.class.getName() + "/getIsForResetKiddo()");

            if(resetDevice.equals(device)){
                log("getIsForResetKiddo device match");
                BluetoothUtils.sendLog(this.context, null, "getIsForResetKiddo :  device: " + device + " matched", "SCAN: " + KiddoSdkManager.class.getName() + "/getIsForResetKiddo()");
                return isForResetKiddo;
            }
        }
        return false;
    }

    /**
     * Finds a stored device by name only, then removes the map key equal to the argument, which
     * matches by address. The break right after the removal keeps the keySet iteration from going
     * on over the changed map.
     */
    public void removeFromConnected(BluetoothDevice device){
        for(BluetoothDevice connectedDevice : mKiddoConnections.keySet()){
            if(Objects.equals(connectedDevice.getName(), device.getName())){
                mKiddoConnections.remove(device);
                break;
            }
        }
    }

    public void log(String log){
        Log.d(TAG, log);
    }

    public void logwarn(String log){
        Log.w(TAG, log);
    }

    /**
     * Error messages go through log at debug level with an "Error: " prefix, not at error level.
     */
    public void logError(String log){
        log("Error: " + log);
    }

    /**
     * Returns the first bonded device whose name equals the argument exactly. A null name or a
     * failing adapter call throws inside the try and yields null.
     */
    public BluetoothDevice getPairedDevice(String deviceName){
        BluetoothDevice foundDevice = null;
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (deviceName.equals(device.getName())) {
                    foundDevice = device;
                    break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return foundDevice;
    }


    /**
     * Looks only in the cache of the current or last scan, which startScan clears; null means the
     * name was not seen since then.
     */
    private BluetoothDevice getDeviceFromScannedDeviceList(String deviceName) {
        try{
            Log.e(TAG, "getDeviceFromScannedDeviceList device: " + deviceName );
            BluetoothDevice foundDevice = mCachedKiddos.get(deviceName);
            if(foundDevice != null){
                log("getDeviceFromScannedDeviceList - Name: " + deviceName + " address: " + foundDevice.getAddress());
            } else {
                Log.e(TAG, "getDeviceFromScannedDeviceList device  found null device: " + deviceName );
            }
            return foundDevice;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Boolean wrapper around BluetoothUtils.isBLEEnabled.
     */
    public boolean isBLEnabled() {
        if(!BluetoothUtils.isBLEEnabled(this.context)){
            return false;
        }
        else
            return true;
    }

    /**
     * Stored and passed into every KiddoConnection created afterwards by either
     * startConnectingWithDevice overload.
     */
    public void setAddDeviceName(String deviceName){
        log("setAddDeviceName: " + deviceName );
        addDeviceName = deviceName;
    }

    /**
     * Like addDeviceName, only connections created after this call receive the new value.
     */
    public void setIsFromAddDevice(boolean isFromAddDevice){
        log("setIsFromAddDevice: " + isFromAddDevice);
        this.isFromAddDevice = isFromAddDevice;
    }

    public boolean getIsFromAddDevice(){
        log("getIsFromAddDevice: " + isFromAddDevice);
        return isFromAddDevice;
    }

    /**
     * onScanningStopped receives the scan cache's names, or the already connected target's name
     * when startScan returns early.
     */
    public interface ScanningCallback{
        void onScanningStarted();

        void onScanningStopped(ArrayList<String> deviceName);

        void onScanningFailed(int errorCode);
    }

    /**
     * Reset
     */
    KiddoConnection.KiddoConnectionGattCallbacks resetConnectionGattCallbacks = new KiddoConnection.KiddoConnectionGattCallbacks() {
        // Used only for connections made for a reset: on connect it just clears isConnecting and
        // logs, and nothing is forwarded to mConnectionCallback.
        @Override
        public void onDeviceConnected(BluetoothDevice bluetoothDevice, int deviceConnectionState) {
            try {
                KiddoSdkManager.this.log("resetConnectionGattCallbacks onDeviceConnected: " + bluetoothDevice.getName() + " Address: " + bluetoothDevice.getAddress());
                KiddoSdkManager.this.isConnecting =  false;
                if (bluetoothDevice != null) {
                    Log.e(TAG, "Connection done for reset");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, int deviceConnectionState) {
            Log.i(TAG, "reset callback onDeviceDisconnected: " + bluetoothDevice.getName() + " Address: " + bluetoothDevice.getAddress() + " > status code: " + deviceConnectionState);
            isConnecting = false;
            setSelectedDevice("");
            mKiddoConnections.remove(bluetoothDevice);
        }
    };

    /**
     * Connection Callbacks
     */
    KiddoConnection.KiddoConnectionGattCallbacks connectionGattCallbacks = new KiddoConnection.KiddoConnectionGattCallbacks() {
        // Used for normal connections: on connect it clears isConnecting and forwards the event to
        // the callback stored by the last startConnectingWithDevice call.
        @Override
        public void onDeviceConnected(BluetoothDevice bluetoothDevice, int deviceConnectionState) {
            BluetoothUtils.sendLog(context, bluetoothDevice,"onDeviceConnected() KiddoConnection.KiddoConnectionGattCallbacks STATE: " + deviceConnectionState + " DEVICE-" + bluetoothDevice.getName(), "KOR: LIB");
            KiddoSdkManager.this.log("onDeviceConnected: " + bluetoothDevice.getName() + " Address: " + bluetoothDevice.getAddress() );
            BluetoothUtils.sendLog(context, bluetoothDevice, "onDeviceConnected: " + bluetoothDevice.getName() + " Address: " + bluetoothDevice.getAddress() + " Connection Status: " + deviceConnectionState, "GATT_CONNECTION_CALLBACK: " + KiddoSdkManager.class.getName() + "/connectionGattCallbacks");
            KiddoSdkManager.this.isConnecting =  false;
            if (bluetoothDevice != null) {
                KiddoSdkManager.this.hasInitialServiceDiscoverCompleted(bluetoothDevice);
                // mConnectionCallback is set before this connection's KiddoConnection is created,
                // so it is in place when the event arrives.
                KiddoSdkManager.this.mConnectionCallback.onDeviceConnected(bluetoothDevice, deviceConnectionState);
            }

        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, int deviceConnectionState) {
            BluetoothUtils.sendLog(context, bluetoothDevice,"onDeviceDisconnected() KiddoConnection.KiddoConnectionGattCallbacks STATE: " + deviceConnectionState + " DEVICE-" + bluetoothDevice.getName(), "KOR: LIB");
            Log.i(TAG, "onDeviceDisconnected: " + bluetoothDevice.getName() + " Address: " + bluetoothDevice.getAddress()+ " > status code: " + deviceConnectionState);
            BluetoothUtils.sendLog(context, bluetoothDevice, "onDeviceDisconnected: " + bluetoothDevice.getName() + " Address: " + bluetoothDevice.getAddress()+ " > status code: " + deviceConnectionState, "GATT_CONNECTION_CALLBACK: " + KiddoSdkManager.class.getName() + "/connectionGattCallbacks");
            KiddoSdkManager.this.isConnecting =  false;
            // The connection is dropped first, so the forwarded disconnect sees the device already
            // gone from mKiddoConnections.
            KiddoSdkManager.this.mKiddoConnections.remove(bluetoothDevice);
            // Removing the name lets a later enableHealthDataNotifications write the enable again
            // after a reconnect.
            for(String deviceName: new ArrayList<>(healthDataSubscribedDevices)){
                if(bluetoothDevice.getName().equals(deviceName)){
                    healthDataSubscribedDevices.remove(deviceName);
                }
            }
            mConnectionCallback.onDeviceDisconnected(bluetoothDevice, deviceConnectionState);


        }
    };

    /**
     * BLE callback instance for the health data
     */
    private KiddoListener mKiddoListener = new KiddoListener() {

        /***
         * Battery change notification
         * @param bluetoothDevice
         */
        @Override
        public void onBatteryLevelChanged(final BluetoothDevice bluetoothDevice, final int batteryLevel) {
            // Battery level updates are only logged here; getBatteryLevel reads the value from the
            // connection instead.
            Log.d(TAG, "Battery Level updated: " + batteryLevel + "  address: " + bluetoothDevice.getAddress() + " name: " + bluetoothDevice.getName());
        }

        /**
         * motion data notification
         * @param bluetoothDevice
         */
        @Override
        public void onMotionDataChanged(final BluetoothDevice bluetoothDevice, final int xData, final int yData, final int zData) {
        }

        /**
         * health data notification
         * @param bluetoothDevice
         */
        @Override
        public void onHealthDataChanged(final BluetoothDevice bluetoothDevice, final String healthDataBytesStr) {
            // Health data arriving through the listener is only logged.
            log("onHealthDataChanged " + healthDataBytesStr);
        }

        /**
         * heartbeat rate notification
         * @param bluetoothDevice
         */
        @Override
        public void onHeartbeatChanged(final BluetoothDevice bluetoothDevice, final int heartRate) {
            log("onHeartbeatChanged " + heartRate);
        }

        /**
         * Auth success
         * @param bluetoothDevice
         */
        @Override
        public void onAuthSuccess(final BluetoothDevice bluetoothDevice) {
            KiddoSdkManager.this.log("onAuthSuccess from KiddoListener");
            // Authentication success ends the connecting phase, so the one-argument stopScan can
            // run again.
            KiddoSdkManager.this.isConnecting = false;
        }

        @Override
        public void onCharacteristicChange(BluetoothDevice device, String uuID, String message) {

        }


        @Override
        public void onScanFailed(String deviceName, int code) {

        }

        @Override
        public void onResetDevice(String deviceName, Boolean isResetDone) {

        }
        /**
         * read MAC address
         * @param message
         */
        @Override
        public void onReadMACAddress(final String message) {
            log("onReadMACAddress MAC_ADDRESS : " + message);
        }

        /**
         * read rssi
         * @param bluetoothDevice
         */
        @Override
        public void onReadRSSIChanged(final BluetoothDevice bluetoothDevice, int value) {
            log("onReadRSSI : " + value);
        }

        @Override
        public void onDeviceConnected(BluetoothDevice bluetoothDevice, int deviceConnectionState) {
            KiddoSdkManager.this.log("onDeviceConnected name: " + bluetoothDevice.getName());
            // Clears isConnecting for any connect event delivered to the listener, whichever gatt
            // callbacks the connection uses.
            KiddoSdkManager.this.isConnecting =  false;
            bluetoothDevice.getName();
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, int deviceConnectionState) {
            KiddoSdkManager.this.log("onDeviceDisconnected name: " + bluetoothDevice.getName());
            KiddoSdkManager.this.isConnecting =  false;
            // Also drops the connection on a listener disconnect event, so the entry is removed
            // even when the gatt callback path is not the one that fires.
            KiddoSdkManager.this.mKiddoConnections.remove(bluetoothDevice);
        }

        @Override
        public void onServiceDiscoveryCompleted(BluetoothDevice bluetoothDevice) {
            // Service discovery completion is only logged here.
            KiddoSdkManager.this.log("onServiceDiscoveryCompleted deviceName: " + bluetoothDevice.getName());
        }

        @Override
        public void onBluetoothStatusChanged(Boolean isBluetoothTurnedOn) {
            // Bluetooth on and off changes reported to the listener are only logged here.
            KiddoSdkManager.this.log("onBluetoothStatusChanged isBluetoothTurnedOn: " + isBluetoothTurnedOn);
        }

        @Override
        public void onHealthData_packedLog_Changed(BluetoothDevice device, KiddoLogData kiddoLogData) {

        }


        @Override
        public void onHealthData_packedAll_Changed(BluetoothDevice device, KiddoAllData packedData) {

        }

        @Override
        public void onHealthData_packedUnreadBytes_Changed(BluetoothDevice device, KiddoUnreadData packedData) {

        }

        @Override
        public void onHealthData_packedPartialData_Changed(BluetoothDevice device, kiddoPartialData packedData) {

        }

        @Override
        public void onHealthData_packedSpO2_Changed(BluetoothDevice device, KiddoSpO2Data packedData) {

        }

        @Override
        public void onHealthData_endofSync_received(BluetoothDevice device) {

        }

        @Override
        public void onResetDevice(BluetoothDevice device, Boolean isResetDone) {
        }
    };

    /**
     * Events are delivered through connectionGattCallbacks, so only connections made by the
     * four-argument startConnectingWithDevice report to this interface.
     */
    public interface ConnectionCallback {
        void onDeviceConnected(BluetoothDevice bluetoothDevice, int deviceConnectionState);
        void onDeviceDisconnected(BluetoothDevice bluetoothDevice, int deviceConnectionState);
        void onAuthSuccess(final BluetoothDevice bluetoothDevice);
    }


}
