/*
 * Holds one action-type entry for a child at an int timestamp. SerializedName maps it to the JSON
 * keys child_id, act_type and ts, so the Java field value is written and read as act_type.
 * Equality and hashing use only childId and ts, so two entries for the same child and timestamp
 * count as duplicates whatever their act_type.
 */
package com.dranotia.kiddo_single.Modal;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class ActionTypeItem {

    @SerializedName("child_id")
    private String childId;

    @SerializedName("act_type")
    private int value;

    @SerializedName("ts")
    private int ts;

    /**
     * Arguments come in the order ts, value, childId, which is the reverse of the field
     * declarations.
     */
    public ActionTypeItem(int ts,int value,String childId){
        this.ts = ts;
        this.value = value;
        this.childId = childId;
    }


    public void setChildId(String child_id){
        this.childId = child_id;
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
    /**
     * Requires exactly the same runtime class, so an instance of a subclass never equals an
     * instance of this class.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if(obj == null || obj.getClass()!=getClass()){
            return result;
        }
        else {
            ActionTypeItem item = (ActionTypeItem) obj;
            if((this.ts == item.getTs()) && (this.childId.equals(item.getChildId()))){
                result = true;
            }
            return result;
        }
    }

    @Override
    public String toString() {
        return "ActionTypeItem{" +
                "child_id = '" + childId + '\'' +
                ",act_type = '" + value + '\'' +
                ",ts = '" + ts + '\'' +
                "}";
    }

    @Override
    public int hashCode() {
        return Objects.hash(childId, ts);
    }
}
