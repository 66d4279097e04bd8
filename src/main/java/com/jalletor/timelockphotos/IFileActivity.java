/*
 * Takes all its behavior from WifiServerActivity and adds nothing of its own.
 */
package com.jalletor.timelockphotos;

import unnamed.WifiServerActivity;

public class IFileActivity extends WifiServerActivity {

}
