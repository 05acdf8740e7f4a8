package com.lib.kiddoble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.lib.kiddoble.util.BluetoothUtils;
import com.lib.kiddoble.util.KiddoUnreadData;
import com.lib.kiddoble.util.Log;
import com.lib.kiddoble.util.Prefs;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;

/**
 * One GATT callback per device. It picks the auth token, opens the connection, and reports
 * connection changes to the listener and through LocalBroadcastManager intents that carry the
 * device as EXTRA_DEVICE.
 */
public class KiddoConnection extends BluetoothGattCallback {

    private static final String TAG = KiddoConnection.class.getCanonicalName();

    private int mMtu;
    private final BluetoothDevice mBluetoothDevice;
    private final Context mContext;
    private final Handler mHandler;
    private final Handler mMtuHandler;
    private final Queue<Request> mQueue;

    public boolean isKiddoInCharging = false;

    public boolean isForKiddoInCharging = false;

    public boolean isEndOfSync = false;

    private boolean isConnected = false;


    private static final long GATT_DELAY = 4000L;


    private int CONNECTION_STATUS = -1;

    private boolean mInitialServiceDiscoveryCompleted = false;


    private boolean mBufferWarningReceived = false;

    private int mtu = 276;


    private int AUTH_STATE = 0;


    private KiddoConnectionGattCallbacks mListener;

    private BatteryListener batteryListener;

    JSONArray childList;


    /**
     * The constructor blocks its calling thread for about 3 s before connecting. isAddKiddoStart
     * must be non-null, and childId must be non-null whenever isAddKiddoStart is true.
     */
    public KiddoConnection(final Context context, final String authToken, final BluetoothDevice bluetoothDevice, KiddoConnectionGattCallbacks listener,Boolean callServiceAfterConnection,Boolean isAddKiddoStart, String childId,boolean isKiddoInCharging) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        mMtuHandler = new Handler(Looper.getMainLooper());
        mBluetoothDevice = bluetoothDevice;
        mQueue = new LinkedList<>();

        CONNECTION_STATUS = -1;
        this.mListener = listener;
        this.isForResetKiddo = callServiceAfterConnection;
        isForKiddoInCharging = isKiddoInCharging;
        bluetoothGattCallback = this;

        String adjustedAuthToken;
        // The token pref is keyed by device name. "NA" means no stored token, which is not the
        // same as a stored empty string.
        String bleToken = Prefs.getString(bluetoothDevice.getName(), "NA");
        // Token precedence: a fresh random token when adding the child whose id equals the device
        // name; else the given authToken without dashes; else the constant if nothing is stored;
        // else a fresh token if the stored one is blank; else the stored one.
        if (isAddKiddoStart && childId.equals(bluetoothDevice.getName())) {
            adjustedAuthToken = generateToken();
        } else {
            if (authToken != null && !authToken.trim().isEmpty())
                adjustedAuthToken = authToken.replace("-", "");
            else if (bleToken.equals("NA")) {
                adjustedAuthToken = Constants.authToken;
            } else {
                if (bleToken.trim().isEmpty()) {
                    // a stored but empty token is replaced by a fresh one
                    adjustedAuthToken = generateToken();
                } else {
                    adjustedAuthToken  = bleToken;
                }
            }
        }

        // The token string is the token plus "02", e.g. "ab12" gives "ab1202".
        setAuthToken(adjustedAuthToken, adjustedAuthToken + "02");

        try {
            // If interrupted, the wait ends early and connect() still runs.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

         connect(bluetoothDevice);
    }

    public int getAuthState() {
        return AUTH_STATE;
    }

    public boolean getConnectionState() {
        return isConnected;
    }

    boolean hasInitialServiceDiscoverCompleted() {
        return mInitialServiceDiscoveryCompleted;
    }

    public interface BatteryListener {

        void onBatteryChangeListener(final BluetoothDevice device, final boolean isCharging, final int batteryLevel);

    }

    public interface KiddoConnectionGattCallbacks {

        void onDeviceConnected(final BluetoothDevice device, final int connectivityState);

        void onDeviceDisconnected(final BluetoothDevice device, final int connectivityState);

    }


    private BluetoothGattService mDeviceInfoService, mKiddoConfigurationService;

    private BluetoothGattCharacteristic mSERIAL_NUMBERCharacteristic,
            mHARDWARE_REVISIONCharacteristic, mSOFTWARE_REVISIONCharacteristic, mMODEL_NUMBERCharacteristic;

    private BluetoothGattCharacteristic mEnablePacketCharacteristic,mManufacturerParamCharacteristic,mDFUWriteCharacteristic;


    private BluetoothGattCharacteristic mUARTWriteCharacteristic, mUARTNotifyCharacteristic;

    private BluetoothGattCharacteristic  mMotionConfigurationCharacteristic, mAuthTokenCharacteristic,
            mLastCharacteristic,  mPacketListCharacteristic;

