package com.dranotia.kiddo_single;

import android.app.Activity;

/**
 * Opened from the DFU service's notification.
 */
public class NotificationActivity extends Activity {
}
