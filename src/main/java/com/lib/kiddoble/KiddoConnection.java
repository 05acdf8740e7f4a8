package com.lib.kiddoble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.lib.kiddoble.util.BluetoothUtils;
import com.lib.kiddoble.util.ByteUtils;
import com.lib.kiddoble.util.DateTimeUtils;
import com.lib.kiddoble.util.FileHelper;
import com.lib.kiddoble.util.KiddoAllData;
import com.lib.kiddoble.util.KiddoLogData;
import com.lib.kiddoble.util.KiddoSpO2Data;
import com.lib.kiddoble.util.KiddoUnreadData;
import com.lib.kiddoble.util.Log;
import com.lib.kiddoble.util.Prefs;
import com.lib.kiddoble.util.kiddoPartialData;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Each instance is its own BluetoothGattCallback and is handed to connectGatt in connect(). It
 * serves exactly one device and one BluetoothGatt. connect() is private and only the constructor
 * calls it, so reconnecting after close() means building a new instance.
 */
public class KiddoConnection extends BluetoothGattCallback {

    private static final String TAG = KiddoConnection.class.getCanonicalName();

    /**
     * Holds the last MTU that onMtuChanged reported with GATT_SUCCESS. It stays 0, the int
     * default, until a requestMtu round trip succeeds.
     */
    private int mMtu;
    private final BluetoothDevice mBluetoothDevice;
    private final Context mContext;
    /**
     * Main-looper handler. It runs mProcessNextTask after each GATT completion and the delayed
     * connected broadcast, so queue advancement and that broadcast happen on the main thread
     * whatever thread the GATT callback came in on.
     */
    private final Handler mHandler;
    /**
     * Separate main-looper handler used only by requestMtu for its 4000 ms delayed MTU request.
     */
    private final Handler mMtuHandler;
    /**
     * Pending GATT requests in arrival order. The head is the request that has been started and is
     * waiting for its callback. Only the synchronized add(Request) and processNext touch it.
     */
    private final Queue<Request> mQueue;

    /**
     * Updated from bit 0 of every battery value, in both readBatteryLevelCharacteristic and the
     * battery branch of onCharacteristicChanged. It stays false until the first battery value
     * arrives.
     */
    public boolean isKiddoInCharging = false;

    /**
     * Set from the constructor argument. When true, login notifications are ignored and the login
     * CCCD completion does not call setFFValue, so the login handshake never starts on this
     * connection.
     */
    public boolean isForKiddoInCharging = false;

    /**
     * Set to true when the auth token write succeeds and when enableHealthDataNotifications(false)
     * runs. Set to false when health notifications are enabled.
     */
    public boolean isEndOfSync = false; // indicates end of sync

    /**
     * Becomes true only in onCharacteristicRead after the MAC-address read, which is queued once
     * the auth token write succeeds. Any disconnect, error status or removeBond sets it back to
     * false.
     */
    private boolean isConnected = false;


    /**
     * Wait between STATE_CONNECTED and the ACTION_DEVICE_CONNECTED_ broadcast plus the
     * onDeviceConnected call.
     */
    private static final long GATT_DELAY = 4000L;


    // 1 = connecting, 2 = connected
    private int CONNECTION_STATUS = -1;

    /**
     * Flipped to true once, when the login characteristic's first read completes, because
     * readKiddoCharacteristics queues that read after all the other reads. It is never reset.
     */
    private boolean mInitialServiceDiscoveryCompleted = false;


    private boolean mBufferWarningReceived = false;

    private int mtu = 276;


    /**
     * Values used here are 2 (waiting for prefix), 3 (waiting for the role reply) and 4 (MAC
     * address read).
     * 3 marks the digest write step. -1 means the auth token write failed.
     */
    private int AUTH_STATE = 0; // 2 for -> WRITE_FF


    /**
     * Called on every disconnect and error status, and from the delayed connected runnable. It is
     * never null-checked, so the constructor's listener must be non-null.
     */
    private KiddoConnectionGattCallbacks mListener;

    /**
     * Optional observer. fetchBatteryLevel sets it and clearBatteryListener clears it. Every call
     * site checks it for null first.
     */
    private BatteryListener batteryListener;

    JSONArray childList;


    /**
     * Chooses the login token, stores it with its "02"-suffixed form, waits three seconds, then
     * starts the GATT connection. The order in which the token is chosen is: a fresh random token
     * when adding a band whose name equals childId; otherwise the given authToken without dashes;
     * otherwise Constants.authToken when nothing is stored under the device name; otherwise a
     * fresh token when the stored value is blank; otherwise the stored value. The childId argument
     * is only compared here and is not stored; the childId field is filled later by setChildId.
     */
    public KiddoConnection(final Context context, final String authToken, final BluetoothDevice bluetoothDevice, KiddoConnectionGattCallbacks listener,Boolean callServiceAfterConnection,Boolean isAddKiddoStart, String childId,boolean isKiddoInCharging) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        mMtuHandler = new Handler(Looper.getMainLooper());
        mBluetoothDevice = bluetoothDevice;
        mQueue = new LinkedList<>();

        CONNECTION_STATUS = -1;
        this.mListener = listener;
        // Passing true makes onServicesDiscovered run the factory-reset sequence instead of
        // reading characteristics and starting login.
        this.isForResetKiddo = callServiceAfterConnection;
        isForKiddoInCharging = isKiddoInCharging;
        // The field initializers, including the no-argument Handler in field handler, have already
        // run at this point. That Handler binds to the constructing thread's Looper.
        bluetoothGattCallback = this;

        String adjustedAuthToken;
        // The stored token is keyed by the device name. The default "NA" means no entry exists,
        // which is treated differently from an entry that is present but empty.
        String bleToken = Prefs.getString(bluetoothDevice.getName(), "NA");
        if (isAddKiddoStart && childId.equals(bluetoothDevice.getName())) {
            adjustedAuthToken = generateToken();
        } else {
            // Dashes are stripped so the value parses as plain hex digits; for example "12ab-34cd"
            // becomes "12ab34cd".
            if (authToken != null && !authToken.trim().isEmpty())
                adjustedAuthToken = authToken.replace("-", "");
            else if (bleToken.equals("NA")) {
                // No token is stored for this device name, so the library constant is used.
                adjustedAuthToken = Constants.authToken;
            } else {
                if (bleToken.trim().isEmpty()) {
                    // a stored but empty token is replaced by a fresh one
                    adjustedAuthToken = generateToken();
                } else {
                    // A non-blank stored token is reused as is, so a band that was set up earlier
                    // keeps the secret it already accepted.
                    adjustedAuthToken  = bleToken;
                }
            }
        }

        // The second value is the token with "02" appended in hex. For a 32-digit token that is 34
        // digits, and parseHexBinary turns it into 17 bytes. Those bytes are written to the auth
        // token characteristic after a role reply is accepted.
        setAuthToken(adjustedAuthToken, adjustedAuthToken + "02");

        try {
            // Blocks the calling thread for three seconds before connectGatt is called.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

         // Called last, so the handlers, the queue and the token are ready before any GATT
         // callback can arrive.
         connect(bluetoothDevice);
    }

    /**
     * Returns 0 before login, 2 after the 0xFF write is queued, 3 once the prefix notification has
     * been answered, 4 after the MAC read, and -1 if the auth token write reported a failure
     * status.
     */
    public int getAuthState() {
        return AUTH_STATE;
    }

    /**
     * True only from the MAC-address read until the next disconnect, error or removeBond.
     */
    public boolean getConnectionState() {
        return isConnected;
    }

    /**
     * Tells callers whether the first read of the login characteristic has completed, which is the
     * point where ACTION_SERVICE_DISCOVERY_COMPLETED_ was broadcast.
     */
    boolean hasInitialServiceDiscoverCompleted() {
        return mInitialServiceDiscoveryCompleted;
    }

    /**
     * Receives the battery level with bits 0 and 7 already cleared, together with the charging
     * flag taken from bit 0. It is called with (false, -1) when the battery characteristic is
     * missing or parsing throws.
     */
    public interface BatteryListener {

        void onBatteryChangeListener(final BluetoothDevice device, final boolean isCharging, final int batteryLevel);

    }

    /**
     * onDeviceConnected is called only from the delayed runnable in onConnectionStateChange,
     * GATT_DELAY after STATE_CONNECTED. onDeviceDisconnected receives the GATT status code, not
     * the new profile state.
     */
    public interface KiddoConnectionGattCallbacks {

        void onDeviceConnected(final BluetoothDevice device, final int connectivityState);

        void onDeviceDisconnected(final BluetoothDevice device, final int connectivityState);

    }


    /**
     * mDeviceInfoService being non-null is what lets readKiddoCharacteristics queue the
     * device-information reads.
     */
    private BluetoothGattService mDeviceInfoService, mKiddoConfigurationService;

    /*>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> CHARACTERISTICS >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>*/
    private BluetoothGattCharacteristic mSERIAL_NUMBERCharacteristic,
            mHARDWARE_REVISIONCharacteristic, mSOFTWARE_REVISIONCharacteristic, mMODEL_NUMBERCharacteristic;

    /**
     * These three fields are filled from the configuration and DFU services.
     * mEnablePacketCharacteristic receives the two-byte packet-enable writes chosen by
     * checkStatusOfPacket.
     */
    private BluetoothGattCharacteristic mEnablePacketCharacteristic,mManufacturerParamCharacteristic,mDFUWriteCharacteristic;


    private BluetoothGattCharacteristic mUARTWriteCharacteristic, mUARTNotifyCharacteristic;

    /**
     * mLastCharacteristic is set to the login characteristic when a read of it completes.
     * onCharacteristicRead compares against it to detect the end of the first read round.
     */
    private BluetoothGattCharacteristic  mMotionConfigurationCharacteristic, mAuthTokenCharacteristic,
            mLastCharacteristic,  mPacketListCharacteristic;

    /**
     * Serves three roles: it is read during setup, it carries the login challenge and role reply
     * as notifications, and it receives the 0xFF and digest writes.
     */
    private BluetoothGattCharacteristic mLoginCharacteristic;

    /**
     * Health packets arrive on this characteristic. enableHealthDataNotifications subscribes to it
     * with the indication value.
     */
    private BluetoothGattCharacteristic mHealthDataCharacteristic;

private BluetoothGattCharacteristic mRSSICharacteristic;

    private BluetoothGattCharacteristic mMacAddressCharacteristic;


    /**
     * Both notified and written. onDescriptorWrite writes 0x01 to it after its CCCD is set, and
     * timeFrom decodes its cached value.
     */
    private BluetoothGattCharacteristic mTimeReadCharacteristic;

    /**
     * Receives the four-byte current time from setTimeOnDevice.
     */
    private BluetoothGattCharacteristic mTimeWriteCharacteristic;

    /**
     * onServicesDiscovered looks up mFactoryResetCharacteristic, mFlashMemoryCharacteristic,
     * mResetAndFlashMemoryCharacteristic and mRebootNRFCharacteristic with the same factory-reset
     * UUID in the auth service. These commands differ only in the bytes written.
     */
    private BluetoothGattCharacteristic mLedWriteCharacteristic,
            mBatteryLevelCharacteristic, mFactoryResetCharacteristic, mResetAndFlashMemoryCharacteristic, mFlashMemoryCharacteristic,
            mDeviceInfoCharacteristic, mFirmwareVersionCharacteristic, mRebootNRFCharacteristic;

    /**
     * Assigned by connect() in the constructor. Many methods call getDevice() on it without a null
     * check, so they rely on connectGatt having returned a client.
     */
    private BluetoothGatt mBluetoothGatt;

    private int mBatteryLevel = -1; // -1 if no battery level found.

    private int mMinConnectionIntervalUnits = -1;
    private int mMaxConnectionIntervalUnits = -1;
    private int mSlaveLatency = -1;
    private int mConnectionSupervisionTimeoutUnits = -1;

    /**
     * Caches filled by the read* getters from the last value of each characteristic.
     * mHardwareRevision is also part of the raw-data log file names.
     */
    private String mSerialNumber, mMACAddress, mManufacturerName, mFirmwareRevision, mModelNumber, mHardwareRevision, mSoftwareRevision, mAddress;

    private boolean mWait = false;

    /**
     * Filled only by readMotionConfigurationCharacteristic from fixed offsets of the motion
     * characteristic's value. Each stays -1 or false until that runs.
     */
    private int mPedometerInterval = -1;
    private int mMotionTemperatureInterval = -1;
    private int mCompassInterval = -1;
    private int mMotionIntervalFrequency = -1;
    private boolean mWakeOnMotion = false;

    /**
     * Mirror of the last LED command queued by the LED setters; the defaults stand until the first
     * call. mLedMode takes the mode byte written: 0 constant, 2 breathe, 3 one-shot.
     */
    private int mLedMode = 1;
    private int mRedIntensity = 0;
    private int mGreenIntensity = 255;
    private int mBlueIntensity = 255;
    private int mLedColorIndex = 6;
    private int mLedColorIntensity = 20;
    private int mLedBreatheDelay = 3500;

    /**
     * Posted to mHandler after each completed request to start the next queued one.
     * Every completion callback posts this, so the next queued GATT operation starts only after
     * the previous one finishes. Android allows one outstanding GATT operation per connection.
     */
    private Runnable mProcessNextTask = new Runnable() {
        @Override
        public void run() {
            processNext();
        }
    };

    private final DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    /**
     * Logs bond-state broadcasts for any device while registered through registerBondReceiver. As
     * a side effect it updates isDeviceBonded.
     */
    private final BroadcastReceiver mBondStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            intent.getAction();
            // Reads the device extra from the intent; the log line calls getAddress on it without
            // a null check.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            final StringBuilder builder = new StringBuilder();

