/*
 * Holds one heart-rate sample with its quality and timestamp, and serializes it to JSON through
 * Gson. The JSON keys are the field names: timeStamp, heartrate and hr_quality.
 */
package com.dranotia.kiddo_single.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class KiddoAllData {

    public int timeStamp;
    public int heartrate;
    public int hr_quality;
    public KiddoAllData(int heartrate, int hr_quality, int timeStamp) {
        this.heartrate = heartrate;
        this.hr_quality = hr_quality;
        this.timeStamp = timeStamp;
    }

    public String toJsonString(){
        // Builds a new Gson with default settings on every call.
        Gson gson = new GsonBuilder()
                .create();
        return gson.toJson(this);
    }

}
