/*
 * Gson-mapped record of one temperature reading, holding a Unix-seconds timestamp, a float value
 * and a child id. It follows the same equality rule as StepsItem.
 */
package com.dranotia.kiddo_single.Modal;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class TemperatureItem{

	@SerializedName("ts")
	private int ts;

	@SerializedName("value")
	private float value;

	@SerializedName("child_id")
	private String childId;

	public TemperatureItem(int ts, float value, String childId) {
		this.ts = ts;
		this.value = value;
		this.childId = childId;
	}

	public void setChildId(String childId){
		this.childId = childId;
	}

	public String getChildId(){
		return childId;
	}

	public void setValue(float value){
		this.value = value;
	}

	public float getValue(){
		return value;
	}

	public void setTs(int ts){
		this.ts = ts;
	}

	public int getTs(){
		return ts;
	}


	@Override
	public boolean equals(Object obj) {
		boolean same = false;
		// Uses an exact class match rather than instanceof, so a subclass instance is never equal
		// to a TemperatureItem.
		if (obj != null && obj.getClass() == this.getClass()) {
			TemperatureItem otherObj = (TemperatureItem) obj;
			// Only ts and childId decide equality, so a second reading for the same child and
			// second is a duplicate whatever its temperature. childId must be non-null on the
			// receiver.
			same = (this.ts == otherObj.getTs() && this.childId.equals(otherObj.getChildId()));
		}
		return same;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, which keeps hash-based collections
		// consistent with equals.
		return Objects.hash(this.childId, this.ts);
	}

	@Override
 	public String toString(){
		return 
			"TemperatureItem{" + 
			"child_id = '" + childId + '\'' + 
			",value = '" + value + '\'' + 
			",ts = '" + ts + '\'' + 
			"}";
		}
}
