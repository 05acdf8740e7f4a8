/*
 * Exposes native code to JavaScript as a React Native module registered under the name DataBridge,
 * built with the application context by RNKiddoDataBridgePackage. Methods marked @ReactMethod are
 * callable from JavaScript. Those taking a Callback answer asynchronously through it, in the
 * (error, result) order that isDatabaseMigrated uses. getConstants supplies values that appear as
 * fixed properties of the JavaScript module.
 */
package com.dranotia.kiddo_single;

import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dranotia.kiddo_single.util.ErrorUtil;
import com.lib.kiddoble.KiddoSdkManager;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Exposes native functionality to JavaScript.
 */
public class RNKiddoDataBridgeModule extends ReactContextBaseJavaModule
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

    /**
     * Short Duration key
     */
    private static final String DURATION_SHORT_KEY = "SHORT";

    /**
     * Long Duration key
     */
    private static final String DURATION_LONG_KEY = "LONG";

    /**
     * Constructor
     *
     * @param context Context object
     */
    public RNKiddoDataBridgeModule(ReactApplicationContext context)
    {
        // The base class keeps the context, which later calls reach through
        // getReactApplicationContext.
        super(context);
    }

    /**
     * Maps the keys SHORT and LONG to Toast.LENGTH_SHORT and Toast.LENGTH_LONG, so JavaScript
     * reads them as DataBridge.SHORT and DataBridge.LONG.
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
        // JavaScript reaches this module as NativeModules.DataBridge, so renaming this string
        // breaks every JavaScript caller.
        return "DataBridge";
    } // getName

    @ReactMethod
    public void setup()
    {
    }

    @ReactMethod
    public void isDemo()
    {

    }

    /**
     * Answers through the callback with the arguments (error, true). The error comes from
     * ErrorUtil.getError with an empty tag and message, and the second argument is the constant
     * true.
     */
    @ReactMethod
    public void isDatabaseMigrated(Callback cb)
    {
        final Error error = ErrorUtil.getError("", "");
        cb.invoke(error, true);
    }

    @ReactMethod
    public void saveEmotion(int value, int timestamp, String childID)
    {

    }

    @ReactMethod
    public void saveSleep(int value, int timestamp, String childID)
    {

    }

    @ReactMethod
    public void saveBattery(int value, int timestamp, String childID)
    {

    }

    @ReactMethod
    public void getLatestTSFromAlert(String alertID, String user, String choice, Callback cb){

    }

    @ReactMethod
    public void baselineDays(String childIDFromRN)
    {

    }

    @ReactMethod
    public void updateAlertData(String alertId, String data){

    }

    @ReactMethod
    public void setBaselineDays(String days){

    }

    @ReactMethod
    public void saveBaseline(String childIDFromRN, String chartType, String baseline, String selectedDay){

    }

    @ReactMethod
    public void getAlert(String alertID){

    }

    /**
     * Time values arrive here as strings and the look-back window as an int count of minutes.
     */
    @ReactMethod
    public void getChartDataForDate(String childID, String type, String requestedDayStartMs, String alertConditionMsStr, int minutesInPast, Callback cb){

    }

    @ReactMethod
    public void getMonthlyDataForSleep(String childID, String month){

    }

    public void getInitialBaseline(String childID){

    }

    @ReactMethod
    public void isRunningInSimulator(Callback cb){

    }

    @ReactMethod
    public void getCurrentActivity(Callback cb){

    }

    @ReactMethod
    public void getCurrentHealth(Callback cb){

    }

    @ReactMethod
    public void getCurrentHealthValues(){

    }

    @ReactMethod
    public void getCurrentActivityValues(){

    }

    @ReactMethod
    public void getInitialBaseline(String childID, Callback cb){

    }

    @ReactMethod
    public void getDayChartDataForDay(String childIDFromRN, String start, int duration, int interval, Callback cb){

    }

    /**
     * startTimeMs is a double, which can hold epoch milliseconds that would overflow an int.
     * JavaScript numbers cross the bridge as doubles.
     */
    @ReactMethod
    public void getDayChartData(String childIDFromRN, String dataType, double startTimeMs, int duration, Callback cb)
    {

    }

    @ReactMethod
    public void getFirstDateOfData(String childIDFromRN, String type, String start, String end, int days, Callback cb)
    {

    }

    @ReactMethod
    public void getDailyTotalSteps(String childIDFromRN, String start, String end, Callback cb)
    {

    }

    @ReactMethod
    public void getSleepDataForAlert(String alertID, String user, String choice, Callback cb){

    }

    @ReactMethod
    public void getMonthlyData(String childID, String timestamp, Callback cb){

    }

    @ReactMethod
    public void getDailySleep(){

    }

    @ReactMethod
    public void saveDailySleepData( String date, String data){

    }

    @ReactMethod
    public void getDailySleepData(Callback cb){

    }

    @ReactMethod
    public void getAlertDateData(String childID, Callback cb){

    }

    @ReactMethod
    public void getAlertDate(String childID){

    }

    @ReactMethod
    public void saveAlertData(String childIDFromRN, String alertID, String alertDate, String alertType, String endTS){

    }

    @ReactMethod
    public void closeDB(){

    }

    @ReactMethod
    public void deleteAllData(){

    }

    @ReactMethod
    public void deleteCachedData( int limit){

    }

    @ReactMethod
    public void fetchCachedData(Callback cb){

    }

    @ReactMethod
    public void postCachedData(Callback cb){

    }

    @ReactMethod
    public void deleteHealthDataForChild(String childID){

    }

    @ReactMethod
    public void checkSQLiteDataTS(String daysBackMs, String minutesBeforeMs, String childID){

    }

    /**
     * The boxed Boolean lets JavaScript pass null as well as true or false.
     */
    @ReactMethod
    public void useDemoData(Boolean bool){

    }

}
