/*
 * Runs a firmware update on a Bluetooth LE device from React Native, using the Nordic DFU library,
 * and exposes it to JavaScript as FirmwareUpdate. JavaScript hands firmWareFileURL a file path or
 * content URI; content URIs are first copied into the app's documents folder as a .zip.
 * updateFileInfo checks the file's extension and, if it passes, enterDFU finds the target device,
 * builds a DfuServiceInitiator and starts DfuService. The two listeners turn the service's
 * progress, completion, failure and log callbacks into JavaScript events and a per-device log
 * file. The selected device, context and emitter are static, so static helpers and every module
 * instance share them.
 */
package com.dranotia.kiddo_single;

import android.app.ActivityManager;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.util.IOUtils;
import com.dranotia.kiddo_single.service.DfuService;
import com.lib.kiddoble.util.Log;
import no.nordicsemi.android.dfu.DfuLogListener;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.Nonnull;

public class RNKiddoFirmwareUpdateBridgeModule extends ReactContextBaseJavaModule {

    private static final String TAG = "RNFirmwareUpdateBridge";
    /**
     * Shared by every instance and the static helpers. enterDFU looks a device up only while this
     * is null, so a device found earlier stays in use until resetForDFU clears it.
     */
    private static BluetoothDevice mSelectedDevice;
    /**
     * Result of the extension check in updateFileInfo; enterDFU refuses to start while it is
     * false, and the loader callbacks reset it to false.
     */
    private boolean mStatusOk;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Handed to the DFU initiator together with the matching path. firmWareFileURL nulls the
     * stream URI and sets only mFilePath.
     */
    private Uri mFileStreamUri, mInitFileStreamUri;
    private String mFilePath, mInitFilePath;
    /**
     * Chooses between a .zip package (TYPE_AUTO) and a bin/hex image with an init file, both in
     * the extension pattern and in how enterDFU configures the initiator.
     */
    private int mFileType, mFileTypeTmp;
    /**
     * Set by the constructor; disconnectPeripheral and the other static code read it, so a module
     * must have been constructed before they run.
     */
    static Context context;
    /**
     * Assigned in initialize(); every emit in this class goes through it, so events can only be
     * sent after initialize has run.
     */
    private static DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
    private static final String EXTRA_URI = "uri";
    /**
     * Kept after enterDFU so restartDFU can abort and restart the same update; it stays null until
     * an update has been started.
     */
    private DfuServiceInitiator starter;

    String dfuLog; // log after each update starts
    String fullLogString; // full log reported with the error

    private DfuServiceController dfuServiceController = null;

    public RNKiddoFirmwareUpdateBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        // TYPE_AUTO means the firmware is expected as a .zip package, which is the only type any
        // method here selects.
        mFileType = DfuService.TYPE_AUTO;
    }

    @Override
    public void initialize() {
        super.initialize();
        eventEmitter = getReactApplicationContext().
                getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        // Cleared only here and rebuilt in onError, so getFirmwareLog and getDFUError report the
        // last error's log until the module is initialized again.
        fullLogString = ""; // create this for each update
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.FirmwareUpdate.
        return "FirmwareUpdate";
    }

    @ReactMethod
    public void restartDFU() {
        // Uses the saved initiator, so enterDFU must have run at least once for this module.
        com.lib.kiddodfu.dfu.DfuServiceInitiator.abortAndRestart(context, starter, DfuService.class);
    }

    /**
     * Entry point from JavaScript. It clears the previous path and in-memory log, resolves
     * urlString to a local file and passes its name to updateFileInfo, which may start the update
     * at once. An empty string is only logged; a null one throws at isEmpty.
     */
    @ReactMethod
    public void firmWareFileURL(String urlString, String deviceName, boolean isKiddoCached) {
        android.util.Log.e(TAG, "KOR: firmWareFileURL() called... DEVICE NAME-" + deviceName);
        mFilePath = null;
        mFileStreamUri = null;
        dfuLog = "";
        String filePath = "";
        if (!urlString.isEmpty()) {
            Log.d(TAG, "firmWareFileURL: url is: " + urlString);
            // Anything not starting with "content:" is treated as a file path; the File to Uri
            // round trip yields a decoded path string.
            if(!urlString.startsWith("content:")){
                File file = new File(urlString);
                Uri uri = Uri.fromFile(file);
                urlString = uri.getPath();
                file = new File(urlString);
                mFilePath = urlString;
                // Returns 0 for a missing file; updateFileInfo judges the file by its name's
                // extension only, not by this size.
                final long fileSize = file.length();
                updateFileInfo(file.getName(), fileSize, mFileType, deviceName, isKiddoCached);

            } else {
                Uri uri = Uri.parse(urlString);
                if (!urlString.isEmpty()) {
                    // Copies the content behind the URI into a local .zip file and returns that
                    // file's path.
                    filePath = getFilePathFromURI(context, uri);
                    Log.e("content URI file path", filePath + "<<");
                }
                File file = new File(filePath);
                mFilePath = filePath;
                final long fileSize = file.length();
                updateFileInfo(file.getName(), fileSize, mFileType, deviceName, isKiddoCached);
            }
        } else {
            Log.w(TAG, "firmWareFileURL: url is empty");
        }

    }

    @ReactMethod
    public void getDeviceName(Callback deviceNameCallback) {
    }

    @ReactMethod
    public void getFirmwareLog(Callback firmwareUpdateLogCallback) {
        // Error-first callback: null error, then the log text, which stays "" until an onError has
        // built it.
        firmwareUpdateLogCallback.invoke(null, fullLogString);
    }

    @ReactMethod
    public void scanDevice(Callback deviceFoundCallback) {
    }

    @ReactMethod
    public void reactBrowserURL(String urlString) {
        eventEmitter.emit("browserURL", urlString);
    }

    /**
     * Called from JavaScript and also by onProgressChanged, which passes the overall progress as a
     * fraction from 0 to 1.
     */
    @ReactMethod
    public void getProgress(float progress) {
        eventEmitter.emit("progressEvent", progress);
    }

    /**
     * Finds the connected Kiddo whose name equals the selected device's, closes the SDK connection
     * to it and removes its bond via disconnectPeripheral, stopping at the first match. updateDone
     * is emitted whether or not a match was found. mSelectedDevice must be set whenever the
     * connected list is non-empty.
     */
    @ReactMethod
    public void getUpdateDone(boolean success) {

        List<BluetoothDevice> deviceList = RNKiddoBLEModule.getConnectedKiddos();
        for(int i = 0 ; i < deviceList.size(); i++){
            if(deviceList.get(i).getName().equals(mSelectedDevice.getName())){

                //disconnect
                RNKiddoBLEModule.mKiddoSdkManager.disconnectFromKiddo(deviceList.get(i));
                disconnectPeripheral();
                break;
            }
        }

        eventEmitter.emit("updateDone", success);

    }

    /**
     * Forces the next enterDFU call to look the device up again by name.
     */
    public static void resetForDFU(){
        mSelectedDevice = null;
    }

    @ReactMethod
    public void getDFUError() {
        // Sends the log built by the last onError; after an abort with no earlier error this is
        // "".
        eventEmitter.emit("updateFailed", fullLogString);
    }

    private void sendEvent( String eventName, WritableMap params) {
        eventEmitter.emit(eventName, params);
    }

    /**
     * Resolves the target device, checks the file status, drops the app's own connection to the
     * device, then configures and starts DfuService. Each failed check returns without telling
     * JavaScript.
     */
    private void enterDFU(String deviceName, Boolean isKiddoCached) {
        android.util.Log.e(TAG, "KOR: enterDFU() called for device-" + deviceName);
        // A second request while DfuService is running is ignored.
        if (isDfuServiceRunning())
            return;
        // A null or empty deviceName does nothing.
        if (!(deviceName == null || deviceName.equals(""))) {
            if (mSelectedDevice == null) {
                Log.w(TAG, "device is not selected, DFU process cannot started");
                android.util.Log.e(TAG, "KOR: device is not selected, DFU process cannot started /enterDFU()");
                BluetoothManager manager =
                        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                List<BluetoothDevice> deviceList = manager.getConnectedDevices(BluetoothProfile.GATT);
                if(isKiddoCached){
                    // Cached devices are found by name in the SDK's map; a missing name leaves
                    // mSelectedDevice null and the check below returns.
                    mSelectedDevice = RNKiddoBLEModule.mKiddoSdkManager.mCachedKiddos.get(deviceName);
                } else
                for (BluetoothDevice device : deviceList) {
                    Log.d(TAG, "enterDFU: connected device name:" + device.getName());
                    android.util.Log.e(TAG, "KOR: enterDFU: connected device name:-" + device.getName());
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        if (deviceName.equals(device.getName())) {
                            Log.w("enterDFU", "deviceName matched: " + deviceName);
                            android.util.Log.e(TAG, "KOR: enterDFU: deviceName matched:-" + deviceName);
                            mSelectedDevice = device;
                        }
                    }
                }
            }
            if (mSelectedDevice == null) {

                android.util.Log.e(TAG, "mSelectedDevice retrun 2nd called");
                return;
            }

            if (!mStatusOk) {
                Log.w(TAG, "file status is invalid, DFU process cannot started");
                android.util.Log.e(TAG, "KOR: file status is invalid, DFU process cannot started /enterDFU()");
                return;
            }

            final String address = mSelectedDevice.getAddress();

            final String selectedDeviceName = mSelectedDevice.getName();

            // Closes the app's own Kiddo connection to the device before the DFU service connects
            // to it.
            if(RNKiddoBLEModule.mKiddoSdkManager.getKiddoConnection(mSelectedDevice)
                    !=null){
                RNKiddoBLEModule.mKiddoSdkManager.getKiddoConnection(mSelectedDevice).disconnect();
            }


            // Registered for each start; onDfuCompleted and onDfuAborted unregister them.
            DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener);
            DfuServiceListenerHelper.registerLogListener(context, mDfuLogListener);

            // The initiator targets the device by MAC address; setKeepBond(false) passes false to
            // the library's keep-bond option.
            starter = new DfuServiceInitiator(address)
                    .setDeviceName(selectedDeviceName)
                    .setKeepBond(false);

            // Turns on the library's experimental buttonless-in-secure-DFU option and sets the
            // delay before each data object to zero.
            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
            starter.setPrepareDataObjectDelay(0L);
            if (mFileType == DfuService.TYPE_AUTO) {
                Log.i(TAG, "DFUservice start, mFileType: DfuService.TYPE_AUTO");
                android.util.Log.e(TAG, "KOR: DFUservice start, mFileType: DfuService.TYPE_AUTO");
                starter.setZip(mFileStreamUri, mFilePath);
            } else {
                starter.setBinOrHex(mFileType, mFileStreamUri, mFilePath)
                        .setInitFile(mInitFileStreamUri, mInitFilePath);
            }
            // Notification channels exist only from API 26, so older versions skip this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DfuServiceInitiator.createDfuNotificationChannel(context); // the service posts on it
            }
            dfuServiceController = starter.start(context, DfuService.class);

        }
    }

    /**
     * Returns the text from the last dot, dot included: "fw.zip" gives ".zip", "fw.v2.zip" gives
     * ".zip", "fw" gives "", null gives null.
     */
    public static String getExtension(final String path) {
        if (path == null) return null;

        final int dot = path.lastIndexOf(".");
        return dot >= 0 ? path.substring(dot) : "";
    }

    /**
     * Most callbacks only log; completion, abort, progress and error are forwarded to JavaScript.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.d(TAG, "DFU onDeviceConnecting");
            android.util.Log.e(TAG, "KOR: DFU onDeviceConnecting() DEVICE:-" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.d(TAG, "DFU onDfuProcessStarting");
            android.util.Log.e(TAG, "KOR: DFU onDfuProcessStarting() DEVICE:-" + deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.d(TAG, "DFU onEnablingDfuMode");
            android.util.Log.e(TAG, "KOR: DFU onEnablingDfuMode() DEVICE:-" + deviceAddress);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.d(TAG, "DFU onFirmwareValidating");
            android.util.Log.e(TAG, "KOR: DFU onFirmwareValidating() DEVICE:-" + deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.d(TAG, "DFU onDeviceDisconnecting");
            android.util.Log.e(TAG, "KOR: DFU onDeviceDisconnecting() DEVICE:-" + deviceAddress);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {

            // new Handler() binds to the calling thread's Looper; the service's notification is
            // cancelled 200 ms after this callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager mNotificationManager =
                            (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);


            Log.d(TAG, "DFU Process is completed.");
            android.util.Log.e(TAG, "KOR: DFU Process is completed. DEVICE:-" + deviceAddress);
            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
            DfuServiceListenerHelper.unregisterLogListener(context, mDfuLogListener);

            // Disconnects and unbinds the updated device, then emits updateDone true.
            getUpdateDone(true);

        }

        @Override
        public void onDfuAborted(final String deviceAddress) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager mNotificationManager =
                            (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);

            Log.d(TAG, "DFU Process is Aborted.");
            android.util.Log.e(TAG, "KOR: DFU Process is Aborted.");
            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
            DfuServiceListenerHelper.unregisterLogListener(context, mDfuLogListener);

            // An abort is reported to JavaScript as updateFailed.
            getDFUError();
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent,
                                      final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // Spreads one part's percent over the whole job in int arithmetic: percent 50,
            // partsTotal 2, currentPart 2 gives 50/2 = 25 plus (100/2)*1 = 50, so 75, sent as
            // 0.75.
            float percentOfWhole = (percent / partsTotal) + ((100 / partsTotal) * (currentPart - 1));
            float progressFraction = percentOfWhole / 100f;
            getProgress(progressFraction);
        }

        @Override
        public void onError(final String deviceAddress, final int error, int errorType, final String message) {
            // The error message is appended to the log gathered since firmWareFileURL last cleared
            // it.
            fullLogString = dfuLog + "\n" + message;

            android.util.Log.e(TAG, "REBOOT NRF: KOR: DFU onError() ERROR:-" + fullLogString);
            // Stops the service through the com.lib.kiddodfu initiator, not the Nordic one
            // imported above.
            com.lib.kiddodfu.dfu.DfuServiceInitiator.stopService(context, DfuService.class);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager mNotificationManager =
                            (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(DfuService.NOTIFICATION_ID);
                }
            }, 200);

            getDFUError();
        }
    };

    /**
     * For each connected GATT device whose name equals the selected device's, removes its bond;
     * exceptions from the reflective call are logged. Does nothing when no device is selected.
     */
    public static void disconnectPeripheral() {
        if (mSelectedDevice != null) {
            BluetoothManager manager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            List<BluetoothDevice> deviceList = manager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice device : deviceList) {
                Log.d(TAG, "enterDFU: connected device name:" + device.getName());
                if (device.getName().equals(mSelectedDevice.getName())) {
                    try {
                        // removeBond is hidden API, reached through reflection
                        Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                        m.invoke(device, (Object[]) null);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    private final DfuLogListener mDfuLogListener = new DfuLogListener() {
        @Override
        public void onLogEvent(String deviceAddress, int level, String message) {
            String nLevel = "Level: " + level;
            String nMessage = "Message: " + message;
            // logEntry starts with a newline and dfuLog adds another, so entries are stored as
            // "\n\nLevel: 2 Message: x".
            String logEntry = "\n" + nLevel + " " + nMessage;
            dfuLog += "\n" + logEntry;
            android.util.Log.e(TAG, "KOR: DFU LOG:" + logEntry);
            // Each entry is kept in memory in dfuLog and also appended to the device's log file.
            writeFirmwareUpdateLogsToFile(logEntry);
        }
    };

    /**
     * Appends one line to kiddoLog/firmwareUpdateLog-<device name>.txt under the app's external
     * files folder, creating folder and file as needed. Any exception, including a null
     * mSelectedDevice, is caught and printed, so logging never interrupts the update.
     */
    void writeFirmwareUpdateLogsToFile(String text) {
        try {
            File root = new File(context.getExternalFilesDir(null), "kiddoLog");
            if (!root.exists()) {
                root.mkdir();
            }
            File logFile =
                    new File(root,
                            "firmwareUpdateLog" + "-" + mSelectedDevice.getName() + ".txt");

            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            android.util.Log.e(TAG, "KOR: DFU FW LOG TO FILE-" + text);
            // Append mode keeps the lines written by earlier runs.
            BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
            writer.append("" + text);
            writer.newLine();
            writer.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the extension of fileName, against a pattern chosen by the field mFileType; on a
     * match it starts the update. Example: "fw.ZIP" yields ".ZIP", MimeTypeMap strips it to "ZIP",
     * which matches (?i)ZIP; a name with no dot yields "" and fails.
     */
    private void updateFileInfo(final String fileName, final long fileSize, int fileType, String deviceName, Boolean isKiddoCached) {
        android.util.Log.e(TAG, "KOR: updateFileInfo() called... DEVICE NAME-" + deviceName);

        String pattern = null;
        if (mFileType == DfuService.TYPE_AUTO) {
            pattern = "(?i)ZIP";
        } else {
            pattern = "(?i)HEX|BIN";
        }
        String extensionOrName = fileName;
        final String extension = getExtension(fileName);
        if (extension != null && extension.length() > 0) {
            extensionOrName = extension;
        }
        final String bareExtension = MimeTypeMap.getFileExtensionFromUrl(extensionOrName);
        // matches() needs the whole string to match, so "zipx" fails.
        mStatusOk = bareExtension.matches(pattern);
        if (mStatusOk) {
            enterDFU(deviceName, isKiddoCached);
        }else{
            android.util.Log.e(TAG, "KOR: file is not loaded perperly, DFU process cannot start in updateFileInfo()");
            Log.w(TAG, "file is not loaded perperly, DFU process cannot start");
        }
    }

    /**
     * Looks for DfuService among running services by class name; since API 26 getRunningServices
     * reports only the caller's own services, which includes this one.
     */
    private boolean isDfuServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names the copy after the URI's last path segment, forcing a .zip suffix so updateFileInfo's
     * ZIP check accepts it. Returns null when the path has no '/'. A file of the same name in the
     * documents folder is overwritten.
     */
    public static String getFilePathFromURI(Context context, Uri uri) {
        String fileName = getFileName(uri);
        if (!TextUtils.isEmpty(fileName)) {
            // Case-sensitive: "fw" becomes "fw.zip", but "FW.ZIP" becomes "FW.ZIP.zip".
            if (!fileName.endsWith(".zip"))
                fileName = fileName + ".zip";
            File copyFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + File.separator + fileName);
            Log.e("copyFile path", copyFile.getAbsolutePath());
            copy(context, uri, copyFile);
            return copyFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Returns the text after the last '/': "/docs/fw.zip" gives "fw.zip", a trailing '/' gives "",
     * and no '/' or a null uri gives null.
     */
    public static String getFileName(Uri uri) {
        if (uri == null) return null;
        String fileName = null;
        String path = uri.getPath();
        int cut = path.lastIndexOf('/');
        if (cut != -1) {
            fileName = path.substring(cut + 1);
        }
        return fileName;
    }

    /**
     * Streams the source into dstFile, truncating it; both streams close through
     * try-with-resources. A null input stream returns before dstFile is opened, and an IOException
     * is only printed.
     */
    public static void copy(Context context, Uri srcUri, File dstFile) {
        try {
            try (InputStream inputStream = context.getContentResolver().openInputStream(srcUri)) {
                if (inputStream == null) return;
                try (OutputStream outputStream = new FileOutputStream(dstFile)) {
                    IOUtils.copyStream(inputStream, outputStream);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the URI passed under "uri" and reads its first row. The path is replaced only when a
     * non-empty DATA column exists; an empty result or a reset clears the path, stream URI and
     * file status.
     */
    LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            Log.d(TAG, "onCreateLoader");
            android.util.Log.e(TAG, "KOR: onCreateLoader()");
            final Uri uri = args.getParcelable(EXTRA_URI);

            return new CursorLoader(context, uri, null, null, null, null);
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
            Log.d(TAG, "onLoadFinished");
            android.util.Log.e(TAG, "KOR: onLoadFinished()");
            String fileName = null;
            int fileSize = 0;
            String filePath = null;

            if (data != null && data.moveToNext()) {
                fileName = data.getString(data.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                fileSize = data.getInt(data.getColumnIndex(MediaStore.MediaColumns.SIZE));
                int pathColumnIndex = data.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (pathColumnIndex != -1) {
                    filePath = data.getString(pathColumnIndex);
                }
                if (!TextUtils.isEmpty(filePath)) {
                    mFilePath = filePath;
                }
            } else {
                // Selected file has been deleted
                mFilePath = null;
                mFileStreamUri = null;
                mStatusOk = false;
            }
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            Log.d(TAG, "onLoaderReset");
            Log.d(TAG, "KOR: onLoaderReset()");
            mFilePath = null;
            mFileStreamUri = null;
            mStatusOk = false;
        }
    };

}
