package com.jalletor.timelockphotos;

import unnamed.VoiceDeleteActivity;

/**
 * The voices folder: adds no members; all behaviour comes from VoiceDeleteActivity.
 */
public class VoicesActivity extends VoiceDeleteActivity {

}
