/*
 * Holds one text value for a child at an int timestamp, and maps to JSON keys child_id, value and
 * ts. value is a String here, unlike the int readings in the sibling item classes. Equality and
 * hashing look only at childId and ts, so entries that differ only in their text count as the same
 * item in sets and maps.
 */
package com.dranotia.kiddo_single.Modal;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class CacheItem {

    @SerializedName("child_id")
    private String childId;

    @SerializedName("value")
    private String value;

    @SerializedName("ts")
    private int ts;

    /**
     * The parameter order ts, value, childId reverses the field order.
     */
    public CacheItem(int ts,String value,String childId){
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
    public void setValue(String value){
        this.value = value;
    }
    public String getValue(){
        return value;
    }
    public void setTs(int ts){
        this.ts = ts;
    }
    public int getTs(){
        return ts;
    }
    /**
     * Compares runtime classes exactly, so no subclass instance can be equal to one of these.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if(obj == null || obj.getClass()!=getClass()){
            return result;
        }
        else {
            CacheItem item = (CacheItem) obj;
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
        return "CacheItem{" +
                "child_id = '" + childId + '\'' +
                ",value = '" + value + '\'' +
                ",ts = '" + ts + '\'' +
                "}";
    }
}
