package com.dranotia.kiddo_single;

import android.app.Activity;

/**
 * The app's launcher activity; React Native's own activity hosts the JS app. Notifications open it.
 */
public class MainActivity extends Activity {
}
