package com.jalletor.timelockphotos;

import unnamed.VoiceRecordBase;

public class ActivityVoiceRecord extends VoiceRecordBase {

	@Override
	public int initApp() {
		// The theme value from VoiceRecordBase is passed on unchanged.
		int theme = super.initApp();
		return theme;
	}

}
