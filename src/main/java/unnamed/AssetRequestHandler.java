package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

class AssetRequestHandler extends RequestHandlerBase {
	private static final int assetPrefixLength = "file:///android_asset/"
			.length();

	private final AssetManager assets;

	public AssetRequestHandler(final Context context) {
		assets = context.getAssets();
	}

	@Override
	public boolean canHandle(final ImageRequest data) {
		final Uri uri = data.uri;
		return ("file".equals(uri.getScheme()) && !uri.getPathSegments()
				.isEmpty()) && ("android_asset".equals(uri.getPathSegments().get(0)));
	}

	@Override
	public RequestHandlerBase.LoadResult load(final ImageRequest data, final int networkPolicy)
			throws IOException {
		final InputStream is = assets.open(getAssetPath(data));
		return new RequestHandlerBase.LoadResult(is, Picasso.LoadSource.DISK);
	}

	static String getAssetPath(final ImageRequest data) {
		return data.uri.toString().substring(assetPrefixLength);
	}
}
