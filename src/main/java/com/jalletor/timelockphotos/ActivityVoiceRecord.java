package com.jalletor.timelockphotos;

import unnamed.VoiceRecordBase;

public class ActivityVoiceRecord extends VoiceRecordBase {

	@Override
	public int getLayoutId() {
		// The layout from VoiceRecordBase is used unchanged.
		return super.getLayoutId();
	}

}
