/*
 * Gson-mapped record of one step-count reading, holding a Unix-seconds timestamp, an integer count
 * and the child it belongs to.
 */
package com.dranotia.kiddo_single.Modal;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class StepsItem{

	@SerializedName("ts")
	private int ts;

	@SerializedName("value")
	private int value;

	@SerializedName("child_id")
	private String childId;

	public StepsItem(int ts, int value, String childId) {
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

	public void setValue(int value){
		this.value = value;
	}

	public int getValue(){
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
		// Equality checks only ts and childId and ignores value, so two readings for one child at
		// the same second count as duplicates even if their step counts differ. childId must be
		// non-null on the receiver, or equals throws.
		if (obj != null && obj.getClass() == this.getClass()) {
			StepsItem otherObj = (StepsItem) obj;
			same = (this.ts == otherObj.getTs() && this.childId.equals(otherObj.getChildId()));
		}
		return same;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal items fall in the same HashSet
		// or HashMap bucket.
		return Objects.hash(this.childId, this.ts);
	}

	@Override
 	public String toString(){
		return 
			"StepsItem{" + 
			"child_id = '" + childId + '\'' + 
			",value = '" + value + '\'' + 
			",ts = '" + ts + '\'' + 
			"}";
		}
}
