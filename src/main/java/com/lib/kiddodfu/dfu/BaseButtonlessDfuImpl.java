/*
 * Provides the shared base for buttonless DFU implementations: one GATT callback runs an
 * authentication handshake on the login characteristic, and finalize tears the connection down and
 * restarts the service. The handshake is a state machine held in AUTH_STATE. In state 2 a login
 * notification is taken as a challenge prefix and answered with the SHA-256 of that prefix joined
 * with a token. In state 3 the next login notification must equal a known role value, after which
 * the auth token is written; a successful token write moves to state 4 and reads the MAC address.
 * Notifications and writes on other characteristics, and every read, call notifyLock so a thread
 * blocked on a request can resume.
 */
package com.lib.kiddodfu.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.util.Log;

import com.lib.kiddodfu.dfu.util.ByteUtils;
import com.lib.kiddodfu.dfu.util.Constants;

import java.util.Arrays;

abstract class BaseButtonlessDfuImpl extends BaseDfuImpl {
    private static final String TAG = "BaseButtonlessDfuImpl";

    /**
     * A single callback instance per object is what getGattCallback returns, so every GATT event
     * updates the same shared fields this class inspects.
     */
    private final ButtonlessBluetoothCallback mBluetoothCallback = new ButtonlessBluetoothCallback();

    BaseButtonlessDfuImpl(final Intent intent, final DfuBaseService service) {
        super(intent, service);
    }

    @Override
    public BaseBluetoothGattCallback getGattCallback() {
        return mBluetoothCallback;
    }

    /**
     * Passes forceRefresh on to refreshDeviceCache, closes the GATT connection, then restarts the
     * service with a new intent built from the given one.
     */
    void finalize(final Intent intent, final boolean forceRefresh, final boolean scanForBootloader) {
        loge("finalize scanForBootloader=" + scanForBootloader);
        intent.getBooleanExtra("no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND", false);
        // The bond is always kept for now
        loge("finalize keepBond=true");

        mService.refreshDeviceCache(mGatt, forceRefresh);
        mService.close(mGatt);

        logi("Restarting to bootloader mode");
        // Start dfu service.
        Intent serviceIntent = new Intent();
        // fillIn copies into the empty intent the fields it lacks, such as action, data and
        // extras, and the two flags also let it take the component and package, so the restart
        // targets the same service.
        serviceIntent.fillIn(intent, Intent.FILL_IN_COMPONENT | Intent.FILL_IN_PACKAGE);
        restartService(serviceIntent, scanForBootloader);
    }