    private BluetoothGattCharacteristic mLoginCharacteristic;

    private BluetoothGattCharacteristic mHealthDataCharacteristic;

private BluetoothGattCharacteristic mRSSICharacteristic;

    private BluetoothGattCharacteristic mMacAddressCharacteristic;


    private BluetoothGattCharacteristic mTimeReadCharacteristic;

    private BluetoothGattCharacteristic mTimeWriteCharacteristic;

    private BluetoothGattCharacteristic mLedWriteCharacteristic,
            mBatteryLevelCharacteristic, mFactoryResetCharacteristic, mResetAndFlashMemoryCharacteristic, mFlashMemoryCharacteristic,
            mDeviceInfoCharacteristic, mFirmwareVersionCharacteristic, mRebootNRFCharacteristic;

    private BluetoothGatt mBluetoothGatt;

    private int mBatteryLevel = -1;

    private int mMinConnectionIntervalUnits = -1;
    private int mMaxConnectionIntervalUnits = -1;
    private int mSlaveLatency = -1;
    private int mConnectionSupervisionTimeoutUnits = -1;

    private String mSerialNumber, mMACAddress, mManufacturerName, mFirmwareRevision, mModal, mHardwareRevision, mSoftwareRevision, mAddress;

    private boolean mWait = false;

    private int mPedometerInterval = -1;
    private int mMotionTemperatureInterval = -1;
    private int mCompassInterval = -1;
    private int mMotionIntervalFrequency = -1;
    private boolean mWakeOnMotion = false;

    private int mLedMode = 1;
    private int mRedIntensity = 0;
    private int mGreenIntensity = 255;
    private int mBlueIntensity = 255;
    private int mLedColorIndex = 6;
    private int mLedColorIntensity = 20;
    private int mLedBreatheDelay = 3500;

    private Runnable mProcessNextTask = new Runnable() {
        @Override
        public void run() {
            processNext();
        }
    };

    private final DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    private final BroadcastReceiver mBondStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            final StringBuilder builder = new StringBuilder();

