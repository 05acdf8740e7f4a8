/*
 * Records one integer battery value for a child at an int timestamp, and maps to JSON through the
 * keys child_id, value and ts. Two items are equal, and hash the same, when child and timestamp
 * match, whatever value each holds. Collections built on equals or hashCode therefore keep a
 * single entry for each child and timestamp.
 */
package com.dranotia.kiddo_single.Modal;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class BatteryItem {
    @SerializedName("child_id")
    private String childId;

    @SerializedName("value")
    private int value;

    @SerializedName("ts")
    private int ts;

    /**
     * Parameters are ts, value, childId, the reverse of the field order.
     */
    public BatteryItem(int ts, int value, String childId) {
        this.ts = ts;
        this.value = value;
        this.childId = childId;
    }


    public void setChildId(String child_id) {
        this.childId = child_id;
    }

    public String getChildId() {
        return childId;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setTs(int ts) {
        this.ts = ts;
    }

    public int getTs() {
        return ts;
    }

    /**
     * An object of any other runtime class, including a subclass, is never equal, because the
     * check uses getClass.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj == null || obj.getClass() != getClass()) {
            return result;
        } else {
            BatteryItem item = (BatteryItem) obj;
            if ((this.ts == item.getTs()) && (this.childId.equals(item.getChildId()))) {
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
        return "BatteryItem{" +
                "child_id = '" + childId + '\'' +
                ",value = '" + value + '\'' +
                ",ts = '" + ts + '\'' +
                "}";
    }
}
