/*
 * Plays the file at the given path in the platform VideoView, with a MediaController anchored to
 * it for playback controls, and closes at once when no path is given.
 */
package com.calculator.vault;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jalletor.timelockphotos.R;

/**
 * Plays a video of the calculator vault, named by the extra "videoPath".
 */
public class VideoViewNEWActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calc_view_video);
		String path = getIntent().getStringExtra("videoPath");
		if (path == null) {
			finish();
			return;
		}
		VideoView video = (VideoView) findViewById(R.id.calc_video);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(video);
		video.setMediaController(controller);
		video.setVideoPath(path);
		// start may come before the video is prepared; VideoView begins playback once it is.
		video.start();
	}
}
