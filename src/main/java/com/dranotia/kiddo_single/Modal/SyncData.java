/*
 * Gson-mapped batch of readings to be synced, with one list per JSON key. Each list starts empty,
 * so an object built with the implicit no-arg constructor serializes every key as an empty array.
 * A key that is missing from parsed JSON also leaves its list empty rather than null. The class
 * holds no logic beyond getters, setters and a debug string, and callers fill or replace the lists
 * directly.
 */
package com.dranotia.kiddo_single.Modal;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SyncData{

	/**
	 * Every serialized key matches its field name except adjustedGsrData, which is read and
	 * written as "adjustedGSR". Renaming a field therefore changes the JSON only where no
	 * annotation pins the key.
	 */
	@SerializedName("actionType")
	private List<ActionTypeItem> actionType = new ArrayList<ActionTypeItem>();

	@SerializedName("cache")
	private List<CacheItem> cache = new ArrayList<CacheItem>();

	@SerializedName("activity")
	private List<ActivityItem> activity = new ArrayList<ActivityItem>();

	@SerializedName("log")
	private List<LogItem> log = new ArrayList<LogItem>();

	@SerializedName("gsrData")
	private List<GsrDataItem> gsrData = new ArrayList<GsrDataItem>();

	/**
	 * This key differs from the field name. Code that builds or reads the JSON by hand must use
	 * "adjustedGSR" and not "adjustedGsrData".
	 */
	@SerializedName("adjustedGSR")
	private List<AdjustedGsrDataItem> adjustedGsrData = new ArrayList<AdjustedGsrDataItem>();

	@SerializedName("heartrate")
	private List<HeartrateItem> heartrate = new ArrayList<HeartrateItem>();

	@SerializedName("hrCount")
	private List<HrCountItem> hrCount = new ArrayList<HrCountItem>();

	@SerializedName("temperature")
	private List<TemperatureItem> temperature = new ArrayList<TemperatureItem>();

	@SerializedName("spo2")
	private List<Spo2Item> spo2 = new ArrayList<Spo2Item>();

	@SerializedName("battery")
	private List<BatteryItem> battery = new ArrayList<BatteryItem>();

	@SerializedName("steps")
	private List<StepsItem> steps = new ArrayList<StepsItem>();

	/**
	 * Getters return the stored list itself, so adding to the returned list changes this object.
	 * Setters keep the caller's list without copying it, and passing null replaces the empty
	 * default with null.
	 */
	public List<Spo2Item> getSpo2() {
		return spo2;
	}

	public void setSpo2(List<Spo2Item> spo2) {
		this.spo2 = spo2;
	}

	public void setActionType(List<ActionTypeItem> actionType){
		this.actionType = actionType;
	}

	public List<ActionTypeItem> getActionType(){
		return actionType;
	}

	public void setCache(List<CacheItem> cache){
		this.cache = cache;
	}

	public List<CacheItem> getCache(){
		return cache;
	}

	public void setActivity(List<ActivityItem> activity){
		this.activity = activity;
	}

	public List<ActivityItem> getActivity(){
		return activity;
	}

	public void setLog(List<LogItem> log){
		this.log = log;
	}

	public List<LogItem> getLog(){
		return log;
	}

	public void setGsrData(List<GsrDataItem> gsrData){
		this.gsrData = gsrData;
	}

	public List<GsrDataItem> getGsrData(){
		return gsrData;
	}

	public void setAdjustedGsrData(List<AdjustedGsrDataItem> adjustedGsrData){
		this.adjustedGsrData = adjustedGsrData;
	}

	public List<AdjustedGsrDataItem> getAdjustedGsrData(){
		return adjustedGsrData;
	}

	public void setHeartrate(List<HeartrateItem> heartrate){
		this.heartrate = heartrate;
	}

	public List<HeartrateItem> getHeartrate(){
		return heartrate;
	}

	public void setHrCount(List<HrCountItem> hrCount){
		this.hrCount = hrCount;
	}

	public List<HrCountItem> getHrCount(){
		return hrCount;
	}

	public void setTemperature(List<TemperatureItem> temperature){
		this.temperature = temperature;
	}

	public List<TemperatureItem> getTemperature(){
		return temperature;
	}

	public void setBattery(List<BatteryItem> battery){
		this.battery = battery;
	}

	public List<BatteryItem> getBattery(){
		return battery;
	}

	public void setSteps(List<StepsItem> steps){
		this.steps = steps;
	}

	public List<StepsItem> getSteps(){
		return steps;
	}

	/**
	 * Prints spo2 and steps last, which is not the field order. Each list is printed through its
	 * elements' toString, so a StepsItem shows as child_id, value and ts.
	 */
	@Override
 	public String toString(){
		return 
			"SyncData{" + 
			"actionType = '" + actionType + '\'' + 
			",cache = '" + cache + '\'' + 
			",activity = '" + activity + '\'' + 
			",log = '" + log + '\'' + 
			",gsrData = '" + gsrData + '\'' + 
			",adjustedGsrData = '" + adjustedGsrData + '\'' + 
			",heartrate = '" + heartrate + '\'' + 
			",hrCount = '" + hrCount + '\'' + 
			",temperature = '" + temperature + '\'' +
			",battery = '" + battery + '\'' +
			",spo2 = '" + spo2 + '\'' +
			",steps = '" + steps + '\'' +
			"}";
		}
}
