/*
 * Takes all its behavior from BaseCodeActivity and adds nothing.
 */
package com.jalletor.timelockphotos;

import unnamed.BaseCodeActivity;

public class CodeActivity extends BaseCodeActivity {

}
