package com.dranotia.kiddo_single.service;

import android.app.Activity;

import com.dranotia.kiddo_single.NotificationActivity;
import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * DFU service bound to this app's notification activity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Activity opened when the DFU notification is touched
        return NotificationActivity.class;
    }
}
