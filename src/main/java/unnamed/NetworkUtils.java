package unnamed;

import android.content.Context;
import android.util.Log;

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
	 * Always throws UnsupportedOperationException.
	 * 
	 * @param is
	 * @return String
	 */
	public static String convertStreamToString(final InputStream is) {
		throw new UnsupportedOperationException("Method not decompiled: com.renneza.timelockphotos.pro.android.ifile.Utility.convertStreamToString(java.io.InputStream):java.lang.String");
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
			Log.e("tlserver", "Asset not found! " + assetPath);
			e.printStackTrace();
		}
		return content;
	}
}
