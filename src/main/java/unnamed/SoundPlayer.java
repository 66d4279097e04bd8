/*
 * Process-wide singleton that loads the application's sound resources into a SoundPool and plays
 * them by number. loadSounds builds the pool, with the legacy constructor before Lollipop and a
 * builder with notification attributes from Lollipop on, loads each resource from getSoundResIds
 * and maps position i to key i+1. playSound looks the key up and plays at the notification
 * stream's current level, and does nothing before loadSounds has run.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

public final class SoundPlayer
{
    private static SoundPlayer instance;

    SoundPool soundPool;
    SparseIntArray soundIds;
    private boolean loaded = false;

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        if(instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    private SoundPool createLegacyPool() {
        // At most four sounds play at once on the music stream.
        return new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SoundPool createModernPool() {
        AudioAttributes attrs = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).build();
        return new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build();
    }

    private SoundPool createPool() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                createLegacyPool() : createModernPool();
    }

    void loadSounds(final LanguageApplication app) {
        soundPool = createPool();
        soundIds = new SparseIntArray();

        int[] resIds = app.getSoundResIds();
        if(resIds != null) {
            for(int i = 0; i < resIds.length; ++i) {
                // SoundPool loads asynchronously, so a sound played right after this call may not
                // be ready yet.
                int soundId = soundPool.load(app, resIds[i], 1);
                // Keys start at 1, e.g. the array {a, b} gives ids 1 and 2; an unknown id makes
                // get return 0, and play then returns 0 without sound.
                soundIds.put(i + 1, soundId);
            }
        }
        loaded = true;
    }

    public void playSound(LanguageApplication app, int id) {
        if(loaded) {
            AudioManager mgr = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // SoundPool takes a volume of 0..1: the notification stream's level, as the pool plays on it.
            float volume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            // Example: level 5 of a maximum 7 gives a volume of about 0.71 on both channels, at
            // normal rate without looping.
            soundPool.play(soundIds.get(id), volume, volume, 1, 0, 1f);
        }
    }
}