    /**
     * This class represents the Gatt Callback for Buttonless Dfu service.
     */
    protected class ButtonlessBluetoothCallback extends BaseBluetoothGattCallback {

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            try {
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Notification received from " + characteristic.getUuid() + ", value (0x): " + parse(characteristic));

                // Stored for every notification before branching; the 0x02 check further down
                // reads this field too.
                mReceivedData = characteristic.getValue();
                if (characteristic.equals(loginCharacteristic)) {
                    // Moving to state 3 before writing means the next login notification is
                    // treated as the role response rather than as another challenge.
                    if (AUTH_STATE == 2) {
                        logw("AUTH STATE found AUTH_STATE_REQUEST_CHALLENGE");
                        AUTH_STATE = 3;

                        byte[] currentPrefix = characteristic.getValue();
                        byte[] token = ByteUtils.parseHexBinary(Constants.authToken);

                        Log.d(TAG, "[Auth] PREFIX: " + ByteUtils.printValue(currentPrefix));
                        Log.d(TAG, "[Auth] TOKEN: " + token.length + " bytes");

                        // The challenge response is SHA-256(challenge prefix + token)
                        byte[] totalByte = new byte[currentPrefix.length + token.length];
                        // Example: a 4-byte prefix and a 16-byte token give a 20-byte buffer, with
                        // the prefix at offsets 0–3 and the token at 4–19. The digest written back
                        // is 32 bytes whatever the input length.
                        System.arraycopy(currentPrefix, 0, totalByte, 0, currentPrefix.length);
                        System.arraycopy(token, 0, totalByte, currentPrefix.length, token.length);

                        byte[] digest = ByteUtils.calculateSH256(totalByte);
                        Log.e("sha256 digest", ByteUtils.printValue(digest));

                        loge("start write hash Code");
                        mService.waitFor(1000);

                        writeCode(loginCharacteristic, digest);
                    } else if (AUTH_STATE == 3) {
                        logw("AUTH STATE found AUTH_STATE_SENDTOKEN");

                        byte[] response = characteristic.getValue();
                        logw("[Auth] Response: " + ByteUtils.printValue(response));
                        // the response is OK if it matches one of the known role types
                        if(Arrays.equals(response, Constants.ROLETYPE_PARENT)
                                || Arrays.equals(response, Constants.ROLETYPE_BABYSITTER)
                                || Arrays.equals(response, Constants.ROLETYPE_RESERVED)) {
                            logw("[Auth] Success");
                            logw("Wtite token started");

                            mService.waitFor(1000);
                            // The token goes to a separate characteristic only after a role match;
                            // its outcome arrives in onCharacteristicWrite, which advances the
                            // state.
                            writeCode(mAuthTokenCharacteristic, ByteUtils.parseHexBinary(Constants.authTokenString));
                        } else {
                            // A mismatch only logs. AUTH_STATE stays at 3, so a later login
                            // notification is checked as a role response again.
                            loge("Auth response false");
                        }
                    }

                    // Runs for every login notification, whatever the state, and only logs.
                    if(Arrays.equals(mReceivedData, new byte[]{0x02})) {
                        loge("02 value received");
                    }

                } else {
                    // Notifications from any other characteristic are not handled here; they just
                    // wake the thread waiting on the lock.
                    notifyLock();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            try {
                // Set for every write, including login and token writes, before the branches
                // below.
                mRequestCompleted = true;

                logi("BaseButtonlessDfuImpl onCharacteristicWrite: " + characteristic.getUuid().toString());
                logi("value: " + ByteUtils.printValue(characteristic.getValue()) + " status:" + status);

                if (characteristic.equals(loginCharacteristic)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        logi("mLoginCharacteristic written successfully");
                        if (AUTH_STATE == 3) {
                            logi("Wrote: digest success");
                        }
                    } else {
                        if (AUTH_STATE == 3) {
                            logi("Wrote: digest fail");
                        }
                        logi("mLoginCharacteristic written fail, status " + status);
                    }

                } else if (characteristic.equals(mAuthTokenCharacteristic)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        //Auth success + Login is Success
                        logi("mAuthTokenCharacteristic written successfully");

                        logi("Start reading MAC ADDRESS");
                        //start loading MAC Address
                        AUTH_STATE = 4;

                        Log.d(TAG, "Connected with Auth" + status);
                        mService.waitFor(1000);
                        readMACAddress();

                    } else {
                        // -1 records the failed token write; no MAC read follows on this path.
                        AUTH_STATE = -1;
                        logi("mAuthTokenCharacteristic written fail, status " + status);
                    }
                } else {
                    // Writes to other characteristics only release the waiting thread; their
                    // status is not examined here.
                    notifyLock();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            logi("BaseButtonlessDfuImpl onCharacteristicRead: " + characteristic.getUuid().toString());
            logi("value: " + ByteUtils.printValue(characteristic.getValue()) + " status:" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Read Response received from " + characteristic.getUuid() + ", value (0x): " + parse(characteristic));
                mReceivedData = characteristic.getValue();
                // Set only on success; on failure the waiter finds mError set instead.
                mRequestCompleted = true;
                if (characteristic.equals(MACAddressReadCharacteristic) && MACAddressReadCharacteristic != null) {
                    // getStringValue(0) decodes the value from offset 0 to the end as a string.
                    final String macAddress = MACAddressReadCharacteristic.getStringValue(0);
                    loge("MAC Address: " + macAddress);
                    loge("start DFU process here");
                }

            } else {
                loge("Characteristic read error: " + status);
                // connection error mask
                mError = status | DfuBaseService.ERROR_CONNECTION_MASK;
            }
            // Reached after both success and failure, so a waiting reader is released either way.
            notifyLock();
        }
    }
}
