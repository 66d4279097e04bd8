/*
 * Static helpers for the embedded server that find the device's IPv4 address and read streams and
 * assets into UTF-8 strings.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Helper class to fetch static resources
 * 
 */
public class NetworkUtils {

	/**
	 * Get local ip address
	 * 
	 * @return String
	 */
	public static String getLocalIpAddress() {
		try {
			for (final Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				final NetworkInterface intf = en.nextElement();
				for (final Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					final InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress.getHostAddress().contains(".")) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (final SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Read a stream fully as UTF-8 text and close it
	 * 
	 * @param is
	 * @return String
	 */
	public static String convertStreamToString(final InputStream is) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[8192];
			int len;
			// Bytes are collected first and decoded once at the end, so a multi-byte UTF-8
			// character split across two 8192-byte reads still decodes correctly.
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			// The stream is closed even when reading throws, so callers need not close it
			// themselves.
			is.close();
		}
	}

	/**
	 * Read a asset to string
	 * 
	 * @param context
	 * @param assetPath
	 * @return String
	 */
	public static String readAsset(final Context context,
			final String assetPath) {
		String content = "";
		try {
			final InputStream is = context.getAssets().open(assetPath);
			content = NetworkUtils.convertStreamToString(is);
		} catch (final Exception e) {
			// Any failure is logged and yields the empty string, so callers get empty content
			// instead of an exception.
			Log.e("tlserver", "Asset not found! " + assetPath);
			e.printStackTrace();
		}
		return content;
	}
}
