/*
 * Holds one integer heart-rate value for a child at an int timestamp, together with a separate
 * quality number, mapped to the JSON keys child_id, value, ts and hr_quality. The quality field
 * travels with the value but, like value, is left out of equals and hashCode. Items are identified
 * only by child and timestamp.
 */
package com.dranotia.kiddo_single.Modal;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class HeartrateItem {

    @SerializedName("child_id")
    private String childId;

    @SerializedName("value")
    private int value;

    @SerializedName("ts")
    private int ts;

    /**
     * Stored and serialized, but changing it never affects equality or hashing.
     */
    @SerializedName("hr_quality")
    private int hrQuality;

    /**
     * Arguments are ts, value, hr_quality, childId; the quality comes third, between value and the
     * child id.
     */
    public HeartrateItem(int ts, int value, int hr_quality, String childId){
        this.ts = ts;
        this.value = value;
        this.hrQuality = hr_quality;
        this.childId = childId;
    }


    public void setChildId(String child_id){
        this.childId = child_id;
    }
    public String getChildId(){
        return childId;
    }
    public void setHrQuality(int hrQuality){
        this.hrQuality = hrQuality;
    }
    public int getHrQuality(){
        return hrQuality;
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
    /**
     * Exact class match plus equal ts and childId; quality and value are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if(obj == null || obj.getClass()!=getClass()){
            return result;
        }
        else {
            HeartrateItem item = (HeartrateItem) obj;
            if((this.ts == item.getTs()) && (this.childId.equals(item.getChildId()))){
                result = true;
            }
            return result;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(childId, ts);
    }

    @Override
    public String toString() {
        return "HeartrateItem{" +
                "child_id = '" + childId + '\'' +
                ",hr_quality = '" + hrQuality + '\'' +
                ",value = '" + value + '\'' +
                ",ts = '" + ts + '\'' +
                "}";
    }
}