            builder.append("Bond state change: state ");
            builder.append(printBondState(bondState));
            builder.append(", previous state ");
            builder.append(printBondState(previousBondState));
            builder.append("For device ");
            builder.append(device.getAddress());
            log("Bond state receiver " + builder.toString());
            // mBluetoothGatt must be set by the time a bond broadcast arrives, or this line
            // throws.
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Bond state receiver " + builder.toString(), "BOND_STATE_RECEIVER: " + KiddoConnection.class.getName() + "/mBondStateReceiver");
        }

        // This also updates isDeviceBonded. It runs for both the new and the previous state, so
        // the previous state's call is the last to write the flag.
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
    /**
     * Written only by printBondState: true on BOND_BONDED, false on BOND_NONE, unchanged for any
     * other state.
     */
    private boolean isDeviceBonded;
    /**
     * Handles pairing requests by bonding with the requesting device.
     */
    private final BroadcastReceiver mPairRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
            final StringBuilder builder = new StringBuilder();

            builder.append("Pairing request, variant: ");
            builder.append(printVariant(bondState));
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Bonding starts for every pairing request, whatever the variant. The built message is
            // not logged.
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


    private String authToken = "";

    private String authTokenString = "";


    String childId = "";

    Boolean didSetTime = false;
    public Boolean isForResetKiddo = false;
    private boolean isReadListOfPacketsNotify = false;

    Handler ledHandler = new Handler(Looper.getMainLooper());

    // Reports an empty unread-data state once observation monitoring has ended.
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            BluetoothUtils.sendLog(mContext, null, "Observation monitoring process end : ", "ON_CHARACTERISTIC_CHANGED/onCharacteristicChanged() HDR: LIB");

            KiddoUnreadData packedUnreadData = new KiddoUnreadData(40, 0);
            packedUnreadData.childId = childId;
            Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedUnreadData");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "-----------type HealthPacketType_unreadDataLeft-------------:  remainingBytes === " + packedUnreadData.dataCount, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
            intent.putExtra("EXTRA_DATA", packedUnreadData);
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    };

    Queue<byte[]> dataBuffer = new LinkedList<>();

    /**
     * Caps how many packets one processDataBuffer call parses.
     */
    int processThreshold = 30;
    int packetCounter = 25;

    // Parses at most processThreshold buffered health packets.
    void processDataBuffer(BluetoothGattCharacteristic characteristic) {
        int processed = 0;
        while (!dataBuffer.isEmpty() && processed < processThreshold) {
            parseHealthData(dataBuffer.poll(), characteristic);
            processed++;
        }
    }

    // Reports an unread-data state of -1000 once observation monitoring has ended.
    private void setUnreadCount() {

        BluetoothUtils.sendLog(mContext, null, "Observation monitoring process end : ", "ON_CHARACTERISTIC_CHANGED/onCharacteristicChanged() HDR: LIB");

        KiddoUnreadData packedUnreadData = new KiddoUnreadData(40, -1000);
        packedUnreadData.childId = childId;
        Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedUnreadData");
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "-----------type HealthPacketType_unreadDataLeft-------------:  remainingBytes === " + packedUnreadData.dataCount, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
        intent.putExtra("EXTRA_DATA", packedUnreadData);
        intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    private int mPacketCounter = 0;

    private int readTimeCounter = 0;



    /**
     * The no-argument Handler binds to the constructing thread's Looper and throws if that thread
     * has none.
     */
    Handler handler = new Handler();

    /**
     * This method creates a random token of 32 hex digits
     *
     * @return token
     */
    private String generateToken() {
        String adjustedAuthToken = "";
        SecureRandom rand = new SecureRandom();
        int numBytes = 4;
        for (int i = 0; i < numBytes; i++) {
            int r = rand.nextInt();
            String rStr = String.format("%08x", r);
            if (i == 0)
                adjustedAuthToken = rStr;
            else
                adjustedAuthToken = adjustedAuthToken + rStr;
        }
        return adjustedAuthToken;
    }

    /**
     * This method changes the Authentication token
     *
     * @param authenticationToken Authentication Token
     * @param authenticationTokenString Authentication Token string
     */
    private void setAuthToken(final String authenticationToken, final String authenticationTokenString) {
        authToken = authenticationToken;
        authTokenString = authenticationTokenString;
    }

    public String getAuthToken() {
        return authToken;
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "BLUETOOTH GATT: " + new Gson().toJson(gatt) + " rssi: " + rssi + " STATUS-" + status, "GATT_CONNECTION_CALLBACK: " + KiddoConnection.class.getName() + "/onReadRemoteRssi()  ");
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    private BluetoothGattCallback bluetoothGattCallback;

    /**
     * Only the connected and disconnected states are handled. Connecting and disconnecting states
     * fall through with no effect.
     */
    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "onConnectionStateChange() called Device: " + gatt.getDevice().getName() + " STATUS-" + status + " NEW STATE-" + newState, "KOR: LIB");

        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "STATUS: " + status + " NEW STATUS: " + newState, "GATT_CONNECTION_CALLBACK: " + KiddoConnection.class.getName() + "/onConnectionStateChange()");


        // Any non-success status counts as a disconnect, whatever newState says. The return keeps
        // the connected branch from running for a failed event.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "Error status>" + status + ", Error newState> " + newState + " Address>" + gatt.getDevice().getAddress());
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Error status: " + status + ", Error newState: " + newState + " Address:" + gatt.getDevice().getAddress(), "GATT_CONNECTION_CALLBACK: " + KiddoConnection.class.getName() + "/onConnectionStateChange()");

            isConnected = false;
            // Both the failure path and the disconnected path set the status to 3.
            CONNECTION_STATUS = 3;


            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "onConnectionStateChange() STATUS: " + status + " IS NOT GATT SUCCESS " + gatt.getDevice().getName(), "KOR: LIB");

            // The listener hears about the disconnect before the broadcast goes out and before the
            // GATT is closed.
            mListener.onDeviceDisconnected(mBluetoothDevice, status);



            Intent intent = new Intent("ACTION_DEVICE_DISCONNECTED_");
            intent.putExtra("EXTRA_DEVICE_ERRORSTATUS", status);
            intent.putExtra("EXTRA_DATA", newState);
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            // After close() this BluetoothGatt cannot be reused, so a new connection needs a new
            // GATT.
            gatt.disconnect();
            gatt.close();

            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Discovery starts at once, but the connection is announced only after GATT_DELAY.
            // isConnected is not set in this branch.
            gatt.discoverServices();
            Log.v(TAG, "Starting service discovery for " + readDeviceName());
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Starting service discovery for " + gatt.getDevice().getName(), "GATT_CONNECTION_CALLBACK: " + KiddoConnection.class.getName() + "/onConnectionStateChange()");

            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "onConnectionStateChange() STATUS: " + status + " CONNECTED STATUS: " + newState, "KOR: LIB");

            // This runs once, 4000 ms later on the main looper. It is not cancelled by a
            // disconnect in the meantime, so its broadcast and callback can follow a disconnect
            // report.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {


                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "onConnectionStateChange() STATUS: " + status + " CONNECTED STATUS: " + newState + " AFTER 4 SEC DEVICE NAME-" + gatt.getDevice().getName(), "KOR: LIB");
                    Intent intent = new Intent("ACTION_DEVICE_CONNECTED_");
                    intent.putExtra("EXTRA_DATA", BluetoothProfile.STATE_CONNECTED);
                    intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    mListener.onDeviceConnected(mBluetoothDevice, BluetoothProfile.STATE_CONNECTED);
                }
            }, GATT_DELAY);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A clean disconnect repeats the failure path's cleanup: clear the flag, notify,
            // broadcast, then disconnect and close.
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

}
