/*
 * Gives JavaScript file operations under the module name FileBridge: checking a path, checking
 * storage permission, copying and deleting files, writing images into app-specific external
 * storage, and reading an image back as Base64. Methods that take a Callback answer through it,
 * with the error, or null, first and usually a WritableArray second. The image writers decode a
 * Bitmap from a file, a drawable resource or Base64 text. They compress it into a file named after
 * the rid argument and report where it went. getSaveDir supplies the data folder shared by
 * saveAssetFromBase64 and getDocsPath.
 */
package com.dranotia.kiddo_single;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.dranotia.kiddo_single.util.ErrorUtil;
import com.dranotia.kiddo_single.util.ImageUtilities;
import com.lib.kiddoble.KiddoSdkManager;
import com.lib.kiddoble.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class RNKiddoFileModule extends ReactContextBaseJavaModule
{

    /**
     * Name for use in debug logging
     */
    private static final String TAG = "MainActivity";

    /**
     * Target device
     */
    private BluetoothDevice mDevice;

    /**
     * Kiddo SDKManager instance
     */
    private KiddoSdkManager mKiddoSdkManager;
    private static final int REQUEST_WRITE_STORAGE = 112;



    public RNKiddoFileModule(ReactApplicationContext context)
    {
        super(context);
    }

    /**
     * Publishes the same SHORT and LONG Toast durations as DataBridge, readable as
     * FileBridge.SHORT and FileBridge.LONG.
     */
    @Override
    public Map<String, Object> getConstants()
    {
        // export constants
        final Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, android.widget.Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, android.widget.Toast.LENGTH_LONG);
        return constants;
    }

    /**
     * Name for ReactJS layer reference
     *
     * @return name of module
     */
    @Override
    @Nonnull
    public String getName()
    {
        // JavaScript reaches this module as NativeModules.FileBridge.
        return "FileBridge";
    } // getName

    /**
     * Short Duration key
     */
    private static final String DURATION_SHORT_KEY = "SHORT";

    /**
     * Long Duration key
     */
    private static final String DURATION_LONG_KEY = "LONG";

    /**
     * Answers [isFile, isDir], and at most one of the two is true. For example, an existing folder
     * gives [false, true] and an existing regular file gives [true, false].
     */
    @ReactMethod
    public void exists(String path, Callback cb){

        final File file = new File(path);
        Boolean isFile = false;
        Boolean isDir = false;

        if(file.exists()){
            if(file.isDirectory()){
                isDir = true;
            }else{
                isFile = true;
            }
        }

        // A missing path answers [false, false].
        WritableArray array = Arguments.createArray();
        array.pushBoolean(isFile);
        array.pushBoolean(isDir);
        final Error error = ErrorUtil.getError("exists", "");
        cb.invoke(error, array);
    }

    /**
     * Only checks WRITE_EXTERNAL_STORAGE and never asks the user for it. It answers a one-element
     * array holding "restricted" or "authorized". Both branches build the error the same way, so
     * callers must read the string to tell the outcomes apart.
     */
    @ReactMethod
    public void authAsset(String s, Callback cb){
        WritableArray resultArray = Arguments.createArray();
        int permissionCheck = ContextCompat.checkSelfPermission(getReactApplicationContext(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            log("WRITE_EXTERNAL_STORAGE is not granted");
            resultArray.pushString("restricted");
            final Error error = ErrorUtil.getError("authAsset", "");
            cb.invoke(error, resultArray);
        } else {
            log("WRITE_EXTERNAL_STORAGE is granted");
            resultArray.pushString("authorized");
            final Error error = ErrorUtil.getError("authAsset", "");
            cb.invoke(error, resultArray);
        }
    }

    /**
     * REPLACE_EXISTING lets the copy overwrite a file already at the destination path. Success
     * answers [to]. Any failure, such as a missing source, is caught and answered with an empty
     * array.
     */
    @ReactMethod
    public void copyPath(String from, String to, Callback cb){
        WritableArray resultArray = Arguments.createArray();
        try {
            java.nio.file.Files.copy(new File(from).toPath(), new File(to).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            resultArray.pushString(to);
            cb.invoke(ErrorUtil.getError("", ""), resultArray);
        } catch (Exception e) {
            cb.invoke(ErrorUtil.getError("copyPath", "[File] ERROR copying file"), resultArray);
        }
    }

    @ReactMethod
    public void saveAsset(String assetName, String rid, Callback cb){
        WritableArray resultArray = Arguments.createArray();
        try
        {
            File file = null;
            String destPath = null;

            // The file at assetName is decoded with a 1080 by 800 size target, and the sampling is
            // left to ImageUtilities. A null Bitmap ends the call with an error before any file is
            // created.
            Bitmap b =  ImageUtilities.decodeSampledBitmapFromResource(assetName, 1080, 800);

            if (b != null)
            {
                Log.e("saveAsset", "bitmap is not null");
            }
            else
            {
                Log.e("saveAsset", "bitmap is null");
                final Error error = ErrorUtil.getError("saveAsset", "[File] ERROR saving file");
                cb.invoke(error, resultArray);
                return;
            }

            // getExternalFilesDir(null) returns null when shared storage is unavailable. The
            // resulting NullPointerException lands in the catch below and is answered as an error.
            String path = getReactApplicationContext().getExternalFilesDir(null).getAbsolutePath();

            String fileName = rid + ".JPG";

            // The file goes straight into the app folder, not its data subfolder. With rid 42 the
            // answer is [<folder>/42.JPG, 42.JPG].
            destPath = path + "/" + fileName;


            file = new File(path, fileName);

            File cachedFile = new File(assetName);

            FileOutputStream ostream = new FileOutputStream(file);
            // JPEG quality 70 trades detail for size. The FileOutputStream overwrites any existing
            // file of the same name.
            b.compress(Bitmap.CompressFormat.JPEG, 70, ostream);
            ostream.flush();
            ostream.close();

            log("saveAsset file write success");

            resultArray.pushString(destPath);
            resultArray.pushString(fileName);
            final Error error = ErrorUtil.getError("", "");
            cb.invoke(error, resultArray);

        }
        catch (Exception e)
        {
            e.printStackTrace();


            final Error error = ErrorUtil.getError("saveAsset", "[File] ERROR saving file");
            cb.invoke(error,resultArray);
        }
    }

    @ReactMethod
    public void saveBundledAsset(String assetName, String rid, Callback cb){
        WritableArray resultArray = Arguments.createArray();

        try {

            File file = null;
            String destPath = null;

            // getIdentifier looks up a drawable by name in this app's package and yields 0 when
            // none matches.
            int id = getReactApplicationContext().getResources().getIdentifier(assetName, "drawable", getReactApplicationContext().getPackageName());

            Bitmap b = BitmapFactory.decodeResource(getReactApplicationContext().getResources(), id);

            String path = getReactApplicationContext().getExternalFilesDir(null).getAbsolutePath();

            String fileName = rid + ".PNG";

            destPath = path + "/" + fileName;


            file = new File(path, fileName);




            // Opening the stream creates or empties the file before the Bitmap is checked. The
            // null branch therefore closes and deletes the file so nothing is left behind.
            FileOutputStream ostream = new FileOutputStream(file);
            if(b != null){

                // PNG is lossless, so Android ignores the quality value here.
                b.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.flush();
                ostream.close();

                log("file write success");

                resultArray.pushString(destPath);
                resultArray.pushString(fileName);

                final Error error = ErrorUtil.getError("", "");
                cb.invoke(error, resultArray);
            }else{
                ostream.close();
                file.delete();
                // The tag here differs from the one in the catch, which separates a failed decode
                // from a thrown exception.
                final Error error = ErrorUtil.getError("saveBundledAssetbb", "[File] ERROR saving file");
                cb.invoke(error, resultArray);
            }


        } catch (Exception e) {
            e.printStackTrace();

            final Error error = ErrorUtil.getError("saveBundledAssetaa", "[File] ERROR saving file");
            cb.invoke(error,resultArray);
        }
    }

    @ReactMethod
    public void saveAssetFromBase64(String b64Asset, String rid, Callback cb){
        WritableArray resultArray = Arguments.createArray();

        try {
            byte[] bitmapdata = null;
            try {
                // Base64.decode throws IllegalArgumentException on malformed text, which is
                // answered at once with an empty array.
                bitmapdata = Base64.decode(b64Asset, Base64.DEFAULT);
            }catch (IllegalArgumentException ex){
                final Error error = ErrorUtil.getError("saveAsset", "[File] ERROR saving file");
                cb.invoke(error, resultArray);
                return;
            }

            // decodeByteArray returns null when the bytes are not a decodable image, which sends
            // the call to the delete branch below.
            Bitmap b = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);

            String fileName = rid+".png";
            // mkdirs creates the data folder and any missing parents. Its result is not checked,
            // so a failure only shows when the stream opens.
            final File rutaAbsoluta = new File (getSaveDir());
            rutaAbsoluta.mkdirs();


            File file = new File(rutaAbsoluta, fileName);
            // The data folder is created above if missing; a FileNotFoundException still reports
            // an error.
            FileOutputStream ostream = new FileOutputStream(file);

            if(b != null){

                b.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.flush();
                // getFD().sync() forces the written bytes to the storage device before the
                // callback reports success.
                ostream.getFD().sync();
                ostream.close();

                // Unlike saveAsset, the first element here is the folder, not the full file path.
                // With rid 7 the answer is [<app folder>/data, 7.png].
                resultArray.pushString(rutaAbsoluta.getAbsolutePath());
                resultArray.pushString(fileName);
                // Success still passes an error built with the tag saveAsset and an empty message.
                // The failure paths use the same tag with a message.
                final Error error = ErrorUtil.getError("saveAsset", "");
                cb.invoke(error, resultArray);
            }else{
                ostream.close();
                file.delete();
                final Error error = ErrorUtil.getError("saveAsset", "[File] ERROR saving file");
                cb.invoke(error,resultArray);
            }

        } catch (FileNotFoundException e) {
            final Error error = ErrorUtil.getError("saveAsset", "[File] ERROR saving file");
            cb.invoke(error,resultArray);
        } catch (Exception e) {
            final Error error = ErrorUtil.getError("saveAsset", "[File] ERROR saving file");
            cb.invoke(error,resultArray);
             e.printStackTrace();
        }
    }

    @ReactMethod
    public void getDocsPath(Callback cb){
        final String docPath = getSaveDir();

        log("docPath: " + docPath);

        // Answers (null, path) on success and only the error otherwise. The folder is reported
        // whether or not it exists yet, since getSaveDir does not create it.
        if (docPath == null || docPath.equals(""))
        {
            final Error error = ErrorUtil.getError("getDocPath", "Access to documents failed");
            cb.invoke(error);
        }
        else
        {
            cb.invoke(null, docPath);
        }

    }

    @ReactMethod
    public void getBase64String(String path, Callback cb){
        try{
            String b64 = bitmapToBase64(path);

            // An empty result means the path was empty or was not a decodable image. In that case
            // the first callback argument is a plain message string, not an error object.
            if (b64.equals("")) {
                cb.invoke("Failed to decode Bitmap, uri: " + path);
            } else {
                cb.invoke(null, b64);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Decodes the whole file and re-encodes it as PNG, so a JPEG input comes back as PNG Base64.
     * Base64.DEFAULT wraps lines, so the text contains newlines.
     */
    private String bitmapToBase64(String uri) {
        if(uri != null && !uri.equals("")) {
            Bitmap bitmap = BitmapFactory.decodeFile(uri);
            if (bitmap == null) {
                return "";
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } else {
            return "";
        }
    }

    @ReactMethod
    public void listResources(){

    }

    @ReactMethod
    public void delete(String path, Callback cb)
    {
        WritableArray resultArray = new WritableNativeArray();
        // File.delete returns false for a missing path or a non-empty folder, and that becomes an
        // error. Both outcomes pass an empty array, with null as the error on success.
        if (!new File(path).delete()) {
            cb.invoke(ErrorUtil.getError("delete", "[File] ERROR deleting file"), resultArray);
            return;
        }
        cb.invoke(null, resultArray);
    }

    /**
     * Passes the message to Log.d under TAG. logError adds an "Error: " prefix and goes through
     * here.
     */
    public void log (String msg){
        Log.d(TAG, msg);
    }

    public void logError(String msg){
        log("Error: " + msg);
    }

    /**
     * Builds the path of the data subfolder of the app-specific external files folder without
     * creating it. saveAssetFromBase64 creates it before writing.
     */
    public String getSaveDir(){
        File saveDir = new File(getReactApplicationContext().getExternalFilesDir(null), "data");
        return saveDir.getAbsolutePath();
    }

    /**
     * Resolves the same data folder as getSaveDir, but from the given context instead of the
     * module's own.
     */
    public File getPrivateAppStorageDir(Context context, String albumName) {
        return new File(context.getExternalFilesDir(null), "data");
    }

}