            builder.append("Bond state change: state ");
            // printBondState is called for the new state and then for the previous state. Each
            // call may set isDeviceBonded, so whichever call runs last decides the flag.
            builder.append(printBondState(bondState));
            builder.append(", previous state ");
            builder.append(printBondState(previousBondState));
            builder.append("For device ");
            builder.append(device.getAddress());
            log("Bond state receiver " + builder.toString());
            // This log line goes through mBluetoothGatt. The receiver is only registered after
            // construction, and by then connect() has set mBluetoothGatt.
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Bond state receiver " + builder.toString(), "BOND_STATE_RECEIVER: " + KiddoConnection.class.getName() + "/mBondStateReceiver");
        }

        // Returns a readable name for a bond state. BOND_NONE clears isDeviceBonded and
        // BOND_BONDED sets it; any other value is returned as its number and leaves the flag
        // unchanged.
        private String printBondState(final int bondState) {
            switch (bondState) {
                case BluetoothDevice.BOND_NONE: {
                    isDeviceBonded = false;
                    return "BOND_NONE";
                }
                case BluetoothDevice.BOND_BONDING: {
                    return "BOND_BONDING";
                }
                case BluetoothDevice.BOND_BONDED: {
                    isDeviceBonded = true;
                    return "BOND_BONDED";
                }
                default:
                    return String.valueOf(bondState);
            }
        }
    };
    private boolean isDeviceBonded;
    /**
     * Handles pairing requests by bonding with the requesting device.
     */
    private final BroadcastReceiver mPairRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The variant only feeds a description string; createBond below runs for every pairing
            // request whatever the variant.
            final int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
            final StringBuilder builder = new StringBuilder();

            builder.append("Pairing request, variant: ");
            builder.append(printVariant(pairingVariant));
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Starts bonding with the device taken from the intent extra, once for each pairing
            // request received while registered.
            device.createBond();
        }

        private String printVariant(final int variant) {
            switch (variant) {
                case BluetoothDevice.PAIRING_VARIANT_PIN: {
                    return "PAIRING_VARIANT_PIN";
                }
                default:
                    return String.valueOf(variant);
            }
        }
    };


    /**
     * Hex string of the login secret. It is parsed to bytes for the digest input. The reset branch
     * of onServicesDiscovered clears it to "".
     */
    private String authToken = "";

    /**
     * Hex string written, once parsed, to the auth token characteristic after a role reply is
     * accepted. It is the token with "02" appended.
     */
    private String authTokenString = "";


    /**
     * Attached to every parsed data object and used in the raw-log file names. Only setChildId
     * assigns it; before that it is empty, which yields names such as "rawMainLogFile--".
     */
    String childId = "";

    Boolean didSetTime = false;
    /**
     * Selects the branch taken at the end of onServicesDiscovered: when true, the reset sequence
     * runs and characteristics are never read on this connection.
     * Chained assignment that also initializes didSetTime to false.
     */
    public Boolean isForResetKiddo = didSetTime = false;
    /**
     * Holds the boolean result of the most recent setCharacteristicNotification call in
     * enableNotifications. goToReadListOfPackets reads it to decide whether to write the
     * packet-list request.
     */
    private boolean isReadListOfPacketsNotify = false;

    Handler ledHandler = new Handler(Looper.getMainLooper());

    // Reports an empty unread-data state once observation monitoring has ended.
    Runnable emptyUnreadDataRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothUtils.sendLog(mContext, null, "Observation monitoring process end : ", "ON_CHARACTERISTIC_CHANGED/onCharacteristicChanged() HDR: LIB");

            // Built with type 40 and a count of 0 instead of being parsed from a packet. Receivers
            // get the same action and extras as for a real unread-data packet.
            KiddoUnreadData packedUnreadData = new KiddoUnreadData(40, 0);
            packedUnreadData.childId = childId;
            Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedUnreadData");
            // Uses mBluetoothGatt.getDevice(), so it needs a client from connect().
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "-----------type HealthPacketType_unreadDataLeft-------------:  remainingBytes === " + packedUnreadData.dataCount, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
            intent.putExtra("EXTRA_DATA", packedUnreadData);
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    };

    /**
     * FIFO of raw health packets waiting for processDataBuffer. poll() removes the head, so each
     * buffered packet is parsed once.
     */
    Queue<byte[]> dataBuffer = new LinkedList<>();

    /**
     * Upper bound on the packets parsed per processDataBuffer call. Anything beyond it stays in
     * dataBuffer for a later call.
     */
    int processThreshold = 30;
    int packetCounter = 25;

    // Parses at most processThreshold buffered health packets.
    void processDataBuffer(BluetoothGattCharacteristic characteristic) {
        int processed = 0;
        // Stops at whichever comes first, an empty buffer or 30 packets. With 45 buffered, one
        // call parses 30 and leaves 15.
        while (!dataBuffer.isEmpty() && processed < processThreshold) {
            parseHealthData(dataBuffer.poll(), characteristic);
            processed++;
        }
    }

    // Reports an unread-data state of -1000 once observation monitoring has ended.
    private void setUnreadCount() {

        BluetoothUtils.sendLog(mContext, null, "Observation monitoring process end : ", "ON_CHARACTERISTIC_CHANGED/onCharacteristicChanged() HDR: LIB");

        // Same action and extras as emptyUnreadDataRunnable, but with count -1000, so receivers
        // can tell the two apart only by the count.
        KiddoUnreadData packedUnreadData = new KiddoUnreadData(40, -1000);
        packedUnreadData.childId = childId;
        Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedUnreadData");
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "-----------type HealthPacketType_unreadDataLeft-------------:  remainingBytes === " + packedUnreadData.dataCount, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
        intent.putExtra("EXTRA_DATA", packedUnreadData);
        intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    /**
     * Packet counter field; the methods below do not read or update it.
     */
    private int mPacketCounter = 0;

    /**
     * Counts the delayed checks in readAndCheckExistingTimestamp. It is only ever incremented, so
     * at most three checks run over the whole life of this object.
     */
    private int readTimeCounter = 0;



    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the object. On a
     * thread without a Looper, construction throws.
     */
    Handler handler = new Handler();

    /**
     * This method creates a random token of 32 hex digits
     *
     * @return token
     */
    private String generateToken() {
        // Built from four random 32-bit chunks. The string starts empty and each formatted chunk
        // is appended.
        String adjustedAuthToken = "";
        SecureRandom rand = new SecureRandom();
        int intCount = 4;
        for (int i = 0; i < intCount; i++) {
            // Uses the full int range. %08x prints a negative int in two's complement, so every
            // chunk is exactly eight digits: -1 prints ffffffff and 255 prints 000000ff.
            int r = rand.nextInt();
            String rStr = String.format("%08x", r);
            if (i == 0)
                adjustedAuthToken = rStr;
            else
                adjustedAuthToken = adjustedAuthToken + rStr;
        }
        // Four chunks give 32 hex digits, which parseHexBinary turns into 16 bytes of token.
        return adjustedAuthToken;
    }

    /**
     * This method changes the Authentication token
     *
     * @param authenticationToken Authentication Token
     * @param authenticationTokenString Authentication Token string
     */
    private void setAuthToken(final String authenticationToken, final String authenticationTokenString) {
        // Only fills the two string fields. The byte[] overload of the same name is the one that
        // queues a GATT write.
        authToken = authenticationToken;
        authTokenString = authenticationTokenString;
    }

    /**
     * Returns the token the constructor picked, which may be a freshly generated one that exists
     * nowhere else. It is empty after the reset branch of onServicesDiscovered.
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * Only logs the result. It posts no mProcessNextTask, since this read does not go through the
     * request queue.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "BLUETOOTH GATT: " + gatt.getDevice() + " rssi: " + rssi + " STATUS-" + status, "GATT_CONNECTION_CALLBACK: " + KiddoConnection.class.getName() + "/onReadRemoteRssi()  ");
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    private BluetoothGattCallback bluetoothGattCallback;

    /**
     * Reacts to link changes. A non-success status and STATE_DISCONNECTED both mark the link lost,
     * notify the listener, broadcast ACTION_DEVICE_DISCONNECTED_ with the status and the new
     * state, and close the client. STATE_CONNECTED starts service discovery and schedules the
     * connected notification. Pending entries in mQueue are left in place on disconnect.
     */
    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "onConnectionStateChange() called Device: " + gatt.getDevice().getName() + " STATUS-" + status + " NEW STATE-" + newState, "KOR: LIB");

        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "STATUS: " + status + " NEW STATUS: " + newState, "GATT_CONNECTION_CALLBACK: " + KiddoConnection.class.getName() + "/onConnectionStateChange()");


        // Any non-success status is treated as a disconnect, whatever newState says; the method
        // returns before looking at newState.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "Error status>" + status + ", Error newState> " + newState + " Address>" + gatt.getDevice().getAddress());
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Error status: " + status + ", Error newState: " + newState + " Address:" + gatt.getDevice().getAddress(), "GATT_CONNECTION_CALLBACK: " + KiddoConnection.class.getName() + "/onConnectionStateChange()");

            isConnected = false;
            // The value 3 marks the link as lost; the delayed connected runnable checks for it and
            // skips its broadcast.
            CONNECTION_STATUS = 3;


            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "onConnectionStateChange() STATUS: " + status + " IS NOT GATT SUCCESS " + gatt.getDevice().getName(), "KOR: LIB");

            // The listener gets the error status code, which is also the EXTRA_DEVICE_ERRORSTATUS
            // extra of the broadcast below.
            mListener.onDeviceDisconnected(mBluetoothDevice, status);



            Intent intent = new Intent("ACTION_DEVICE_DISCONNECTED_");
            intent.putExtra("EXTRA_DEVICE_ERRORSTATUS", status);
            intent.putExtra("EXTRA_DATA", newState);
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            // disconnect() followed by close() releases this client, so no further callbacks come
            // on it. A new connection needs a new KiddoConnection.
            gatt.disconnect();
            gatt.close();

            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The discovery result arrives in onServicesDiscovered, which does the lookups and
            // then starts login or the reset sequence.
            gatt.discoverServices();
            Log.v(TAG, "Starting service discovery for " + readDeviceName());
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Starting service discovery for " + gatt.getDevice().getName(), "GATT_CONNECTION_CALLBACK: " + KiddoConnection.class.getName() + "/onConnectionStateChange()");

            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "onConnectionStateChange() STATUS: " + status + " CONNECTED STATUS: " + newState, "KOR: LIB");

            // This runs once, 4000 ms later on the main looper, unless the link dropped in the
            // meantime.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A disconnect or error within the 4000 ms sets CONNECTION_STATUS to 3, which
                    // cancels the connected broadcast and the listener call.
                    if (CONNECTION_STATUS == 3) {
                        return;
                    }


                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "onConnectionStateChange() STATUS: " + status + " CONNECTED STATUS: " + newState + " AFTER 4 SEC DEVICE NAME-" + gatt.getDevice().getName(), "KOR: LIB");
                    Intent intent = new Intent("ACTION_DEVICE_CONNECTED_");
                    intent.putExtra("EXTRA_DATA", BluetoothProfile.STATE_CONNECTED);
                    intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    // Called 4000 ms after STATE_CONNECTED, independent of whether discovery or
                    // login has finished.
                    mListener.onDeviceConnected(mBluetoothDevice, BluetoothProfile.STATE_CONNECTED);
                }
            }, GATT_DELAY);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Mirrors the error path: the listener gets the status, CONNECTION_STATUS becomes 3,
            // and the client is closed.
            isConnected = false;
            Log.w(TAG, "Disconnected " + readDeviceName() + " " + status);
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), gatt.getDevice().getName() + " DISCONNECTED with status: " + status, "GATT_CONNECTION_CALLBACK: " + KiddoConnection.class.getName() + "/onConnectionStateChange()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "onConnectionStateChange() STATUS: " + status + " DISCONNECTED STATUS: " + newState + " DEVICE-" + gatt.getDevice().getName(), "KOR: LIB");


            mListener.onDeviceDisconnected(mBluetoothDevice, status);

            CONNECTION_STATUS = 3;

            Intent intent = new Intent("ACTION_DEVICE_DISCONNECTED_");
            intent.putExtra("EXTRA_DEVICE_ERRORSTATUS", status);
            intent.putExtra("EXTRA_DATA", newState);
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            gatt.disconnect();
            gatt.close();
        }

    }

    /**
     * Resolves every known service and characteristic into the fields. Any lookup can come back
     * null, and later methods check these fields before queuing requests. The method then either
     * runs the factory-reset sequence, or sleeps and queues the setup reads that lead into login.
     * Both waits block the thread that delivered this callback.
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt,
                                           int status) {

        // Returns without retrying. The public discoverServices() can start discovery again.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "Service discovery error: " + status);
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Service discovery error: " + status, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            return;
        }

        Log.d(TAG, "Service discovery completed, Start Reading value and start Auth process " + readDeviceName());
        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Service discovery completed, Start Reading value and start Auth process " + gatt.getDevice().getName(), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");


        // A missing configuration service leaves the time, MAC, LED, packet-list and enable-packet
        // fields untouched, so they stay null on a first connection.
        mKiddoConfigurationService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.CONFIGURATION_SERVICE_UUID));

        if (mKiddoConfigurationService != null) {

            // The characteristic's value is decoded later by timeFrom, and its CCCD completion
            // triggers setOneValue.
            mTimeReadCharacteristic = mKiddoConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.TIME_CHARACTERISTIC_READ_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] TIME_CHARACTERISTIC_READ_UUID STRING: " + Constants.TIME_CHARACTERISTIC_READ_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] TIME_CHARACTERISTIC_READ_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.TIME_CHARACTERISTIC_READ_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            mTimeWriteCharacteristic = mKiddoConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.TIME_CHARACTERISTIC_WRITE_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] TIME_CHARACTERISTIC_WRITE_UUID STRING: " + Constants.TIME_CHARACTERISTIC_WRITE_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] TIME_CHARACTERISTIC_WRITE_UUID" + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.TIME_CHARACTERISTIC_WRITE_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            // Read only after the auth token write succeeds; its completion finishes the
            // connection in onCharacteristicRead.
            mMacAddressCharacteristic = mKiddoConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.MAC_ADDRESS_CHARACTERISTIC_READ_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MAC_ADDRESS_CHARACTERISTIC_READ_UUID STRING: " + Constants.MAC_ADDRESS_CHARACTERISTIC_READ_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MAC_ADDRESS_CHARACTERISTIC_READ_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.MAC_ADDRESS_CHARACTERISTIC_READ_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mLedWriteCharacteristic = mKiddoConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.LED_CHARACTERISTIC_WRITE_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "LED_CHARACTERISTIC_WRITE_UUID STRING: " + Constants.LED_CHARACTERISTIC_WRITE_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "LED_CHARACTERISTIC_WRITE_UUID: " + BluetoothUtils.getUUID_from_string(Constants.LED_CHARACTERISTIC_WRITE_UUID), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            Log.v(TAG, "Reading kiddo config Characteristic");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Reading kiddo config Characteristic", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            // Subscribing to this characteristic leads, through enableNotifications, to a write of
            // PACKET_LIST_WRITE_VALUE. The device's reply is handled by checkStatusOfPacket.
            mPacketListCharacteristic = mKiddoConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.PACKET_LIST_CHARACTERISTIC_WRITE_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "PACKET_LIST_CHARACTERISTIC_WRITE_UUID STRING: " + Constants.PACKET_LIST_CHARACTERISTIC_WRITE_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "PACKET_LIST_CHARACTERISTIC_WRITE_UUID: " + BluetoothUtils.getUUID_from_string(Constants.PACKET_LIST_CHARACTERISTIC_WRITE_UUID), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            mEnablePacketCharacteristic = mKiddoConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.ENABLE_PACKET_CHARACTERISTIC_WRITE_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "ENABLE_PACKET_CHARACTERISTIC_WRITE_UUID STRING: " + Constants.ENABLE_PACKET_CHARACTERISTIC_WRITE_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "ENABLE_PACKET_CHARACTERISTIC_WRITE_UUID: " + BluetoothUtils.getUUID_from_string(Constants.ENABLE_PACKET_CHARACTERISTIC_WRITE_UUID), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }

        mDeviceInfoService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.DEVICE_INFORMATION_SERVICE_UUID));

        if (mDeviceInfoService != null) {

            // The six device-information characteristics found here are the ones
            // readKiddoCharacteristics reads first, in this order: manufacturer, model, serial,
            // hardware, firmware, software.
            mManufacturerParamCharacteristic = mDeviceInfoService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID STRING: " + Constants.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mMODEL_NUMBERCharacteristic = mDeviceInfoService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MODEL_NUMBER_STRING_CHARACTERISTIC_UUID STRING: " + Constants.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MODEL_NUMBER_STRING_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mSERIAL_NUMBERCharacteristic = mDeviceInfoService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID STRING: " + Constants.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mHARDWARE_REVISIONCharacteristic = mDeviceInfoService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID STRING: " + Constants.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mFirmwareVersionCharacteristic = mDeviceInfoService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID STRING: " + Constants.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mSOFTWARE_REVISIONCharacteristic = mDeviceInfoService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID STRING: " + Constants.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            Log.v(TAG, "Reading kiddo DeviceInfo Characteristic");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Reading kiddo DeviceInfo Characteristic", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }
        // Standard Bluetooth battery service and battery level characteristic
        BluetoothGattService batteryConfigurationService = gatt.getService(BluetoothUtils.getUUID_from_string("0000180F-0000-1000-8000-00805f9b34fb"));
        if (batteryConfigurationService != null) {
            // Its value is decoded bitwise in readBatteryLevelCharacteristic and in the battery
            // branch of onCharacteristicChanged.
            mBatteryLevelCharacteristic = batteryConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string("00002a19-0000-1000-8000-00805f9b34fb"));
            Log.v(TAG, "Reading battery characteristic");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Reading battery characteristic", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }

        BluetoothGattService authService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.AUTH_SERVICE_UUID));
        if (authService != null) {
            // The login and auth-token characteristics both come from the auth service. The
            // handshake needs both of them.
            mLoginCharacteristic = authService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.LOGIN_CHARACTERISTIC_NOTIFY_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "LOGIN_CHARACTERISTIC_NOTIFY_UUID STRING: " + Constants.LOGIN_CHARACTERISTIC_NOTIFY_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "LOGIN_CHARACTERISTIC_NOTIFY_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.LOGIN_CHARACTERISTIC_NOTIFY_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mAuthTokenCharacteristic = authService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.AUTH_TOKEN_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "AUTH_TOKEN_CHARACTERISTIC_UUID STRING: " + Constants.AUTH_TOKEN_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "AUTH_TOKEN_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.AUTH_TOKEN_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mFactoryResetCharacteristic = authService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FACTORY_RESET_CHARACTERISTIC_UUID STRING: " + Constants.FACTORY_RESET_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FACTORY_RESET_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            // Same UUID as the factory-reset lookup above, so flashMemory writes its command to
            // that same characteristic.
            mFlashMemoryCharacteristic = authService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FACTORY_RESET_CHARACTERISTIC_UUID STRING: " + Constants.FACTORY_RESET_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FACTORY_RESET_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            // Also the factory-reset UUID; resetAndFlashMemory differs only in the bytes it
            // writes.
            mResetAndFlashMemoryCharacteristic = authService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FACTORY_RESET_CHARACTERISTIC_UUID STRING: " + Constants.FACTORY_RESET_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FACTORY_RESET_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            // Also the factory-reset UUID; rebootNRF differs only in the bytes it writes.
            mRebootNRFCharacteristic = authService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "REBOOT NRF: FACTORY_RESET_CHARACTERISTIC_UUID STRING: " + Constants.FACTORY_RESET_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "REBOOT NRF: FACTORY_RESET_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            Log.v(TAG, "Reading auth config characteristic");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Reading auth config characteristic", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }

        BluetoothGattService healthDataService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.HEALTH_DATA_SERVICE_UUID));
        if (healthDataService != null) {
            // Each notification on this characteristic is logged to file and then parsed in
            // onCharacteristicChanged.
            mHealthDataCharacteristic = healthDataService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.HEALTH_DATA_CHARACTERISTIC_NOTIFY_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "HEALTH_DATA_CHARACTERISTIC_NOTIFY_UUID STRING: " + Constants.HEALTH_DATA_CHARACTERISTIC_NOTIFY_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "HEALTH_DATA_CHARACTERISTIC_NOTIFY_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.HEALTH_DATA_CHARACTERISTIC_NOTIFY_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            Log.v(TAG, "Reading health config chars");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Reading health config chars", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }

        BluetoothGattService rssiService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.RSSI_SERVICE_UUID));
        if (rssiService != null) {

            // Notifications on this characteristic become RSSI_DATA_NOTIFICATION broadcasts.
            mRSSICharacteristic = rssiService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.RSSI_CHARACTERISTIC_NOTIFY_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "RSSI_CHARACTERISTIC_NOTIFY_UUID STRING: " + Constants.RSSI_CHARACTERISTIC_NOTIFY_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "RSSI_CHARACTERISTIC_NOTIFY_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.RSSI_CHARACTERISTIC_NOTIFY_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        } else {
            // This branch runs when the RSSI service is absent; the message text refers to that
            // service.
            logError("HeartBeatCharacteristic not found");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "HeartBeat Characteristic not found", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }

        BluetoothGattService motionService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.MOTION_SERVICE_UUID));
        if (motionService != null) {
            // Notifications on this characteristic are decoded by parseMotionData.
            mMotionConfigurationCharacteristic = motionService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.MOTION_CHARACTERISTIC_NOTIFY_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MOTION_CHARACTERISTIC_NOTIFY_UUID STRING: " + Constants.MOTION_CHARACTERISTIC_NOTIFY_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MOTION_CHARACTERISTIC_NOTIFY_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.MOTION_CHARACTERISTIC_NOTIFY_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            Log.v(TAG, "Reading motion config chars");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Reading motion config chars", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }

        BluetoothGattService dfuService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.DFU_SERVICE_UUID));
        if (dfuService != null) {
            // Looked up and stored; the methods below do not write to it.
            mDFUWriteCharacteristic = dfuService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.DFU_CHARACTERISTIC_WRITE_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "DFU_CHARACTERISTIC_WRITE_UUID STRING: " + Constants.DFU_CHARACTERISTIC_WRITE_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "DFU_CHARACTERISTIC_WRITE_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.DFU_CHARACTERISTIC_WRITE_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

        }

        BluetoothGattService uartService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.UART_SERVICE_UUID));
        if (uartService != null) {

            // Both UART characteristics are looked up and stored; the methods below do not use
            // them.
            mUARTWriteCharacteristic = uartService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.UART_CHARACTERISTIC_WRITE_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "UART_CHARACTERISTIC_WRITE_UUID STRING: " + Constants.UART_CHARACTERISTIC_WRITE_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "UART_CHARACTERISTIC_WRITE_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.UART_CHARACTERISTIC_WRITE_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            mUARTNotifyCharacteristic = uartService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.UART_CHARACTERISTIC_NOTIFY_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "UART_CHARACTERISTIC_NOTIFY_UUID STRING: " + Constants.UART_CHARACTERISTIC_NOTIFY_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "UART_CHARACTERISTIC_NOTIFY_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.UART_CHARACTERISTIC_NOTIFY_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

        }
        // The outer catch covers the reset branch, including an unboxing failure if
        // isForResetKiddo is null. In that case the exception is printed and nothing further
        // happens on this connection.
        try {

            if (isForResetKiddo) {
                // Only queues the reset write; true means the characteristic was found, not that
                // the band accepted the command.
                boolean resetSuccess = resetDevice();
                Log.w(TAG, "resetDevice done? " + resetSuccess);
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "resetDevice done? " + resetSuccess, "RESET: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

                // Waits five seconds before unpairing, on the thread that delivered the discovery
                // callback.
                Thread.sleep(5000);

                BluetoothDevice bluetoothDevice = getBluetoothDevice();
                // Unpairs the device and clears isConnected and isForResetKiddo. The bond is gone
                // before the broadcast goes out.
                removeBond(bluetoothDevice);

                Intent resetIntent = new Intent("ACTION_KIDDO_RESET");
                resetIntent.putExtra("EXTRA_DATA", resetSuccess);
                resetIntent.putExtra("EXTRA_DEVICE_NAME", bluetoothDevice.getName());
                resetIntent.putExtra("EXTRA_DEVICE", bluetoothDevice);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(resetIntent);
                // Leaves an empty entry under the device name, so the next constructor for this
                // band takes the blank-token branch and generates a fresh token.
                Prefs.putString(mBluetoothDevice.getName(), "");
                // Clears both in-memory tokens. getAuthToken returns "" from here on.
                setAuthToken("","");
                return;
            }

            try {

                // Waits four seconds after discovery before queuing the setup reads.
                Thread.sleep(4000);

                readKiddoCharacteristics();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Kinds of queued GATT operation. Request.start switches on this value to choose the
     * BluetoothGatt call.
     */
    private enum RequestType {
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }

    /**
     * Each byte becomes its two-digit hex string ("23" for 0x23), one entry per input byte. A null
     * array throws.
     */
    public ArrayList<String> byteArrayToStringArrayList(byte[] bytes) {
        ArrayList<String> list = new ArrayList<>();
        for (byte b : bytes) {
            // %02X on a byte prints negative bytes as their unsigned two-digit form, so (byte)
            // 0xA5 becomes "A5", not a sign-extended value.
            String str = String.format("%02X", b);
            list.add(str);
        }
        return list;
    }

    /************************************ GATT CALL BACKS IMPLEMENTATION**************************************/

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Dispatches each notification or indication by comparing the characteristic against the
        // cached fields. This callback posts no mProcessNextTask: notifications are not queued
        // requests, so they do not advance mQueue.
        super.onCharacteristicChanged(gatt, characteristic);
        log("onCharacteristicChanged device: " + gatt.getDevice().getName() + " " + characteristic.getUuid().toString());
        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "onCharacteristicChanged device: " + gatt.getDevice().getName() + " " + characteristic.getUuid().toString() + "", "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");

        // Battery notification. The value is decoded the same way as in
        // readBatteryLevelCharacteristic, then broadcast and passed to the listener.
        if (characteristic.equals(mBatteryLevelCharacteristic)) {
            Intent intent;
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mBatteryLevelCharacteristic value: " + ByteUtils.printValue(mBatteryLevelCharacteristic.getValue()), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            String binValue = String.format("%8s", Integer.toBinaryString(value)).replace(' ', '0');
            char[] binRep = binValue.toCharArray();

            // lowest bit flags charging; highest and lowest bits are not part of the level
            isKiddoInCharging = binRep.length > 0 && binRep[7] == '1';

            binRep[0] = '0';
            binRep[7] = '0';

            String modifiedValue = new String(binRep);
            // Worked example: a value of 179 is "10110011". Bit 0 is 1, so the band is charging.
            // Clearing the first and last characters gives "00110010", which is a level of 50.
            int charging_level = Integer.parseInt(modifiedValue, 2);

            intent = new Intent("BATTERY_LEVEL_NOTIFICATION_");
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            intent.putExtra("EXTRA_DATA", charging_level);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            // Caches the decoded level so getBatteryLevel can return it without waiting.
            mBatteryLevel = charging_level;

            if (batteryListener != null) {
                this.batteryListener.onBatteryChangeListener(mBluetoothDevice, isKiddoInCharging, charging_level);
            }

        } else if (characteristic.equals(mLoginCharacteristic)) {

            log("onCharacteristicChanged mLoginCharacteristic value: " + ByteUtils.printValue(mLoginCharacteristic.getValue()));

            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mLoginCharacteristic value: " + ByteUtils.printValue(mLoginCharacteristic.getValue()), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");

            // In charging mode login notifications are dropped and AUTH_STATE does not move.
            if(!isForKiddoInCharging) {
                if (AUTH_STATE == 2) {
                    // Advanced before the digest write, so the next login notification is handled
                    // as the role reply and not as another prefix.
                    AUTH_STATE = 3;
                    byte[] prefix = characteristic.getValue();
                    // Parses the current authToken hex. A generated token gives 16 bytes.
                    byte[] token = ByteUtils.parseHexBinary(authToken);
                    Log.w(TAG, "[Auth] PREFIX: " + ByteUtils.printValue(prefix));
                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[Auth] PREFIX: " + ByteUtils.printValue(prefix), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                    Log.w(TAG, "[Auth] TOKEN length: " + token.length);
                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[Auth] TOKEN length: " + token.length, "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                    // The digest input is the device's prefix followed by the token bytes. For
                    // example, an 8-byte prefix and a 16-byte token give a 24-byte input.
                    byte[] sha256Input = new byte[prefix.length + token.length];
                    System.arraycopy(prefix, 0, sha256Input, 0, prefix.length);
                    System.arraycopy(token, 0, sha256Input, prefix.length, token.length);
                    byte[] sha256Output = ByteUtils.calculateSH256(sha256Input);

                    Log.i("sha256 digest", ByteUtils.printValue(sha256Output));
                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "sha256 digest: " + ByteUtils.printValue(sha256Output), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                    // The digest goes back to the same login characteristic. Its write completion
                    // only logs; the next step comes as a notification.
                    add(RequestType.WRITE_CHARACTERISTIC, mLoginCharacteristic, sha256Output, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else if (AUTH_STATE == 3) {
                    byte[] status = characteristic.getValue();
                    log("[Auth] Response: " + ByteUtils.printValue(status));
                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[Auth] Response: " + ByteUtils.printValue(status), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                    // Only the two role constants are accepted. Any other reply is logged and
                    // AUTH_STATE stays 3, so further notifications are also compared as role
                    // replies.
                    if (Arrays.equals(status, Constants.ROLETYPE_PARENT) || Arrays.equals(status, Constants.ROLETYPE_BABYSITTER)) {
                        log("[Auth] Success");
                        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[Auth] Success", "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                        // Records the address under one fixed key, replacing the address of any
                        // band stored there before.
                        Prefs.putString("bonded_kiddo_device", gatt.getDevice().getAddress());
                        try {
                            // Waits 300 ms on the callback thread before the token write is
                            // queued.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // true only means the write was queued. Whether the band accepted it is
                        // decided in onCharacteristicWrite.
                        if (setAuthToken(ByteUtils.parseHexBinary(authTokenString))) {
                            log("[Auth] Token write success");
                            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[Auth] Token write success", "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                        } else {
                            logError("[Auth] Token write failed");
                            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[Auth] Token write failed", "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                        }
                    } else {
                        logError("Auth response false");
                        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Auth response false", "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");

                    }
                }
            }

        } else if (characteristic.equals(mHealthDataCharacteristic)) {
            try {
                logError("healthData is received");
                byte[] healthData = characteristic.getValue();

                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "healthData is received DATA: " + Arrays.toString(healthData), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged() HDR: LIB");

                // Writes the raw bytes to file before parsing, so the file keeps them even when
                // parsing throws. The catch covers both steps.
                writeBufferDataToFile(healthData, characteristic);
                parseHealthData(healthData, characteristic);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (characteristic.equals(mMotionConfigurationCharacteristic)) {
            parseMotionData(characteristic.getValue());
        } else if (characteristic.equals(mTimeReadCharacteristic)) {
            Log.d(TAG, "mTimeReadCharacteristic not null");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] mTimeReadCharacteristic not null and readTimeCharacteristic() going to be called", "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
            byte[] bytes = characteristic.getValue();
            // Stores the notified object in the field, so readTimeCharacteristic and timeFrom read
            // its new value.
            mTimeReadCharacteristic = characteristic;
            readTimeCharacteristic();
            ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0, bytes);
            // Android's getIntValue with FORMAT_UINT32 reads the first four bytes as
            // little-endian.
            long timestamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            Log.d(TAG, "mTimeReadCharacteristic not null : " + DateTimeUtils.getDateFromTimeStamp(timestamp));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mTimeReadCharacteristic not null : " + DateTimeUtils.getDateFromTimeStamp(timestamp), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");

        }
        else if (characteristic.equals(mRSSICharacteristic)) {

            // Decodes the cached RSSI value (0 when missing or on error) and broadcasts it.
            int rssiValue = readRSSICharacteristic();
            Intent rssiIntent = new Intent("RSSI_DATA_NOTIFICATION");
            rssiIntent.putExtra("EXTRA_DATA", rssiValue);
            rssiIntent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(rssiIntent);
        }

        else if (characteristic.equals(mPacketListCharacteristic)) {

            byte[] healthData = characteristic.getValue();

            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "PACKET LIST: " + Arrays.toString(healthData), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged() HDR: LIB");
            // Scans the packet-list reply for known packet type bytes and queues an enable write
            // for each one found.
            checkStatusOfPacket(gatt.getDevice(),healthData);

        }else if (characteristic.equals(mEnablePacketCharacteristic)) {

            byte[] healthData = characteristic.getValue();

            // Replies from the enable-packet characteristic are only logged.
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "ENABLE PACKET: " + Arrays.toString(healthData), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged() HDR: LIB");

        }
    }

    /**
     * Converts the reply to two-digit hex strings and checks five fixed type codes against them.
     * Writes follow the order of the fixed list, not the order of the reply. For example, a reply
     * of 0x47, 0x23, 0x10 queues a write for 0x23 first and then one for 0x47; 0x10 is ignored,
     * and duplicates in the reply produce one write each at most.
     */
    private void checkStatusOfPacket(BluetoothDevice bluetoothDevice, byte[] data) {

        // Uppercase two-digit hex strings, matching the output of byteArrayToStringArrayList, so
        // "47" stands for the byte 0x47.
        ArrayList<String> knownPacketTypes = new ArrayList<String>();
        knownPacketTypes.add("23");
        knownPacketTypes.add("24");
        knownPacketTypes.add("47");
        knownPacketTypes.add("48");
        knownPacketTypes.add("49");

        ArrayList<String> dataOfPacketsList = byteArrayToStringArrayList(data);

        for (String item : knownPacketTypes) {
            if (dataOfPacketsList.contains(item)) {
                enablePackets(bluetoothDevice,item);
            }
        }
    }

    /**
     * Maps a type string to a two-byte command made of that type byte followed by 0x00. Any other
     * string leaves enable false and nothing is written.
     */
    private void enablePackets(BluetoothDevice bluetoothDevice, String packetType) {

        byte[] data;
        boolean enable = false;
        switch (packetType) {
            case "23":
                enable = true;
                data = new byte[]{0x23, 0x00};
                break;
            case "24":
                enable = true;
                data = new byte[]{0x24, 0x00};
                break;
            case "47":
                enable = true;
                data = new byte[]{0x47, 0x00};
                break;
            case "48":
                enable = true;
                data = new byte[]{0x48, 0x00};
                break;
            case "49":
                enable = true;
                data = new byte[]{0x49, 0x00};
                break;
            default:
                enable = false;
                data = null;
                break;
        }

        if(enable) {
            // Queued through the request queue, so several enables found in one reply go out one
            // at a time.
            enablePacket(data);
        }

    }

    /**
     * Keeps two raw copies of each notification: one through FileHelper and one appended as spaced
     * hex to a text file under the app's external files directory. Each copy has its own catch, so
     * a failure in one does not stop the other, and no failure reaches the caller.
     */
    void writeBufferDataToFile(byte[]healthData,BluetoothGattCharacteristic characteristic){
        try{
            // getHardwareVersion returns null until the hardware revision has been read, and
            // string concatenation then writes "null" into the file name.
            String fileName="beforeParsingRawData-"+readDeviceName()+"-"+getHardwareVersion()+".txt";
            FileHelper.saveByteArrayToFile(mContext,fileName,healthData);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        try{

            File directory = new File(mContext.getExternalFilesDir(null), "kiddoLog");
            if (!directory.exists()) {
                // mkdir creates only the last directory level, under getExternalFilesDir.
                directory.mkdir();
            }

            // One file per child, device and hardware revision. Appending line by line lets a file
            // grow across connections.
            File file = new File(directory, "rawMainLogFile-"+childId+"-" +readDeviceName()+"-"+getHardwareVersion()+".txt");
            if (!file.exists()) {
                file.createNewFile();
            }

            String message = ByteUtils.printValueWithSpace(healthData);
            // Opens in append mode; try-with-resources closes the writer even when the write
            // throws.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, true))) {
                bw.append(""+message);
                bw.newLine();
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Handles read completions. It caches decoded values, finishes the connection after the MAC
     * read, and flags the end of the first read round. The status argument is not checked. In
     * every branch it posts mProcessNextTask, so the next queued request starts after each read.
     */
    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        characteristic.getValue();

        if (characteristic.equals(mBatteryLevelCharacteristic)) {
            // Decodes the freshly read battery value, notifies the listener and stores the level
            // per device name.
            readBatteryLevelCharacteristic();
        } else if (characteristic.equals(mLoginCharacteristic)) {
            readLoginCharacteristic();
        } else if (characteristic.equals(mMacAddressCharacteristic)) {

            String macAddress = readMACAddress();
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MAC Address: " + mMACAddress, "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicRead()");

            Intent macAddressIntent;
            // The broadcast is sent only for a non-empty address. The state changes below happen
            // either way.
            if (macAddress != null && !macAddress.equals("")) {
                macAddressIntent = new Intent("ACTION_READ_MAC_ADDRESS_");
                macAddressIntent.putExtra("EXTRA_DATA", BluetoothGatt.GATT_SUCCESS);
                macAddressIntent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                macAddressIntent.putExtra("EXTRA_MACADDRESS", mMACAddress);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(macAddressIntent);
            }

            // Marks login as complete and the connection as ready. This read is queued only from
            // the auth token write success, so getting here means the band accepted the token.
            AUTH_STATE = 4;
            CONNECTION_STATUS = 2;
            isConnected = true;
        } else if (characteristic.equals(mManufacturerParamCharacteristic)) {
            // nothing to do
        } else if (characteristic.equals(mMODEL_NUMBERCharacteristic)) {
            // nothing to do
        } else if (characteristic.equals(mMotionConfigurationCharacteristic)) {
            // nothing to do
        } else if (characteristic.equals(mSERIAL_NUMBERCharacteristic)) {
            // nothing to do
        } else if (characteristic.equals(mHARDWARE_REVISIONCharacteristic)) {
            // readHardware also fills mHardwareRevision, which the raw-data file names use from
            // now on.
            log("readHardware: " + readHardware());
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Read hardware: " + readHardware(), "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicRead()");

        } else if (characteristic.equals(mFirmwareVersionCharacteristic)) {
            log("readFirmwareVersion: " + readFirmwareVersion());
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Read firmware version: " + readFirmwareVersion(), "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicRead()");

        } else if (characteristic.equals(mSOFTWARE_REVISIONCharacteristic)) {
            log("readSoftwareRevision: " + readSoftwareRevision());
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Read software revision: " + readSoftwareRevision(), "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicRead()");

        } else if (characteristic.equals(mRSSICharacteristic)) {
            readRSSICharacteristic();
        } else if (characteristic.equals(mTimeReadCharacteristic)) {
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] Read TIME: readTimeCharacteristic() going to be called", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicRead()");
            mTimeReadCharacteristic = characteristic;
            readTimeCharacteristic();
        }

        // The login characteristic is read last by readKiddoCharacteristics, so setting it here
        // and comparing right after makes this same read end the first round.
        if (characteristic.equals(mLoginCharacteristic)) {
            mLastCharacteristic = characteristic;
        }

        // Runs once per object. Later reads of the login characteristic do not repeat the
        // broadcast.
        if (!mInitialServiceDiscoveryCompleted) {
            if (characteristic.equals(mLastCharacteristic)) {
                mInitialServiceDiscoveryCompleted = true;
                Intent intent = new Intent("ACTION_SERVICE_DISCOVERY_COMPLETED_");
                intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }
        // Posted on every read, including reads that failed, since the status is not checked.
        mHandler.post(mProcessNextTask);
    }

    /**
     * Handles write completions. The login and auth-token branches look at the status; the other
     * branches only log. Branches are tested in order, so a characteristic that matches an earlier
     * field is handled only there. Like the read callback, it always posts mProcessNextTask so the
     * queue moves on.
     */
    @Override
    public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Writes to this one UUID do not log the two lines below. All the dispatching after it
        // still runs.
        if (!characteristic.getUuid().toString().equals("2e850022-3440-11e7-b687-92ebcb67fe33"))
        {
            log("onCharacteristicWrite " + characteristic.getUuid().toString());
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "On Characteristic write " + characteristic.getUuid().toString(), "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
        }

        // Digest and 0xFF writes to the login characteristic only log. The handshake moves forward
        // through notifications, not through these completions.
        if (characteristic.equals(mLoginCharacteristic)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log("mLoginCharacteristic written successfully");
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
                if (AUTH_STATE == 3) {
                    log("Wrote: digest success");
                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Wrote: digest success", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
                }
            } else {
                if (AUTH_STATE == 3) {
                    logError( "Wrote: digest fail");
                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Wrote: digest fail", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
                }
                log("mLoginCharacteristic written fail, status " + status);
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mLoginCharacteristic written fail, status: " + status, "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
            }

        } else if (characteristic.equals(mAuthTokenCharacteristic)) {
            // A successful token write marks the link connected, broadcasts ACTION_AUTH_SUCCESS_
            // and queues the MAC read that completes setup in onCharacteristicRead.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log("mAuthTokenCharacteristic written successfully");
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mAuthTokenCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
                Log.e(TAG, "Connected with Auth " + status);
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Connected with Auth " + status, "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
                CONNECTION_STATUS = 2;

                final Intent intent = new Intent("ACTION_AUTH_SUCCESS_");
                intent.putExtra("EXTRA_DATA", 0);
                intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                // Appended behind this write, which is still at the head of the queue, so it
                // starts only after processNext removes the head.
                add(RequestType.READ_CHARACTERISTIC, mMacAddressCharacteristic );
                isEndOfSync = true;
            } else {
                // A rejected token write records -1. No retry is made, and the MAC read is never
                // queued.
                AUTH_STATE = -1;
            }
        } else if (characteristic.equals(mTimeReadCharacteristic)) {
                // Every branch from here on logs success without looking at the status.
                log("mTimeReadCharacteristic written successfully");
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] mTimeReadCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
        } else if (characteristic.equals(mTimeWriteCharacteristic)) {
            log("mTimeWriteCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] mTimeWriteCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
        } else if (characteristic.equals(mFactoryResetCharacteristic)) {
            // Flash-memory, reset-and-flash and reboot writes use the same characteristic object
            // as the factory reset, so their completions also end up in this branch.
            log("mFactoryResetCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mFactoryResetCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
        } else if (characteristic.equals(mFlashMemoryCharacteristic)) {
            log("mFlashMemoryCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mFlashMemoryCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() && KOR: LIB");
        } else if (characteristic.equals(mResetAndFlashMemoryCharacteristic)) {
            log("mResetAndFlashMemoryCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mResetAndFlashMemoryCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() && KOR: LIB");
        } else if (characteristic.equals(mRebootNRFCharacteristic)) {
            log("mRebootNRFCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mRebootNRFCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() && KOR: LIB");
        } else if (characteristic.equals(mPacketListCharacteristic)) {
            log("mPacketListCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mPacketListCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() && KOR: LIB");
            byte[] characteristicValue = characteristic.getValue();
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "PACKET LIST: " + Arrays.toString(characteristicValue), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() KOR: LIB");
        } else if (characteristic.equals(mEnablePacketCharacteristic)) {
            log("mEnablePacketCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mEnablePacketCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() && KOR: LIB");
            byte[] characteristicValue = characteristic.getValue();
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "ENABLE PACKET: " + Arrays.toString(characteristicValue), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() KOR: LIB");
        }
        mHandler.post(mProcessNextTask);
    }

    /**
     * Handles CCCD write completions. It enables local notifications to match the written value,
     * then starts the follow-up write tied to that characteristic. Follow-ups queued here sit
     * behind the finished descriptor write, which is still the head of the queue, and start only
     * after the mProcessNextTask posted at the end removes it.
     */
    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        BluetoothUtils.sendLog(mContext,  gatt.getDevice(), "onDescriptorWrite " + characteristic.getUuid().toString(), "DESCRIPTOR_WRITE: " + KiddoConnection.class.getName() + "/onDescriptorWrite()");
        // Enable notifications
        if (descriptor.getUuid().equals(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR)) {
            // The descriptor object holds the value written to it, so this is the value the app
            // chose: the notification, indication or disable constant.
            final byte[] value = descriptor.getValue();
            BluetoothUtils.sendLog(mContext,  gatt.getDevice(), "Descriptor Value: " + ByteUtils.printValue(value), "DESCRIPTOR_WRITE: " + KiddoConnection.class.getName() + "/onDescriptorWrite()");
            // The local subscription is changed only after the band confirmed the CCCD write, so
            // the two sides change together.
            enableNotifications(gatt, characteristic, value);
        }
        if (BluetoothUtils.characteristicMatches(characteristic, Constants.LOGIN_CHARACTERISTIC_NOTIFY_UUID)) {
            BluetoothUtils.sendLog(mContext,  gatt.getDevice(), "onDescriptorWrite LOGIN_CHARACTERISTIC_NOTIFY_UUID", "DESCRIPTOR_WRITE: " + KiddoConnection.class.getName() + "/onDescriptorWrite()");
            // The login CCCD completion starts the handshake with the 0xFF write, unless charging
            // mode is set.
            if (!isForKiddoInCharging) {
                setFFValue();
            }
        }
        if (BluetoothUtils.characteristicMatches(characteristic, Constants.TIME_CHARACTERISTIC_READ_UUID)) {
            BluetoothUtils.sendLog(mContext,  gatt.getDevice(), "[READ WRITE] onDescriptorWrite TIME_CHARACTERISTIC_READ_UUID setOneValue() going to be called", "DESCRIPTOR_WRITE: " + KiddoConnection.class.getName() + "/onDescriptorWrite()");
            // The time CCCD completion queues a write of 0x01 to the same time characteristic.
            setOneValue();
        }

        mHandler.post(mProcessNextTask);
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only logs; the post below keeps the queue moving after a descriptor read.
        super.onDescriptorRead(gatt, descriptor, status);
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        BluetoothUtils.sendLog(mContext,  gatt.getDevice(), "onDescriptorRead " + characteristic.getUuid().toString(), "DESCRIPTOR_READ: " + KiddoConnection.class.getName() + "/onDescriptorRead()");

        mHandler.post(mProcessNextTask);
    }
    /**
     * MTU requests do not go through mQueue, so this callback posts no mProcessNextTask. A failed
     * request leaves mMtu unchanged.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        BluetoothUtils.sendLog(mContext,  gatt.getDevice(), "on mtu changed", "ON_MTU_CHANGED: " + KiddoConnection.class.getName() + "/onMtuChanged()");
        if(status == BluetoothGatt.GATT_SUCCESS) {
            mMtu = mtu;
        }
    }

    /**
     * autoConnect is false, so connectGatt makes a direct connection attempt over LE transport,
     * and results arrive in onConnectionStateChange.
     */
    private void connect(final BluetoothDevice device) {
        BluetoothUtils.sendLog(mContext, device, "connect() called", "CONNECT: " + KiddoConnection.class.getName() + "/connect()");
        // Status 1 lasts until the auth token write or the MAC read sets 2, or a disconnect sets
        // 3.
        CONNECTION_STATUS = 1;
        mBluetoothGatt = device.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Runs discovery again after 4000 ms. The result re-enters onServicesDiscovered, which repeats
     * the lookups and, after the sleep, either the reads and login or the reset sequence,
     * depending on isForResetKiddo at that time.
     */
    public final void discoverServices() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothUtils.sendLog(mContext, null, "discoverServices() called", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/discoverServices()");
                if(mBluetoothGatt != null)
                    mBluetoothGatt.discoverServices();
            }
        }, 4000);
    }

    /**
     * disconnect() followed by close() releases the client; the queue and the other state fields
     * are left as they are.
     */
    public final void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
    }

    /**
     * Turns the confirmed CCCD value into a local setCharacteristicNotification call. The first
     * byte decides the case: 1 for notifications and 2 for indications subscribe, 0 unsubscribes,
     * and any other first byte does nothing. Each case ends in goToReadListOfPackets.
     */
    private void enableNotifications(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        // The first byte of the CCCD value carries the mode; the standard constants are {1,0},
        // {2,0} and {0,0}.
        byte notificationValue = value[0];
        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "enableNotifications value" + ByteUtils.printValue(value), "ENABLE_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableNotifications()");
        switch (notificationValue) {
            case 1:
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "setCharacteristicNotification true " + notificationValue, "ENABLE_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableNotifications()");
                // The boolean result is stored, and goToReadListOfPackets reads it straight
                // afterwards.
                isReadListOfPacketsNotify = gatt.setCharacteristicNotification(characteristic, true);
                goToReadListOfPackets(characteristic);
                break;
            case 2:
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "setCharacteristic Indication true " + notificationValue, "ENABLE_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableNotifications()");
                isReadListOfPacketsNotify = gatt.setCharacteristicNotification(characteristic, true);
                goToReadListOfPackets(characteristic);
                break;
            case 0:
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "setCharacteristicNotification false " + notificationValue, "ENABLE_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableNotifications()");
                isReadListOfPacketsNotify   = gatt.setCharacteristicNotification(characteristic, false);
                goToReadListOfPackets(characteristic);
                break;
        }
    }

    /**
     * Queues the packet-list request only when the characteristic is the packet-list one and the
     * last local setCharacteristicNotification call returned true. The direction of that call is
     * not checked.
     */
    private void goToReadListOfPackets(final  BluetoothGattCharacteristic characteristic) {
        if (isReadListOfPacketsNotify && characteristic.equals(mPacketListCharacteristic)) {
            readListOfPackets(Constants.PACKET_LIST_WRITE_VALUE);
        }
    }

    /**
     * Checks the locally cached CCCD value, not the band's. A null value, meaning the descriptor
     * was never read or written, counts as not enabled. Only a first byte of 0x01 counts as
     * enabled, so a CCCD written with the indication value (0x02) still counts as not enabled, and
     * the enable methods write it again.
     */
    private boolean isNotificationsAlreadyEnabled(final BluetoothGattDescriptor descriptor) {
        final byte[] value = descriptor.getValue();
        if (value != null) {
            final byte notificationValue = value[0];
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "isNotificationsAlreadyEnabled for device: " + mBluetoothDevice.getName() + " uuid: " + descriptor.getCharacteristic().toString(), "ENABLE_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/isNotificationsAlreadyEnabled()");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "isNotificationsAlreadyEnabled notificationValue: " + notificationValue, "ENABLE_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/isNotificationsAlreadyEnabled()");
            return notificationValue == 0x01;
        }
        return false;
    }


    /**
     * Decodes the cached battery value into a level and a charging flag, reports both to the
     * listener, and saves the level in a map keyed by device name. A missing characteristic or any
     * exception reports (false, -1) to the listener instead.
     */
    private void readBatteryLevelCharacteristic() {
        BluetoothUtils.sendLog(mContext, mBluetoothDevice, "Read battery level characteristic", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readBatteryLevelCharacteristic()");
        try {
            if (mBatteryLevelCharacteristic != null) {
                // lowest bit is the charging flag, the top bit is ignored, the rest is the level
                String batteryLevel = String.format("%8s", Integer.toBinaryString(mBatteryLevelCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0))).replace(' ', '0');
                char[] chars = batteryLevel.toCharArray();
                // Worked example: 0x81 is "10000001". Bit 0 is set, so the band is charging;
                // clearing both ends gives "00000000", a level of 0.
                isKiddoInCharging = chars.length > 0 && chars[7] == '1';
                chars[0] = '0';
                chars[7] = '0';
                batteryLevel = new String(chars);
                mBatteryLevel = Integer.parseInt(batteryLevel, 2);

                if (batteryListener != null)
                    batteryListener.onBatteryChangeListener(mBluetoothDevice, isKiddoInCharging, mBatteryLevel);

                log("readBatteryLevelCharacteristic: for " + readDeviceName() + " " + mBatteryLevel);
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Read battery level characteristic: for " + readDeviceName() + " " + mBatteryLevel, "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readBatteryLevelCharacteristic()");
                // Loads, updates and saves the whole map, so levels of other devices in it are
                // kept.
                final Map<String, Integer> map = Prefs.loadBatteryLevelMap();
                if (readDeviceName() != null && !readDeviceName().equals("")) {
                    map.put(readDeviceName(), mBatteryLevel);
                    Prefs.saveBatteryLevelMap(map);
                }

                else {
                    logWarn("readBatteryLevelCharacteristic device name empty");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Read battery level characteristic device name empty", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readBatteryLevelCharacteristic()");
                }

            } else {
                logError("readBatteryLevelCharacteristic null");
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Read battery level characteristic null", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readBatteryLevelCharacteristic()");
                if (batteryListener != null) {
                    batteryListener.onBatteryChangeListener(mBluetoothDevice, false, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (batteryListener != null)
                batteryListener.onBatteryChangeListener(mBluetoothDevice, false, -1);
        }
    }

    /**
     * Only queues a read. The value reaches the listener later, through onCharacteristicRead and
     * readBatteryLevelCharacteristic.
     */
    public void updateBatteryLevelForDevice() {
        add(RequestType.READ_CHARACTERISTIC, mBatteryLevelCharacteristic);
    }

    public void clearBatteryListener() {
        this.batteryListener = null;
    }

    /**
     * Only registers the listener; no read starts here. Call updateBatteryLevelForDevice or
     * getBatteryLevel to trigger one.
     */
    public void fetchBatteryLevel(BatteryListener batteryListener) {
        this.batteryListener = batteryListener;
    }

    /**
     * Queues a fresh read but returns right away with what is already known. It returns the cached
     * level when one exists, else the stored level for this device name, else -1. The new value
     * only lands in mBatteryLevel after the read completes.
     */
    public final int getBatteryLevel() {
        Log.d(TAG, "getBatteryLevel for device: " + mBluetoothDevice.getName());
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "getBatteryLevel for device: " + mBluetoothDevice.getName(), "BATTERY_LOG: " + KiddoConnection.class.getName() + "/getBatteryLevel()");
        add(RequestType.READ_CHARACTERISTIC, mBatteryLevelCharacteristic);
        try {
            if (mBatteryLevel != -1) { // we have got the latest battery level
                Log.d(TAG, "getBatteryLevel not -1: " + mBluetoothDevice.getName() + " level = " + mBatteryLevel);
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "getBatteryLevel not -1: " + mBluetoothDevice.getName() + " level = " + mBatteryLevel, "BATTERY_LOG: " + KiddoConnection.class.getName() + "/getBatteryLevel()");
                return mBatteryLevel;
            } else { // fall back to the stored level
                Log.d(TAG, "getBatteryLevel is -1 read older " + mBluetoothDevice.getName());
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "getBatteryLevel is -1 read older " + mBluetoothDevice.getName(), "BATTERY_LOG: " + KiddoConnection.class.getName() + "/getBatteryLevel()");
                Map<String, Integer> map = Prefs.loadBatteryLevelMap();
                if (readDeviceName() != null && !readDeviceName().equals("")) {
                    // No entry for this name makes map.get return null. Unboxing it then throws,
                    // and the catch returns -1.
                    int storedLevel = map.get(readDeviceName());
                    Log.d(TAG, "getBatteryLevel " + mBluetoothDevice.getName() + " stored level: " + storedLevel);
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "getBatteryLevel " + mBluetoothDevice.getName() + " stored level: " + storedLevel, "BATTERY_LOG: " + KiddoConnection.class.getName() + "/getBatteryLevel()");
                    return storedLevel;
                }
                return mBatteryLevel;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return mBatteryLevel;
        }
    }


    /**
     * Writes the CCCD only when the cached state differs from the request; the completion then
     * turns on local notifications in onDescriptorWrite.
     */
    public final void enableBatteryLevelNotifications(final boolean enable) {
        if (mBatteryLevelCharacteristic != null) {
            final BluetoothGattDescriptor batteryLevelCCCD = mBatteryLevelCharacteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
            if (enable) {
                if (!isNotificationsAlreadyEnabled(batteryLevelCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, batteryLevelCCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "mBatteryLevelCharacteristic already enabled", "BATTERY_LOG: " + KiddoConnection.class.getName() + "/enableBatteryLevelNotifications()");
                }
            } else {
                if (isNotificationsAlreadyEnabled(batteryLevelCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, batteryLevelCCCD, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                } else {
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "mBatteryLevelCharacteristic already disabled", "BATTERY_LOG: " + KiddoConnection.class.getName() + "/enableBatteryLevelNotifications()");
                }
            }
        }
    }

    /**
     * Enabling writes the login CCCD. Its completion in onDescriptorWrite sends the 0xFF write
     * that starts the handshake, unless charging mode is set.
     */
    public final void enableLoginNotifications(final boolean enable) {
        if (mLoginCharacteristic != null) {
            final BluetoothGattDescriptor loginCCCD = mLoginCharacteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
            if (enable) {
                if (!isNotificationsAlreadyEnabled(loginCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, loginCCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    log("set mLoginCharacteristic enabled");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set mLoginCharacteristic enabled", "LOGIN_LOG: " + KiddoConnection.class.getName() + "/enableLoginNotifications()");
                } else {
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "mLoginCharacteristic already enabled", "LOGIN_LOG: " + KiddoConnection.class.getName() + "/enableLoginNotifications()");
                }
            } else {
                if (isNotificationsAlreadyEnabled(loginCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, loginCCCD, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    log("set mLoginCharacteristic disabled");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set mLoginCharacteristic disabled", "LOGIN_LOG: " + KiddoConnection.class.getName() + "/enableLoginNotifications()");
                } else {
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "mLoginCharacteristic alrady disabled", "LOGIN_LOG: " + KiddoConnection.class.getName() + "/enableLoginNotifications()");
                }
            }
        }
    }

    /**
     * Writes the health CCCD every time, with no already-enabled check, using the indication value
     * when enabling. It also sets isEndOfSync: false when enabling and true when disabling.
     */
    public final void enableHealthDataNotifications(final boolean enable) {
        if (mHealthDataCharacteristic != null) {
            logWarn("-----------set enableHealthDataNotifications --------" + enable +
                    " for device: " + mBluetoothGatt.getDevice().getName());
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "-----------set enableHealthDataNotifications --------" + enable +
                    " for device: " + mBluetoothGatt.getDevice().getName(), "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableHealthDataNotifications()");
            final BluetoothGattDescriptor healthDataCCCD = mHealthDataCharacteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
            if (enable) {
                byte[] enableIndicationValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "enableHealthDataNotifications ENABLE_NOTIFICATION_VALUE" + ByteUtils.printValue(enableIndicationValue), "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableHealthDataNotifications()");
                add(RequestType.WRITE_DESCRIPTOR, healthDataCCCD, enableIndicationValue);
            } else {
                byte[] disableNotificationsValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "enableHealthDataNotifications DISABLE_NOTIFICATION_VALUE " + ByteUtils.printValue(disableNotificationsValue), "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableHealthDataNotifications()");
                add(RequestType.WRITE_DESCRIPTOR, healthDataCCCD, disableNotificationsValue);
            }
            if (enable) {
                isEndOfSync = false;
                log("set isEndOfSync false");
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set isEndOfSync false", "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableHealthDataNotifications()");
            } else {
                isEndOfSync = true;
                log("set isEndOfSync true");
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set isEndOfSync true", "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableHealthDataNotifications()");
            }
        }
    }

    /**
     * Same pattern as the battery method: the CCCD is written only when the cached state differs
     * from the request.
     */
    public final void enableRSSINotifications(final boolean enable) {
        if (mRSSICharacteristic != null) {
            final BluetoothGattDescriptor rssiCCCD = mRSSICharacteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
            if (enable) {
                if (!isNotificationsAlreadyEnabled(rssiCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, rssiCCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    log("set enableRSSINotifications enabled");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set enableRSSINotifications enabled", "ENABLE_RSSI_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableRSSINotifications()");
                }
            } else {
                if (isNotificationsAlreadyEnabled(rssiCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, rssiCCCD, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    log("set enableRSSINotifications disabled");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set enableRSSINotifications disabled", "ENABLE_RSSI_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableRSSINotifications()");
                }
            }
        }
    }


    /**
     * Enabling motion first queues a health-data disable, because !enable is false here. That also
     * sets isEndOfSync to true. The health CCCD write is queued ahead of the motion CCCD write.
     */
    public final void enableMotionNotifications(final boolean enable) {
        if (mMotionConfigurationCharacteristic != null) {
            if (enable) {
                enableHealthDataNotifications(!enable);
            }
            final BluetoothGattDescriptor motionCCCD = mMotionConfigurationCharacteristic
                    .getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
            if (enable) {
                if (!isNotificationsAlreadyEnabled(motionCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, motionCCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            } else {
                if (isNotificationsAlreadyEnabled(motionCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, motionCCCD, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
            }
        }
    }

    /**
     * Subscribes with the indication value. Its completion leads onDescriptorWrite to write 0x01
     * to this characteristic.
     */
    public final void enableTimeReadNotifications(final boolean enable) {
        if (mTimeReadCharacteristic != null) {
            final BluetoothGattDescriptor timeReadCCCD = mTimeReadCharacteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
            if (enable) {
                if (!isNotificationsAlreadyEnabled(timeReadCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, timeReadCCCD, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    log("set mTimeReadCharacteristic enabled");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] set mTimeReadCharacteristic enabled", "ENABLE_TIME_READ_NOTIFICATION: " + KiddoConnection.class.getName() + "/enableTimeReadNotifications()");
                }
            } else {
                if (isNotificationsAlreadyEnabled(timeReadCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, timeReadCCCD, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    log("set mTimeReadCharacteristic disabled");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] set mTimeReadCharacteristic disabled", "ENABLE_TIME_READ_NOTIFICATION: " + KiddoConnection.class.getName() + "/enableTimeReadNotifications()");
                }
            }
        }
    }

    /**
     * Queues, in FIFO order, the available device-information reads, then battery, then login, and
     * finally the login CCCD write. The login read therefore completes the first read round, and
     * only after it does the CCCD completion start the handshake.
     */
    private void readKiddoCharacteristics() {
        if (mDeviceInfoService != null) {
            BluetoothUtils.sendLog(mContext, mBluetoothDevice, "READ KIDDO CHARACTERISTICS", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readKiddoCharacteristics()");
            if (mManufacturerParamCharacteristic != null)
                add(RequestType.READ_CHARACTERISTIC, mManufacturerParamCharacteristic);
            if (mMODEL_NUMBERCharacteristic != null)
                add(RequestType.READ_CHARACTERISTIC, mMODEL_NUMBERCharacteristic);
            if (mSERIAL_NUMBERCharacteristic != null)
                add(RequestType.READ_CHARACTERISTIC, mSERIAL_NUMBERCharacteristic);
            if (mHARDWARE_REVISIONCharacteristic != null)
                add(RequestType.READ_CHARACTERISTIC, mHARDWARE_REVISIONCharacteristic);
            if (mFirmwareVersionCharacteristic != null)
                add(RequestType.READ_CHARACTERISTIC, mFirmwareVersionCharacteristic);
            if (mSOFTWARE_REVISIONCharacteristic != null)
                add(RequestType.READ_CHARACTERISTIC, mSOFTWARE_REVISIONCharacteristic);
        }
        if (mBatteryLevelCharacteristic != null) {
            add(RequestType.READ_CHARACTERISTIC, mBatteryLevelCharacteristic);
        }
        if (mLoginCharacteristic != null) {
            add(RequestType.READ_CHARACTERISTIC, mLoginCharacteristic);
        }
        // In the reset flow no login is started, so the handshake cannot run alongside the reset
        // write.
        if (isForResetKiddo == false) {
            enableLoginNotifications(true);
        }
    }

    /**
     * Moves the handshake to the prefix-waiting state and queues a single 0xFF byte to the login
     * characteristic. AUTH_STATE becomes 2 even when the characteristic is missing and false is
     * returned.
     */
    final boolean setFFValue() {
        AUTH_STATE = 2;
        byte[] ffValue = new byte[]{(byte) 0xFF};
        if (mLoginCharacteristic != null) {
            add(RequestType.WRITE_CHARACTERISTIC, mLoginCharacteristic, ffValue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return true;
        }
        return false;
    }

    /**
     * Queues a single 0x01 byte to the time characteristic, the same characteristic whose CCCD
     * just completed. It returns false when that characteristic was not found.
     */
    final boolean setOneValue() {
        BluetoothUtils.sendLog(mContext, null, "[READ WRITE] mTimeReadCharacteristic TIME_CHARACTERISTIC_READ_UUID setOneValue() called", "DESCRIPTOR_WRITE: " + KiddoConnection.class.getName() + "/setOneValue()");
        byte[] oneValue = new byte[]{0x01};
        if (mTimeReadCharacteristic != null) {
            BluetoothUtils.sendLog(mContext, null, "[READ WRITE] mTimeReadCharacteristic TIME_CHARACTERISTIC_READ_UUID setOneValue() going to write 0x01", "DESCRIPTOR_WRITE: " + KiddoConnection.class.getName() + "/setOneValue()");
            add(RequestType.WRITE_CHARACTERISTIC, mTimeReadCharacteristic, oneValue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return true;
        }
        return false;
    }

    /**
     * Overload that queues the given bytes to the auth token characteristic; the string overload
     * above only stores text.
     */
    final boolean setAuthToken(final byte[] data) {
        if (mAuthTokenCharacteristic != null) {
            add(RequestType.WRITE_CHARACTERISTIC, mAuthTokenCharacteristic, data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return true;
        }
        return false;
    }

    /**
     * Queues a two-byte command without response, parsed from hex. true only means it was queued.
     */
    final boolean resetDevice() {
        if (mFactoryResetCharacteristic != null) {
            Log.w(TAG, "resetDevice: " + mBluetoothDevice.getName() + " mFactoryResetCharacteristic found valid");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "resetDevice: " + mBluetoothDevice.getName() + " mFactoryResetCharacteristic found valid", "RESET: " + KiddoConnection.class.getName() + "/resetDevice()");
            byte[] reset = ByteUtils.parseHexBinary("AA55");
            add(RequestType.WRITE_CHARACTERISTIC, mFactoryResetCharacteristic, reset,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            return true;
        } else {
            Log.w(TAG, "resetDevice: " + mBluetoothDevice.getName() + " mFactoryResetCharacteristic null");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "resetDevice: " + mBluetoothDevice.getName() + " mFactoryResetCharacteristic null", "RESET: " + KiddoConnection.class.getName() + "/resetDevice()");
            return false;
        }
    }

    /**
     * Same shape as resetDevice, with a different two-byte command on the same characteristic.
     */
    public boolean flashMemory() {
        if (mFlashMemoryCharacteristic != null) {
            Log.w(TAG, "FLASH MEMORY: " + mBluetoothDevice.getName() + " mFlashMemoryCharacteristic found valid");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "FLASH MEMORY: " + mBluetoothDevice.getName() + " mFlashMemoryCharacteristic found valid", "RESET: " + KiddoConnection.class.getName() + "/resetDevice() && KOR: LIB:");
            byte[] byteValueToWrite = ByteUtils.parseHexBinary("AA66");
            add(RequestType.WRITE_CHARACTERISTIC, mFlashMemoryCharacteristic, byteValueToWrite, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            return true;
        } else {
            Log.w(TAG, "FLASH MEMORY: " + mBluetoothDevice.getName() + " mFlashMemoryCharacteristic null");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "FLASH MEMORY: " + mBluetoothDevice.getName() + " mFlashMemoryCharacteristic null", "RESET: " + KiddoConnection.class.getName() + "/resetDevice() && KOR: LIB:");
            return false;
        }
    }

    /**
     * Same shape as resetDevice, with its own two-byte command.
     */
    public boolean rebootNRF() {
        if (mRebootNRFCharacteristic != null) {
            Log.w(TAG, "REBOOT NRF: " + mBluetoothDevice.getName() + " mRebootNRFCharacteristic found valid");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "REBOOT NRF: " + mBluetoothDevice.getName() + " mRebootNRFCharacteristic found valid", "RESET: " + KiddoConnection.class.getName() + "/rebootNRF() && KOR: LIB:");
            byte[] byteValueToWrite = ByteUtils.parseHexBinary("AAFF");
            add(RequestType.WRITE_CHARACTERISTIC, mRebootNRFCharacteristic, byteValueToWrite, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            return true;
        } else {
            Log.w(TAG, "REBOOT NRF: " + mBluetoothDevice.getName() + " mRebootNRFCharacteristic null");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "REBOOT NRF: " + mBluetoothDevice.getName() + " mRebootNRFCharacteristic null", "RESET: " + KiddoConnection.class.getName() + "/rebootNRF() && KOR: LIB:");
            return false;
        }
    }

    /**
     * Same shape as resetDevice, with its own two-byte command.
     */
    public boolean resetAndFlashMemory() {
        if (mResetAndFlashMemoryCharacteristic != null) {
            Log.w(TAG, "RESET_FLASH MEMORY: " + mBluetoothDevice.getName() + " mResetAndFlashMemoryCharacteristic found valid");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "RESET_FLASH MEMORY: " + mBluetoothDevice.getName() + " mResetAndFlashMemoryCharacteristic found valid", "RESET: " + KiddoConnection.class.getName() + "/resetDevice() && KOR: LIB:");
            byte[] byteValueToWrite = ByteUtils.parseHexBinary("AA77");
            add(RequestType.WRITE_CHARACTERISTIC, mResetAndFlashMemoryCharacteristic, byteValueToWrite, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            return true;
        } else {
            Log.w(TAG, "RESET_FLASH MEMORY: " + mBluetoothDevice.getName() + " mResetAndFlashMemoryCharacteristic null");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "RESET_FLASH MEMORY: " + mBluetoothDevice.getName() + " mFlashMemoryCharacteristic null", "RESET: " + KiddoConnection.class.getName() + "/resetDevice() && KOR: LIB:");
            return false;

        }
    }


    /*              *** Code to check already sync Time with current date ***                   */

    public void syncDeviceClock(long currentDevice_ts, BluetoothGatt mGatt) {
        // Compares the band's clock, passed in seconds, with the phone's clock and writes the
        // current time only when the band is more than one day ahead or more than one calendar
        // month behind. Any exception is printed and ends the check without writing.
        boolean syncClock = false;
        try {

            // Formatting and parsing back drops the milliseconds, so now is compared at
            // whole-second precision.
            SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy:HH:mm:ss");
            String format = sdf.format(new Date());
            Date date = sdf.parse(format);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            Date device_date = getDate(currentDevice_ts);
            Calendar device_cal = Calendar.getInstance();
            device_cal.setTime(device_date);
            log("device_cal " + device_cal.getTime());
            BluetoothUtils.sendLog(mContext, mGatt.getDevice(), "device_cal " + device_cal.getTime(), "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/syncDeviceClock()");

            //set one Day ahead
            Calendar oneDayAheadTs = Calendar.getInstance();
            // Both bounds are built from the same truncated now: one day later, and one calendar
            // month earlier.
            oneDayAheadTs.setTime(date);
            oneDayAheadTs.add(Calendar.DATE, 1);

            //set one month back
            Calendar oneMonthBackTs = Calendar.getInstance();
            oneMonthBackTs.setTime(date);
            oneMonthBackTs.add(Calendar.MONTH, -1);

            // Example: with now at noon on some day, a band clock 36 hours ahead or 40 days behind
            // is synced, while one 12 hours ahead or 20 days behind is left alone.
            if (device_cal.after(oneDayAheadTs) || device_cal.before(oneMonthBackTs)) {
                log("syncDeviceClock needed");
                BluetoothUtils.sendLog(mContext, mGatt.getDevice(), "syncDeviceClock needed", "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/syncDeviceClock()");

                syncClock = true;
            } else {
                log("No need to syncDeviceClock");
                BluetoothUtils.sendLog(mContext, mGatt.getDevice(), "No need to syncDeviceClock", "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/syncDeviceClock()");

                syncClock = false;
            }
            if (syncClock) {

                // Looks the service up on the client passed in, but setTimeOnDevice writes through
                // this object's cached mTimeWriteCharacteristic.
                BluetoothGattService configuration_service = mGatt.getService(BluetoothUtils.getUUID_from_string(Constants.CONFIGURATION_SERVICE_UUID));
                if (configuration_service == null) {
                    Log.d(TAG, "configuration_service not found!");
                    BluetoothUtils.sendLog(mContext, mGatt.getDevice(), "configuration_service not found!", "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/syncDeviceClock()");

                    return;
                } else {
                    BluetoothGattCharacteristic timeWriteCharacteristic = configuration_service.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.TIME_CHARACTERISTIC_WRITE_UUID));
                    if (timeWriteCharacteristic == null) {
                        Log.d(TAG, "TIME_CHARACTERISTIC_WRITE char not found!");
                        BluetoothUtils.sendLog(mContext, mGatt.getDevice(), "[READ WRITE] TIME_CHARACTERISTIC_WRITE char not found!", "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/syncDeviceClock()");

                        return;
                    } else {
                        setTimeOnDevice();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a band timestamp in seconds into a Date: it is formatted in the local zone and parsed
     * back with the same format. That keeps the instant at whole-second precision. If parsing
     * fails, the current time is returned.
     */
    private Date getDate(long OS_Time) {

        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        /* date formatter in local timezone */
        SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy:HH:mm:ss");
        sdf.setTimeZone(tz);
        // Multiplying a long by 1000 gives milliseconds without int overflow.
        String localTime = sdf.format(new Date(OS_Time * 1000));
        Date date_obj = new Date();
        try {
            date_obj = sdf.parse(localTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date_obj;
    }


    /**
     * Queues the phone's current Unix time, in seconds, as four little-endian bytes to the
     * time-write characteristic. It does nothing when that characteristic was not found.
     */
    final void setTimeOnDevice() {
        Log.w(TAG, "setTimeOnDevice");
        if (mTimeWriteCharacteristic != null) {
            // Dropping the milliseconds gives whole seconds, which fit the four bytes written.
            int ts = (int) (System.currentTimeMillis() / 1000);

            Log.e(TAG, "Wrote Time current ts: " + ts + "date: " + DateTimeUtils.getDateFromTimeStamp(ts));
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] Wrote Time current ts: " + ts + "date: " + DateTimeUtils.getDateFromTimeStamp(ts), "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/setTimeOnDevice()");
            // Little-endian, as timeFrom() reads the band's time: 0x12345678 goes out as 78 56 34 12.
            byte[] valueToWrite = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ts).array();

            Log.e(TAG, "Wrote Time data: " + ByteUtils.printValue(valueToWrite));
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] Wrote Time data: " + ByteUtils.printValue(valueToWrite), "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/setTimeOnDevice()");
            add(RequestType.WRITE_CHARACTERISTIC, mTimeWriteCharacteristic, valueToWrite, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        }
    }

    /*              *** Code for reading different types of characteristics values ***           */

    final String readDeviceName() {
        // Returns null before connect() has set the client; callers use it in log text and file
        // names.
        return (mBluetoothGatt != null ? mBluetoothGatt.getDevice().getName() : null);
    }

    /**
     * Like the getters below, it returns a cached value and starts no GATT read.
     */
    final String readAddress() {
        if (mBluetoothGatt == null) {
            return null;
        }
        mAddress = mBluetoothGatt.getDevice().getAddress();
        return mAddress;
    }

    /**
     * Returns the string value from the last completed read of this characteristic, or null when
     * none has finished; it never queues a read. The same holds for the model, serial, hardware,
     * software and firmware getters below.
     */
    final String readManufacturer() {
        if (mManufacturerParamCharacteristic == null) {
            return null;
        }
        mManufacturerName = mManufacturerParamCharacteristic.getStringValue(0);
        return mManufacturerName;
    }

    final String readModelNumber() {
        if (mMODEL_NUMBERCharacteristic == null) {
            return null;
        }
        mModelNumber = mMODEL_NUMBERCharacteristic.getStringValue(0);
        return mModelNumber;
    }

    final String readSerialNumber() {
        if (mSERIAL_NUMBERCharacteristic == null) {
            return null;
        }
        mSerialNumber = mSERIAL_NUMBERCharacteristic.getStringValue(0);
        return mSerialNumber;
    }

    final String readHardware() {
        if (mHARDWARE_REVISIONCharacteristic == null) {
            return null;
        }
        mHardwareRevision = mHARDWARE_REVISIONCharacteristic.getStringValue(0);
        return mHardwareRevision;
    }

    final String readSoftwareRevision() {
        if (mSOFTWARE_REVISIONCharacteristic == null) {
            return null;
        }
        mSoftwareRevision = mSOFTWARE_REVISIONCharacteristic.getStringValue(0);
        return mSoftwareRevision;
    }

    final String readFirmwareVersion() {
        if (mFirmwareVersionCharacteristic == null) {
            return null;
        }
        mFirmwareRevision = mFirmwareVersionCharacteristic.getStringValue(0);
        return mFirmwareRevision;
    }

    /**
     * Only logs; the login value itself matters only through notifications in
     * onCharacteristicChanged.
     */
    final void readLoginCharacteristic() {
        if (mLoginCharacteristic != null) {
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Read login characteristic", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readLoginCharacteristic()");
        }
    }

    /**
     * Logs the cached time value as hex and as decoded by timeFrom. Exceptions are printed and not
     * thrown to callers.
     */
    final void readTimeCharacteristic() {
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Read time characteristic", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readTimeCharacteristic()");
        try {
            if (mTimeReadCharacteristic != null) {
                log("mTimeReadCharacteristic: " + ByteUtils.printValue(mTimeReadCharacteristic.getValue()));
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] mTimeReadCharacteristic: " + ByteUtils.printValue(mTimeReadCharacteristic.getValue()), "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readTimeCharacteristic()");

                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] mTimeReadCharacteristic: " + timeFrom(), "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readTimeCharacteristic()");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Decodes the first four bytes of the cached time value as a little-endian signed int. For
     * example, 78 56 34 12 gives 0x12345678. It returns 0 when there is no value or fewer than
     * four bytes, which readAndCheckExistingTimestamp treats as unset.
     */
    final int timeFrom() {
        if (mTimeReadCharacteristic != null) {
            byte[] readValue = mTimeReadCharacteristic.getValue();

            if (readValue != null && readValue.length >= 4) {
                ByteBuffer wrapped = ByteBuffer.wrap(readValue, 0, 4);
                wrapped.order(ByteOrder.LITTLE_ENDIAN);
                return wrapped.getInt();
            }
        }
        return 0;
    }

    /**
     * Schedules a check one second later. If the band's cached time is 0 or later than now, it
     * writes the current time and schedules another check, up to three checks in total. The
     * no-argument Handler needs a Looper on the calling thread.
     */
    final void readAndCheckExistingTimestamp() {
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] readAndCheckExistingTimestamp() called COUNTER-: " + readTimeCounter, "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readAndCheckExistingTimestamp()");

        if (readTimeCounter < 3) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    readTimeCounter++;
                    int deviceTimeStamp = timeFrom();
                    long currentTimeStamp = System.currentTimeMillis() / 1000;
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] CURRENT TIMESTAMP: " + currentTimeStamp + " DEVICE TIMESTAMP: " + deviceTimeStamp,
                            "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readAndCheckExistingTimestamp()");
                    // A time in the future, or none at all, counts as wrong. Any earlier time is
                    // accepted and the retries stop.
                    if (deviceTimeStamp == 0 || deviceTimeStamp > currentTimeStamp) {
                        setTimeOnDevice();
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] readAndCheckExistingTimestamp() going to be called from within-: ", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readAndCheckExistingTimestamp()");
                        readAndCheckExistingTimestamp();
                    }
                }
            }, 1000);
        }
    }


    /**
     * Decodes the cached RSSI value and converts it through ByteUtils.getRSSIVal. It returns 0
     * when the characteristic is missing or decoding fails.
     */
    final Integer readRSSICharacteristic() {
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Read RSSI characteristic", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readRSSICharacteristic()");

        try {
            if (mRSSICharacteristic != null) {
                // FORMAT_SINT8 reads a signed byte at offset 0. If the value is empty,
                // getIntValue returns null, unboxing throws, and the catch returns 0.
                int rssiValue = mRSSICharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
                return ByteUtils.getRSSIVal(rssiValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Returns "" when the characteristic was not found, and null when it exists but no read has
     * finished. The result also goes into mMACAddress.
     */
    final String readMACAddress() {
        if (mMacAddressCharacteristic == null) {
            return "";
        }
        mMACAddress = mMacAddressCharacteristic.getStringValue(0);
        return mMACAddress;
    }

    /**
     * Returns the cached address, never null; "" until the MAC read completes.
     */
    final String getMACAddress() {
        return (mMACAddress != null ? mMACAddress : "");
    }

    /**
     * Replays a bundled asset of hex lines through the same packet parser as live notifications,
     * one line standing for one notification. Lines of up to 17 bytes are parsed as one packet.
     * Longer lines are split on their length bytes, the same way parseHealthData splits them. Read
     * errors are printed and stop the replay.
     */
    public void syncRawLogFile() {
        //read data as byte[] from rawLogFile.txt file
        try {
            BufferedReader reader = new BufferedReader
                    (new InputStreamReader(mContext.getAssets().open("rawLogFile.txt"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is one notification written as hex text.
                byte[] hexData = ByteUtils.hexStrToByteArray(line);

                if (hexData.length <= 17) {
                    parseDataPacket(hexData, 0);
                } else {
                    // each payload starts with its length byte
                    for (int index = 0; index < hexData.length; index = index + ByteUtils.unsignedByteToInt(hexData[index]) + 1) {
                        int singlePayloadLen = ByteUtils.unsignedByteToInt(hexData[index]);
                        // Same bound as parseHealthData: a payload whose declared length runs past
                        // the end is skipped, and the loop still steps past it.
                        if (((index + singlePayloadLen + 1 - 1) < hexData.length)) {
                            byte[] singlePayload = new byte[singlePayloadLen + 1];
                            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "SINGLE PAYLOAD : " + singlePayload.toString(), "HEALTH_DATA-SINGLE: " + KiddoConnection.class.getName() + "/parseHealthData()");
                            android.util.Log.e(TAG, "SINGLE_HEALTH_DATA SIZE: " + singlePayload.toString());
                            System.arraycopy(hexData, index, singlePayload, 0, singlePayload.length);
                            parseDataPacket(singlePayload, index);

                        }
                    }
                }
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Splits a notification into length-prefixed packets and parses each one. Notifications of 17
     * bytes or fewer are taken as a single packet without checking the length byte. Longer ones
     * are walked payload by payload.
     */
    private void parseHealthData(byte[] data, BluetoothGattCharacteristic characteristic) {
        log("HEALTH_DATA SIZE: " + data.length);
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "HEALTH_DATA SIZE: " + data.length, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseHealthData()");
        android.util.Log.e(TAG, "HEALTH_DATA SIZE: 0000");

        // A short notification is parsed whole; parseAndSaveHealthData logs a mismatch between its
        // length byte and its real length but still parses it.
        if (data.length <= 17) {
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "HEALTH_DATA SIZE: " + data.length + " DATA: " + Arrays.toString(data), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseHealthData() HDR: LIB");
            parseDataPacket(data, 0);
        } else {
            // Each payload starts with a size byte that does not count itself
            int i = 0;
            int payload_len;
            byte[] payloadData = null;
            // Worked example with 20 bytes: if byte 0 is 5, bytes 0-5 form one payload and the
            // next length byte is at index 6. A length byte of 0 yields a one-byte payload, which
            // parseAndSaveHealthData rejects as too short.
            while (i < data.length) {
                payload_len = ByteUtils.unsignedByteToInt(data[i]) + 1;
                // A payload that would run past the end is skipped, but i still moves past it, so
                // the loop ends instead of reading out of bounds.
                if (payload_len - 1 + i < data.length) {
                    payloadData = new byte[payload_len];
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "SINGLE PAYLOAD : " + payloadData.toString(), "HEALTH_DATA-SINGLE: " + KiddoConnection.class.getName() + "/parseHealthData()");
                    android.util.Log.e(TAG, "SINGLE_HEALTH_DATA SIZE: " + payloadData.toString());
                    System.arraycopy(data, i, payloadData, 0, payload_len);
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "HEALTH_DATA SIZE: " + data.length + " PAYLOAD DATA: " + Arrays.toString(payloadData), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseHealthData() HDR: LIB");
                    parseDataPacket(payloadData, i);
                }
                i += payload_len;
            }
        }
    }


    /**
     * The offset argument is not used; parsing depends only on the packet bytes and the childId
     * field.
     */
    private void parseDataPacket(byte[] data, int i) {
        parseAndSaveHealthData(data, childId);
    }


    /**
     * Appends the raw packet to a per-child, per-device text file, then parses it and returns the
     * timestamp parseSinglePacketFormat read.
     */
    private int parseAndSaveHealthData(byte[] payload, String childId) {
        // 1- Save data packet into a text file for reference only
        // 2- Parse the data packet

        final int MIN_PAYLOAD_ALLOWED_LEN = 1 + 1;// (payloadSize, packetType) = minimum len
        // 0- if data len is too short then nothing is parsed
        if (payload.length < MIN_PAYLOAD_ALLOWED_LEN) {
            // A packet shorter than two bytes has no type byte, so it is dropped and 0 is
            // returned.
            logError("[HealthData] ERROR: data.count " + payload.length + " is too short");

            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] ERROR: data.count " + payload.length + " is too short", "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseAndSaveHealthData() HDR: LIB");

            return 0;
        }

        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] ERROR: data.count " + payload.length + " is too shortDATA : " + Arrays.toString(payload), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseAndSaveHealthData() HDR: LIB");

        // Same kiddoLog directory as writeBufferDataToFile; this file keeps one line per split
        // packet instead of per notification.
        File path = new File(mContext.getExternalFilesDir(null), "kiddoLog");
        if (!path.exists()) {
            path.mkdir();
        }

        // 1- Save health packet into File just for reference
        try {
            File rawDataLogFile = new File(path, "rawPacketLogFile-" + this.childId + "-" + readDeviceName() + ".txt");
            if (!rawDataLogFile.exists())
                rawDataLogFile.createNewFile();

            String rawDataLog = ByteUtils.printValueWithSpace(payload);

            // Opened in append mode and closed explicitly after the write; an exception is printed
            // and parsing goes on.
            BufferedWriter fp = new BufferedWriter(new FileWriter(rawDataLogFile, true));
            fp.append("" + rawDataLog);
            fp.newLine();
            fp.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 2- Parse health data packets
        // Syntax of packet: (payload_size(1 byte), packet_type(1 byte), timestamp(4 byte), data)
        // 1-detect validity of packet payloaddata-length
        int packet_start_index = 0;
        int packet_payload_size = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, packet_start_index, payload);// read the first byte which represent packet payload length without counting that single byte for the size

        // A declared size larger than the data is only logged; the packet is still parsed with the
        // bytes present.
        if (packet_payload_size > payload.length - 1) {
            Log.w(TAG, "[HealthData] WARNING: reported payload size= " + packet_payload_size + " is bigger than actual payload len=" + (payload.length - 1));

            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] WARNING: reported payload size= " + packet_payload_size + " is bigger than actual payload len=" + (payload.length - 1), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseAndSaveHealthData()");
        }

        int packet_index = packet_start_index + 1;// to ignore the first packetSize
        int packet_type = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, packet_index, payload);
        // The type byte at offset 1 decides how parseSinglePacketFormat decodes and broadcasts the
        // packet.
        return parseSinglePacketFormat(payload, packet_type);
    }

    /**
     * Reads the timestamp for the timestamped types and broadcasts a typed data object for each
     * known type. It returns the timestamp, or -1 for types that carry none. Unknown types are
     * ignored.
     */
    private int parseSinglePacketFormat(byte[] data, int packetType) {
        int packetTimeStamp = -1;
        // Types 11, 74, 12, 7 and 229 carry a 4-byte timestamp at offset 2, after the size and
        // type bytes.
        if ((packetType == 11) || (packetType == 74) || (packetType == 12) || (packetType == 7) || (packetType == 229)) {
            int packetStartIndex = 0;
            int packetSize = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, packetStartIndex, data);
            int packetIndex = packetStartIndex + 1 + 1;// skip size and type bytes
            // read timeStamp (4 bytes)
            try {
                // If the packet is too short to hold a timestamp, the exception is printed and
                // packetTimeStamp stays -1.
                packetTimeStamp = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, packetIndex, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // End-of-sync packets are stamped with the phone's current time instead of their own.
            if (packetType == 229) {
                packetTimeStamp = DateTimeUtils.getUnixTimeStamp();
            }
        }
        // 3- parse different packet_format
        int messageType = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1, data);
        // Reads the type again from offset 1, the same byte the caller passed as packetType, so
        // both switches act on one value.
        switch (messageType) {
            case 11: // packed all
                try {
                    logWarn("----- type HealthPacketType_packedAll ---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName());
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "----- type HealthPacketType_packedAll ---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName() + " DATA: " + Arrays.toString(data), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat() HDR: LIB:");
                    // The hardware revision is passed along, so its value depends on whether the
                    // hardware read has finished.
                    KiddoAllData allData = new KiddoAllData(data, packetTimeStamp, getHardwareVersion(), mBluetoothGatt.getDevice().getName());
                    allData.childId = childId;

                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "----- type HealthPacketType_packedAll ---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName() + " DATA: " + new Gson().toJson(allData), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat() HDR: LIB:");

                    Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedAll");
                    intent.putExtra("EXTRA_DATA", allData);
                    intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 12: // packed activity
                log("----type HealthPacketType_packedActivity---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName());
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "----type HealthPacketType_packedActivity---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName(), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
                // Built outside the try, so a constructor exception here leaves this method.
                kiddoPartialData activityData = new kiddoPartialData(data, packetTimeStamp, mBluetoothGatt.getDevice().getName());
                try {
                    activityData.childId = childId;
                    Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedActivity");
                    intent.putExtra("EXTRA_DATA_KIDDOPARTIAL", activityData);
                    intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 74: // packed SpO2
                try {
                    logWarn("----- type HealthPacketType_packedSpO2 ---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName());
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "----- type HealthPacketType_packedSpO2 ---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName(), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
                    KiddoSpO2Data spO2Data = new KiddoSpO2Data(data, packetTimeStamp, childId, readDeviceName());

                    Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedSpO2");
                    intent.putExtra("EXTRA_DATA", spO2Data);
                    intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // End of sync is only logged; nothing is broadcast.
            case 229: // end of sync
                logError("-----------type HealthPacketType_endofsync------------- ts: " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName());
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "-----------type HealthPacketType_endofsync------------- ts: " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName(), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
                break;
            case 7: // device log message
                final String hexMessage = ByteUtils.byteArrayToHexString(data);
                logWarn("W LOG MESSAGE: " + hexMessage + " Ts: " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName());

                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "W LOG MESSAGE: " + hexMessage + " Ts: " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName(), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
                // Built outside any try, so an exception here leaves this method.
                KiddoLogData logData = new KiddoLogData(data, packetTimeStamp, readDeviceName());
                logData.childId = childId;
                Intent logIntent = new Intent("HEALTH_DATA_NOTIFICATION_packedLog");
                logIntent.putExtra("EXTRA_DATA_KIDDOLOG", logData);
                logIntent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(logIntent);
                break;
            case 40: // unread data left
                try {
                    logWarn("-----------type HealthPacketType_unreadDataLeft-------------: " + " device: " + readDeviceName());
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "-----------type HealthPacketType_unreadDataLeft-------------: " + " device: " + readDeviceName(), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
                    // The remaining-data count is decoded by the data object from the raw packet
                    // and broadcast as is.
                    KiddoUnreadData unreadData = new KiddoUnreadData(data);
                    unreadData.childId = childId;

                    Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedUnreadData");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "-----------type HealthPacketType_unreadDataLeft-------------: " + " remainingBytes === " + unreadData.dataCount, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
                    intent.putExtra("EXTRA_DATA", unreadData);
                    intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        // For timestamped types this is the value read at offset 2; for type 229 it is the phone's
        // time; for all other types it is -1.
        return packetTimeStamp;
    }



    /**
     * Parses a multi-packet layout: byte 0 is skipped, then each packet is a length byte followed
     * by that many bytes of type (1), timestamp (4) and data. Decoded values are only logged. It
     * returns the timestamp of the last well-formed packet, or 0 when there is none.
     */
    private int parseOldMultiPacketFormat(byte[] payload) {
        int lastParsedPacketTimeStamp = 0;
        int i = 1;
        while (i < payload.length) {
            // 1- parse packet length from one byte
            int packetLen = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i++, payload);
            // A zero, too-short or overrunning length is logged, and parsing resumes at the byte
            // after that length byte.
            if (packetLen == 0) {
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] WARNING: packet size of zero, payload_size= " + packetLen, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "data raw" + ByteUtils.byteArrayToHexString(payload), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
            } else if (packetLen < 6) {
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] WARNING: packet size " + packetLen + " is less than min.allowable len=" + 6, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "data raw" + ByteUtils.byteArrayToHexString(payload), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
            } else if ((i + packetLen) > payload.length) {
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] WARNING: reported packet size= " + packetLen + "  is bigger than remaining data len= " + (payload.length - i), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "data raw" + ByteUtils.byteArrayToHexString(payload), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
            } else {
                // i already points past the length byte, so the packet occupies indices i to
                // packetEnd - 1.
                int packetEnd = i + packetLen;
                // Packet format: (packetType, timestamp, packetData)
                // 2.1- parse packet type from 1 byte
                int packetType = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i++, payload);
                // 2.2- parse time stamp assign it to lastParsedPacketTimeStamp to return it later
                lastParsedPacketTimeStamp = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, i, payload);
                Log.d(TAG, "parseOldMultiPacketFormat TimeStamp : " + DateTimeUtils.getDateFromTimeStamp(lastParsedPacketTimeStamp));
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "parseOldMultiPacketFormat TimeStamp : " + DateTimeUtils.getDateFromTimeStamp(lastParsedPacketTimeStamp), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                i = i + 4;// (skip timestamp len)
                // 2.3- copy the packet data that follows the timestamp up to the end of the packet
                int subArrayDataLength = packetEnd - i;
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "subArrayDataLength " + subArrayDataLength, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                byte[] packetData = new byte[subArrayDataLength];
                System.arraycopy(payload, i, packetData, 0, subArrayDataLength);
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "subArray data length " + subArrayDataLength, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                switch (packetType) {
                    case 1:
                        int heartRate = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0, packetData);
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "heartRate : " + heartRate, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    case 2:
                        int gsr = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0, packetData);
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "gsr : " + gsr, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    case 3:
                        int temp = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0, packetData);
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "temprature : " + temp, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    case 4:
                        int stepCount = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0, packetData);
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "steps : " + stepCount, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    case 5:
                        int activity = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0, packetData);
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "activity : " + activity, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    case 6:
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "heartRatePacked found : data=" + ByteUtils.byteArrayToHexString(packetData), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    case 0:
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[parseHealthData] WARNING: unknown packet type= " + packetType + ", size= " + packetLen + ", data: " + ByteUtils.byteArrayToHexString(payload), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    default:
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] WARNING: unhandled packet type= " + packetType + "size=" + packetLen + " of 0, data: " + ByteUtils.byteArrayToHexString(packetData), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                }
                // 3.4- update the current position for the next iteration
                i = i + subArrayDataLength;
            }
        }
        return lastParsedPacketTimeStamp;
    }



    /**
     * Reads the type from offset 0, unlike the health parsers, which read it from offset 1. Only
     * type 40 is broadcast, and the result is always 0.
     */
    private int parseUnreadBytes(byte[] data) {
        Log.w(TAG, "raw parseUnreadBytes: " + ByteUtils.printValue(data));
        int type = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0, data);
        switch (type) {

            // HealthPacketType_packedCount
            case 39: {
                logWarn("-----------type HealthPacketType_packedCount-------------:  device: " + readDeviceName());
                break;
            }

            // HealthPacketType_unreadDataLeft
            case 40: {
                logWarn("-----------type HealthPacketType_unreadDataLeft-------------:  device: " + readDeviceName());
                KiddoUnreadData unreadData = new KiddoUnreadData(data);
                unreadData.childId = childId;
                Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedUnreadData");
                intent.putExtra("EXTRA_DATA", unreadData);
                intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                break;
            }

            default:
                break;
        }
        return 0;
    }

	/**
	 * Decodes a motion notification made of a count byte and 6-byte vectors, and broadcasts x, y
	 * and z once per vector. Payloads too short for the stated count are dropped whole. Exceptions
	 * are printed.
	 */
	private void parseMotionData(byte[] data) {
		try {
			// Fewer than four bytes cannot hold the count byte plus any vector, so the payload is
			// rejected early.
			if (data.length < 4) {
				String errorMessage = "not enough data for even a single vector";
				Log.w("buffer size", errorMessage);
				BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "buffer size: " + errorMessage,
						"MOTION_DATA: " + KiddoConnection.class.getName() + "/parseMotionData()");
				return;
			}
			// The payload is one count byte followed by 6 bytes per vector, so 3 vectors need 1 + 3 *
			// 6 = 19 bytes.
			int numberOfVectors = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0, data);
			if (data.length < (numberOfVectors * 6) + 1) {
				return;
			}
			for (int i = 0; i < numberOfVectors; i++) {
				// Vector i starts after the count byte at 1 + 6i; for example, vector 2 covers
				// bytes 13 to 18.
				int offset = 1 + (i * 6);
				byte[] vector = Arrays.copyOfRange(data, offset, offset + 6);
				// x, y and z are unsigned 16-bit values at offsets 0, 2 and 4 of each vector.
				int x = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0, vector);
				int y = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2, vector);
				int z = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4, vector);
				Vector<Integer> valueList = new Vector<>();
				valueList.addElement(x);
				valueList.addElement(y);
				valueList.addElement(z);
				Intent intent = new Intent("MOTION_DATA_NOTIFICATION_");
				intent.putExtra("MOTION_X", x);
				intent.putExtra("MOTION_Y", y);
				intent.putExtra("MOTION_Z", z);
				intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


    /**
     * Reads the firmware string directly from the characteristic's cached value. It returns "null"
     * when no read has finished, since String.valueOf prints a null reference that way, and ""
     * when the characteristic was not found.
     */
    final String getFirmwareVersion() {
        BluetoothGattCharacteristic firmwareVersionCharacteristic = mFirmwareVersionCharacteristic;
        if (firmwareVersionCharacteristic != null) {
            return String.valueOf(firmwareVersionCharacteristic.getStringValue(0));
        } else {
            return "";
        }

    }

    /**
     * Returns the cached hardware revision: null until readHardware has run after the hardware
     * read completes.
     */
    final String getHardwareVersion() {
        return mHardwareRevision;
    }



    /**
     * Decodes the cached motion configuration: four unsigned 16-bit intervals at offsets 0, 2, 4
     * and 6, and a wake flag at offset 8 that is true when nonzero. A value shorter than nine
     * bytes makes getIntValue return null, and unboxing that throws.
     */
    private void readMotionConfigurationCharacteristic() {
        log("readMotionConfigurationCharacteristic");
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "readMotionConfigurationCharacteristic", "READ_MOTION_CONFIGURATION_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readMotionConfigurationCharacteristic()");
        if (mMotionConfigurationCharacteristic == null) return;
        mPedometerInterval = mMotionConfigurationCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        mMotionTemperatureInterval = mMotionConfigurationCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
        mCompassInterval = mMotionConfigurationCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4);
        mMotionIntervalFrequency = mMotionConfigurationCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 6);
        mWakeOnMotion = mMotionConfigurationCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8) > 0;
    }


    /**
     * Queues the caller's bytes to the LED characteristic as they are, without updating the cached
     * LED fields.
     */
    final void setLedColor(final byte[] ledConfiguration) {
        if (mLedWriteCharacteristic != null) {
            add(RequestType.WRITE_CHARACTERISTIC, mLedWriteCharacteristic, ledConfiguration, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

	/**
	 * Subscribes with the indication value. When it completes, enableNotifications runs and
	 * goToReadListOfPackets writes the packet-list request.
	 */
	public final void enableReadListOfPacketsNotifications(final boolean enabled) {
        if (mPacketListCharacteristic == null) return;
        BluetoothGattDescriptor descriptor = mPacketListCharacteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
        if (enabled) {
            if (!isNotificationsAlreadyEnabled(descriptor)) {
                byte[] value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                add(RequestType.WRITE_DESCRIPTOR, descriptor, value);
				log("set mPacketListCharacteristic enabled");
				BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set mPacketListCharacteristic enabled", "ENABLE_PACKET_LIST_NOTIFICATION: " + KiddoConnection.class.getName() + "/enableReadListOfPacketsNotifications()");
            }
        } else {
            if (isNotificationsAlreadyEnabled(descriptor)) {
                byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                add(RequestType.WRITE_DESCRIPTOR, descriptor, value);
				log("set mPacketListCharacteristic disabled");
				BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set mPacketListCharacteristic disabled", "ENABLE_PACKET_LIST_NOTIFICATION: " + KiddoConnection.class.getName() + "/enableReadListOfPacketsNotifications()");
            }
        }
    }

    /**
     * Queues the request; the band answers with a notification that checkStatusOfPacket handles.
     */
    final void readListOfPackets(final byte[] data) {
        if (mPacketListCharacteristic != null) {
            add(RequestType.WRITE_CHARACTERISTIC, mPacketListCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            Log.w(TAG, "readListOfPackets: " + mBluetoothDevice.getName() + " mPacketListCharacteristic null");
			BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "readListOfPackets: " + mBluetoothDevice.getName() + " mPacketListCharacteristic null", "RESET: " + KiddoConnection.class.getName() + "/resetDevice() && KOR: LIB:");

        }
    }

    /**
     * Queues a two-byte enable command built by enablePackets.
     */
    final void enablePacket(final byte[] data) {
        if (mEnablePacketCharacteristic != null) {
            add(RequestType.WRITE_CHARACTERISTIC, mEnablePacketCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            Log.w(TAG, "enablePacket: " + mBluetoothDevice.getName() + " mEnablePacketCharacteristic null");
			BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "enablePacket: " + mBluetoothDevice.getName() + " mEnablePacketCharacteristic null", "RESET: " + KiddoConnection.class.getName() + "/resetDevice() && KOR: LIB:");
        }
    }

    /**
     * Writes four bytes: mode 0, then red, green and blue. For example, (255, 128, 0) becomes 00
     * FF 80 00.
     */
    final void setConstantLedMode(final int red, final int green, final int blue) {
        if (mLedWriteCharacteristic != null) {
            byte[] ledConfiguration = new byte[4];

            // constant LED mode
            ledConfiguration[0] = 0;
            mLedMode = 0;

            mRedIntensity = red;
            mGreenIntensity = green;
            mBlueIntensity = blue;

            // A byte cast keeps the low eight bits, so 256 becomes 0 and -1 becomes 255 on the
            // wire.
            ledConfiguration[1] = (byte) red;
            ledConfiguration[2] = (byte) green;
            ledConfiguration[3] = (byte) blue;

            add(RequestType.WRITE_CHARACTERISTIC, mLedWriteCharacteristic, ledConfiguration, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * Writes five bytes: mode 2, colour, intensity, and the delay as a 16-bit value at offset 3.
     */
    final void setBreatheLedMode(final int color, final int intensity, final int delay) {
        if (mLedWriteCharacteristic != null) {
            byte[] ledConfiguration = new byte[5];

            // breathe LED mode
            ledConfiguration[0] = 2;
            mLedMode = 2;

            // The byte cast wraps values above 127 to negatives, so a colour of 200 is stored and
            // later returned by getLedColorIndex as -56.
            mLedColorIndex = (byte) color;
            mLedColorIntensity = (byte) intensity;
            ledConfiguration[1] = (byte) color;
            ledConfiguration[2] = (byte) intensity;

            ByteUtils.setValue(ledConfiguration, 3, delay, BluetoothGattCharacteristic.FORMAT_UINT16);
            mLedBreatheDelay = delay;

            add(RequestType.WRITE_CHARACTERISTIC, mLedWriteCharacteristic, ledConfiguration, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * Writes three bytes: mode 3, colour and intensity. The byte casts wrap the cached values the
     * same way as in setBreatheLedMode.
     */
    final void setOneShotLedMode(final int color, final int intensity) {
        if (mLedWriteCharacteristic != null) {
            byte[] ledConfiguration = new byte[3];

            // one-shot LED mode
            ledConfiguration[0] = 3;
            mLedMode = 3;

            mLedColorIndex = (byte) color;
            mLedColorIntensity = (byte) intensity;
            ledConfiguration[1] = (byte) color;
            ledConfiguration[2] = (byte) intensity;

            add(RequestType.WRITE_CHARACTERISTIC, mLedWriteCharacteristic, ledConfiguration, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * Records mode 0, the same value constant mode uses, and writes Constants.ledOFF.
     */
    final void turnOffLed() {
        if (mLedWriteCharacteristic != null) {
            mLedMode = 0;
            byte[] ledConfiguration = ByteUtils.parseHexBinary(Constants.ledOFF);
            add(RequestType.WRITE_CHARACTERISTIC, mLedWriteCharacteristic, ledConfiguration, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    final int getLedColorIndex() {
        return mLedColorIndex;
    }

    /**
     * Packs the cached intensities with full alpha; the defaults (0, 255, 255) give 0xFF00FFFF.
     */
    final int getLedRgbIntensity() {
        return Color.rgb(mRedIntensity, mGreenIntensity, mBlueIntensity);
    }


    /**
     * Asks for an MTU of 140 after 4000 ms. The result reaches onMtuChanged, which keeps it only
     * on success.
     */
    public void requestMtu() {
        mMtuHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != mBluetoothGatt) {
                    mBluetoothGatt.requestMtu(140);
                }
            }
        }, 4000);
    }

    /**
     * These overloads only build a Request and hand it to add(Request); none of them checks for
     * null.
     */
    private void add(RequestType requestType, BluetoothGattDescriptor descriptor) {
        add(new Request(requestType, descriptor));
    }

    private void add(RequestType requestType, BluetoothGattDescriptor descriptor, byte[] data) {
        add(new Request(requestType, descriptor, data));
    }

    private void add(RequestType requestType, BluetoothGattCharacteristic characteristic, byte[] data, int writeType) {
        add(new Request(requestType, characteristic, data, writeType));
    }

    private void add(RequestType requestType, BluetoothGattCharacteristic characteristic) {
        add(new Request(requestType, characteristic));
    }

    // Starts the request right away when the queue was empty; otherwise it waits for processNext().
    private synchronized void add(Request request) {
        mQueue.add(request);
        // A size of 1 after adding means nothing was pending, so the request starts here on the
        // caller's thread.
        if (mQueue.size() == 1) {
            mQueue.peek().start(mBluetoothGatt);
        }
    }

    // While a buffer warning is pending, the current request is kept and nothing new starts.
    private synchronized void processNext() {
        if (mQueue.isEmpty()) {
            return;
        }
        if (!mBufferWarningReceived) {
            // Removes the request whose callback has just arrived.
            mQueue.remove();
        }
        if (!mQueue.isEmpty() && !mBufferWarningReceived) {
            // Starts the next request, if there is one, on the main looper, where mProcessNextTask
            // runs.
            mQueue.peek().start(mBluetoothGatt);
        }
    }

    /**
     * One queued GATT operation. The characteristic constructors leave descriptor null and the
     * descriptor constructors leave characteristic null; start uses only the one that matches
     * requestType.
     */
    private final class Request {
        final RequestType requestType;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        byte[] data;
        int writeType;

        Request(RequestType requestType, BluetoothGattCharacteristic characteristic, byte[] data, int writeType) {
            this.requestType = requestType;
            this.characteristic = characteristic;
            this.data = data;
            this.writeType = writeType;
        }

        Request(RequestType requestType, BluetoothGattCharacteristic characteristic) {
            this.requestType = requestType;
            this.characteristic = characteristic;
            this.data = null;
            this.writeType = 0;
        }

        Request(RequestType requestType, BluetoothGattDescriptor descriptor, byte[] data) {
            this.requestType = requestType;
            this.descriptor = descriptor;
            this.data = data;
            this.writeType = 0;
        }

        Request(RequestType requestType, BluetoothGattDescriptor descriptor) {
            this.requestType = requestType;
            this.descriptor = descriptor;
            this.data = null;
            this.writeType = 0;
        }

        /**
         * Issues the BluetoothGatt call for this request. A false return becomes an exception that
         * is caught and printed. No callback follows a refused start, and the queue moves on only
         * from completion callbacks.
         */
        void start(BluetoothGatt bluetoothGatt) {
            boolean result;
            switch (requestType) {
                case READ_CHARACTERISTIC:
                    try {
                        result = bluetoothGatt.readCharacteristic(characteristic);
                        if (!result) {
                            throw new IllegalArgumentException("Characteristic is not valid: " + characteristic.getUuid().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case READ_DESCRIPTOR:
                    try {
                        result = bluetoothGatt.readDescriptor(descriptor);
                        if (!result) {
                            throw new IllegalArgumentException("Descriptor is not valid: " + descriptor.getUuid().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case WRITE_CHARACTERISTIC:
                    try {
                        Log.w(TAG, "WRITE_CHARACTERISTIC: VALUE: " + ByteUtils.printValue(data));
						BluetoothUtils.sendLog(mContext, bluetoothGatt.getDevice(), "WRITE_CHARACTERISTIC: VALUE: " + ByteUtils.printValue(data), "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/start()");

                        // The value and write type go onto the shared characteristic object just
                        // before the write, since the stack sends whatever value that object
                        // holds.
                        characteristic.setValue(data);
                        characteristic.setWriteType(writeType);
                        result = bluetoothGatt.writeCharacteristic(characteristic);
                        if (!result) {
                            throw new IllegalArgumentException("Characteristic is not valid: " + characteristic.getUuid().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case WRITE_DESCRIPTOR:
                    try {
                        descriptor.setValue(data);
                        result = bluetoothGatt.writeDescriptor(descriptor);
                        if (!result) {
                            throw new IllegalArgumentException("Descriptor is not valid: " + descriptor.getUuid().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * These three helpers send to the package's Log wrapper under TAG; any exception it throws is
     * printed instead of passed on.
     */
    public void log(String message) {
        try {
            Log.d(TAG, message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void logError(String message) {
        try {
            Log.e(TAG, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logWarn(String message) {
        try {
            Log.w(TAG, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must follow registerBondReceiver on the same Context. Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    protected void unRegisterBondReceiver(Context context) {
        context.unregisterReceiver(mBondStateReceiver);
        context.unregisterReceiver(mPairRequestReceiver);
    }

    /**
     * Registers both receivers for system-wide bond-state and pairing-request broadcasts until
     * unRegisterBondReceiver is called.
     */
    protected void registerBondReceiver(Context context) {
        IntentFilter bondStateFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(mBondStateReceiver, bondStateFilter);
        IntentFilter pairingRequestFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        context.registerReceiver(mPairRequestReceiver, pairingRequestFilter);
    }

    // BluetoothDevice.removeBond() is hidden, so it is called through reflection.
    public void removeBond(BluetoothDevice btDevice) {
        try {
            // A null device throws here, so control goes to the catch, which logs the failure.
            if (btDevice == null) {
                throw new Exception();
            }
            Method m = btDevice.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(btDevice, (Object[]) null);
            isDeviceBonded = false;
            isConnected = false;
            // Clearing the reset flag makes a later discovery on this object take the normal
            // read-and-login path.
            isForResetKiddo = false;
            Log.d(TAG, "removeBond Done");
			BluetoothUtils.sendLog(mContext, btDevice, "removeBond Done", "REMOVE_BOND: " + KiddoConnection.class.getName() + "/removeBond()");
            // Blocks the calling thread for 600 ms after unpairing.
            Thread.sleep(600);
        } catch (Exception ex) {
            Log.e(TAG, "removeBond Failed");
			BluetoothUtils.sendLog(mContext, btDevice, "removeBond Failed", "REMOVE_BOND: " + KiddoConnection.class.getName() + "/removeBond()");
            ex.printStackTrace();
        }
    }

    /**
     * Unpairs like removeBond but leaves isConnected and isForResetKiddo unchanged and does not
     * sleep.
     */
    public void removePairing(BluetoothDevice btDevice) {
        try {
            if (btDevice == null) {
                throw new Exception();
            }
            Method m = btDevice.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(btDevice, (Object[]) null);
            isDeviceBonded = false;
            Log.d(TAG, "removeBond Done");
			BluetoothUtils.sendLog(mContext, btDevice, "removeBond Done", "REMOVE_BOND: " + KiddoConnection.class.getName() + "/removePairing()");
        } catch (Exception ex) {
            Log.e(TAG, "removeBond Failed");
			BluetoothUtils.sendLog(mContext, btDevice, "removeBond Failed", "REMOVE_BOND: " + KiddoConnection.class.getName() + "/removePairing()");
            ex.printStackTrace();
        }
    }

    // Clears the GATT service cache through the hidden BluetoothGatt.refresh().
    public static void refresh(BluetoothGatt mGatt) {
        try {
            // Clears the client's cached services; the next discoverServices then queries the
            // device again.
            Method m = mGatt.getClass().getMethod("refresh", (Class[]) null);
            m.invoke(mGatt, (Object[]) null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The only setter for childId, which is attached to parsed data and used in log file names.
     */
    public void setChildId(String id) {
        log("setChildId: " + id + " device: " + readDeviceName());
        childId = id;
    }

    /**
     * Takes effect at the next onServicesDiscovered, which picks the reset branch when the flag is
     * true.
     */
    public void setIsForResetKiddo(Boolean isReset) {
        Log.e(TAG, "setisForResetKiddo: " + isReset + " device: " + readDeviceName());
        isForResetKiddo = isReset;
    }

    /**
     * Returns -1 before connect, 1 while connecting, 2 after the token write or the MAC read, and
     * 3 after a disconnect or an error status.
     */
    public int getConnectionStatus() {
        return CONNECTION_STATUS;
    }

    /**
     * Returns the device of the current client, or null if there is none; the reset branch uses it
     * for unpairing and for its broadcast.
     */
    final BluetoothDevice getBluetoothDevice() {
        if (mBluetoothGatt != null) {
            return mBluetoothGatt.getDevice();
        }
        return null;
    }

}
