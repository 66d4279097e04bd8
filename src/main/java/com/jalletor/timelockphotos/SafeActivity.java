/*
 * Declares an activity that adds nothing to AdvertisingActivity's inherited behavior.
 */
package com.jalletor.timelockphotos;

import unnamed.AdvertisingActivity;

public class SafeActivity extends AdvertisingActivity {
}
