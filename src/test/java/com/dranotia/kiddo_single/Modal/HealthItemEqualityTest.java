/*
 * Checks that for each of twelve health item types, two items built with the same first argument
 * and child id but a different value in between are equal and collapse to one HashSet entry.
 * equals must ignore those middle values, and hashCode must agree for such pairs, or the set would
 * hold two entries.
 */
package com.dranotia.kiddo_single.Modal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class HealthItemEqualityTest {
    @Test
    public void readingsOfOneChildAtOneTimeAreOneEntryInAHashSet() {
        // Every pair shares 100 and "c1" and differs only in the values between them.
        List<Object[]> pairs = List.of(
                new Object[]{new HeartrateItem(100, 80, 1, "c1"), new HeartrateItem(100, 90, 2, "c1")},
                new Object[]{new HrCountItem(100, 80, 1, "c1"), new HrCountItem(100, 90, 2, "c1")},
                new Object[]{new ActionTypeItem(100, 1, "c1"), new ActionTypeItem(100, 2, "c1")},
                new Object[]{new StepsItem(100, 10, "c1"), new StepsItem(100, 20, "c1")},
                new Object[]{new ActivityItem(100, 1, "c1"), new ActivityItem(100, 2, "c1")},
                new Object[]{new TemperatureItem(100, 36.5f, "c1"), new TemperatureItem(100, 37f, "c1")},
                new Object[]{new AdjustedGsrDataItem(100, 1, "c1"), new AdjustedGsrDataItem(100, 2, "c1")},
                new Object[]{new Spo2Item(100, 97f, "c1"), new Spo2Item(100, 98f, "c1")},
                new Object[]{new BatteryItem(100, 50, "c1"), new BatteryItem(100, 60, "c1")},
                new Object[]{new LogItem(100, "a", "c1"), new LogItem(100, "b", "c1")},
                new Object[]{new CacheItem(100, "a", "c1"), new CacheItem(100, "b", "c1")},
                new Object[]{new GsrDataItem(100, 1, "c1"), new GsrDataItem(100, 2, "c1")});
        for (Object[] pair : pairs) {
            assertEquals(pair[0], pair[1]);
            // The class name labels the failure; a set size of 1 needs equal hash codes as well as
            // equals returning true.
            assertEquals(pair[0].getClass().getSimpleName(), 1, new HashSet<>(Arrays.asList(pair)).size());
        }
    }
}
