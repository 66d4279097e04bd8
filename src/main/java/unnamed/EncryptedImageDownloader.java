package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.jalletor.timelockphotos.TimeLockApplication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedImageDownloader extends CustomConfig {
    public EncryptedImageDownloader(Context c) {
        super(c);
    }

    public String getDecryptKey() {
        return TimeLockApplication.getTimeKey();
    }

    @Override
    protected InputStream getStreamFromOtherResource(String imageUri, Object extra) throws IOException {
        InputStream imageStream;
        // Only URIs with this prefix are read from disk and decrypted with the time key; null and
        // all other schemes go to the parent.
        if (imageUri == null || !imageUri.startsWith("localaeh256://")) {
            imageStream = super.getStreamFromOtherResource(imageUri, extra);
        } else {
            // The scheme becomes file and the file prefix is then stripped, leaving a plain path
            // for FileInputStream.
            imageStream = new FileInputStream(ImageSource.UriScheme.FILE.stripPrefix(Uri.parse(imageUri).buildUpon().scheme("file").build().toString()));
            try {
                // If decryption throws, the error is logged and the undecrypted file stream is
                // returned.
                imageStream = CryptoUtils.decryptStream(imageStream, getDecryptKey());
            } catch (Exception e) {
                Log.e("apperror", "TimeLockImageDownloader.getStreamFromOtherResource " + e.getMessage());
            }
        }
        return imageStream;
    }
}
