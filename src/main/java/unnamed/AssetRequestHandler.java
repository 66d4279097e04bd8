/*
 * Lets Picasso load images packaged as app assets: canHandleRequest claims file URIs whose first
 * path segment is android_asset, and load opens the rest of the path through the AssetManager and
 * hands the stream to Picasso as a disk load.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

class AssetRequestHandler extends RequestHandler {
	private static final int assetPrefixLength = "file:///android_asset/"
			.length();

	private final AssetManager assets;

	public AssetRequestHandler(final Context context) {
		assets = context.getAssets();
	}

	@Override
	public boolean canHandleRequest(final Request data) {
		final Uri uri = data.uri;
		// Checking isEmpty first keeps get(0) from throwing on a file URI with no path.
		return ("file".equals(uri.getScheme()) && !uri.getPathSegments()
				.isEmpty()) && ("android_asset".equals(uri.getPathSegments().get(0)));
	}

	@Override
	public RequestHandler.Result load(final Request data, final int networkPolicy)
			throws IOException {
		final InputStream is = assets.open(getAssetPath(data));
		return new RequestHandler.Result(is, Picasso.LoadedFrom.DISK);
	}

	static String getAssetPath(final Request data) {
		return data.uri.toString().substring(assetPrefixLength);
	}
}
