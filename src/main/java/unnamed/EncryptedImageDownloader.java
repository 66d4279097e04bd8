package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.jalletor.timelockphotos.TimeLockApplication;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedImageDownloader extends BaseImageDownloader {
    public EncryptedImageDownloader(Context c) {
        super(c);
    }

    public String getDecryptKey() {
        return TimeLockApplication.getTimeKey();
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        InputStream imageStream;
        if (imageUri == null || !imageUri.startsWith("localaeh256://")) {
            imageStream = super.getStreamFromOtherSource(imageUri, extra);
        } else {
            imageStream = new FileInputStream(ImageDownloader.Scheme.FILE.crop(Uri.parse(imageUri).buildUpon().scheme("file").build().toString()));
            try {
                // If decryption cannot start, the error is logged and the load fails, rather than
                // handing on the still-encrypted bytes.
                imageStream = CryptoUtils.decryptStream(imageStream, getDecryptKey());
            } catch (Exception e) {
                Log.e("apperror", "TimeLockImageDownloader.getStreamFromOtherSource " + e.getMessage());
                // The assignment above did not happen, so this closes the raw file stream opened
                // for the URI.
                imageStream.close();
                throw new IOException(e);
            }
        }
        return imageStream;
    }
}
