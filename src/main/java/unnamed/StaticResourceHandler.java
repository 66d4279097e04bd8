/*
 * Serves files under www in the app assets for URIs starting with /styles/, /scripts/ or /images/,
 * mapping "/styles/main.css" to "www/styles/main.css". These prefixes are checked before
 * ApiRequestHandler.handle runs, so they are answered whether or not the session is logged in.
 * Every other URI goes through the parent's login and API routing. Styles and scripts are read
 * only when the response entity is written out, while images are opened at once.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;

/**
 * Handler for static resource
 * 
 */
public class StaticResourceHandler extends ApiRequestHandler {
	/**
	 * Public Constructor
	 * 
	 * @param context
	 */
	public StaticResourceHandler(final AutoLockActivity context) {
		super(context);
	}

	@Override
	public void handle(final HttpRequest request, final HttpResponse response,
			final HttpContext context) throws IOException {
		final RequestLine requestLine = request.getRequestLine();
		final String uri = requestLine.getUri();
		if (uri.startsWith("/styles/")) {
			response.setEntity(loadStyle(uri));
		} else if (uri.startsWith("/scripts/")) {
			response.setEntity(loadScript(uri));
		} else if (uri.startsWith("/images/")) {
			response.setEntity(loadImage(uri));
		} else {
			super.handle(request, response, context);
		}
	}

	/**
	 * Load a style file
	 * 
	 * @param path
	 * @return HttpEntity
	 */
	private HttpEntity loadStyle(final String path) {
		// Inside the producer, context is the activity field, not handle's HttpContext parameter,
		// so readAsset gets an Android context.
		final EntityTemplate entity = new EntityTemplate(new ContentProducer() {
			public void writeTo(final OutputStream out) throws IOException {
				final OutputStreamWriter osw = new OutputStreamWriter(out,
						"UTF-8");
				// A missing asset becomes an empty text/css body, since readAsset returns an empty
				// string on failure.
				osw.write(NetworkUtils.readAsset(context, "www" + path));
				osw.flush();
			}
		});
		entity.setContentType("text/css");
		return entity;
	}

	/**
	 * Load a javascript file
	 * 
	 * @param path
	 * @return HttpEntity
	 */
	private HttpEntity loadScript(final String path) {
		final EntityTemplate entity = new EntityTemplate(new ContentProducer() {
			public void writeTo(final OutputStream out) throws IOException {
				final OutputStreamWriter osw = new OutputStreamWriter(out,
						"UTF-8");
				osw.write(NetworkUtils.readAsset(context, "www" + path));
				osw.flush();
			}
		});
		entity.setContentType("application/javascript");
		return entity;
	}

	/**
	 * Load a image
	 * 
	 * @param path
	 * @return HttpEntity, or null when the asset cannot be opened
	 */
	private HttpEntity loadImage(final String path) {
		HttpEntity res = null;
		try {
			final InputStream is = context.getAssets().open("www" + path);
			// available() is used as the content length, and the content type is set to image/png
			// for every image path.
			res = new InputStreamEntity(is, is.available());
			((InputStreamEntity) res).setContentType("image/png");
		} catch (final Exception e) {
		}
		// This is null when the asset cannot be opened, and the response is then left without an
		// entity.
		return res;
	}
}
