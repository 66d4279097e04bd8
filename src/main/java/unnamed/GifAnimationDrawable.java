/*
 * Turns a GIF file into an AnimationDrawable that holds every frame in memory. The constructor
 * decodes the whole file through GifDecoder up front, wraps each bitmap in a BitmapDrawable and
 * adds it with that frame's delay. Playback is then driven only through setVisible, which callers
 * use to restart the animation.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * An AnimationDrawable holding every frame of a GIF file, each shown for its own delay.
 */
public class GifAnimationDrawable extends AnimationDrawable {

	public GifAnimationDrawable(File file, Context context) throws IOException {
		GifDecoder decoder = new GifDecoder();
		// read() decodes the header and the first frame; close() decodes the remaining frames.
		int status = decoder.read(new BufferedInputStream(new FileInputStream(file)));
		decoder.close();
		// Any non-zero status or an empty frame list throws, so a constructed drawable always has
		// a frame 0 to take its size from in the last step.
		if (status != 0 || decoder.getFrameCount() <= 0) {
			throw new IOException("Not a readable GIF: " + file);
		}
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			Bitmap frame = decoder.getFrame(i);
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), frame);
			drawable.setBounds(0, 0, frame.getWidth(), frame.getHeight());
			addFrame(drawable, decoder.getDelay(i));
		}
		// The drawable's own bounds follow the first frame, so a GIF whose frames differ in size
		// is laid out by frame 0.
		setBounds(0, 0, getFrame(0).getIntrinsicWidth(), getFrame(0).getIntrinsicHeight());
	}

	/**
	 * The viewer (re)starts a GIF with setVisible(true, true). Since API 22 that alone only rewinds
	 * an AnimationDrawable, so the animation is started here as well.
	 */
	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		boolean changed = super.setVisible(visible, restart);
		if (visible && restart) {
			start();
		}
		return changed;
	}
}
