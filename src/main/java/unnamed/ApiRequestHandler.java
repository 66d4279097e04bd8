/*
 * Serves a password-gated HTTP API: handle accepts a posted key at /validate, and it answers every
 * other URI with the login page until the session is marked logged in. Login, logout and the
 * filter choice all read and write one SessionState. getState creates it on first use, and this
 * handler instance keeps it for every request it serves. Once the session is logged in, requests
 * that are neither logout nor filter go to handleOther, which subclasses override. Responses are
 * the small text bodies "true" or "false", except the login page, which is streamed from the asset
 * www/login.html.
 */
package unnamed;

import android.util.Log;

import com.jalletor.timelockphotos.TimeLockApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Request Handler for API requests
 * 
 */
public class ApiRequestHandler implements HttpRequestHandler {
	/** Session state, created lazily */
	private SessionState state;

	/** The timelock activity */
	protected final WifiServerActivity context;

	/**
	 * Public Constructor
	 * 
	 * @param context
	 *            timelock activity
	 */
	public ApiRequestHandler(final AutoLockActivity context) {
		// The activity passed in must be a WifiServerActivity, or this cast throws
		// ClassCastException; the field keeps it for passcode checks and asset reading.
		this.context = (WifiServerActivity) context;
	}

	/**
	 * Get session state
	 * 
	 * @return SessionState
	 */
	protected SessionState getState() {
		if (state == null) {
			state = new SessionState();
			state.loggedIn = false;
		}
		return state;
	}

	@Override
	public void handle(final HttpRequest request, final HttpResponse response,
			final HttpContext context) throws IOException {
		final RequestLine requestLine = request.getRequestLine();
		final String uri = requestLine.getUri();

		// /validate is tested before the login check so that a client who is not logged in can
		// still log in, while any other URI gets the login page; the logout test comes before the
		// filter test, so a URI containing both words only logs out.
		if ("/validate".equals(uri)) {
			validatePassword(request, response);
		} else if (!getState().loggedIn) {
			sendLoginPage(response);
		} else if (uri.contains("logout")) {
			logout();
		} else if (uri.contains("filter")) {
			setFilterMode(uri, response);
		} else {
			handleOther(request, response, context);
		}
	}

	/**
	 * Handle other request
	 */
	public void handleOther(final HttpRequest request,
			final HttpResponse response, final HttpContext context) throws IOException {
	}

	/**
	 * Send the login page
	 */
	private void sendLoginPage(final HttpResponse response) {
		final EntityTemplate entity = new EntityTemplate(new LoginPageProducer());
		entity.setContentType("text/html");
		response.setEntity(entity);
	}

	/**
	 * Log out
	 */
	private void logout() {
		getState().loggedIn = false;
	}

	/**
	 * Validate the password
	 */
	private void validatePassword(final HttpRequest request,
			final HttpResponse response) throws IOException {
		boolean result = false;
		// A request without a body, such as a GET to /validate, skips this block and ends in the
		// false branch below.
		if (request instanceof HttpEntityEnclosingRequest) {
			final HttpEntity entity = ((HttpEntityEnclosingRequest) request)
					.getEntity();
			final String data = NetworkUtils
					.convertStreamToString(entity.getContent());
			Log.d("tlserver", "/validate   post");
			boolean valid = false;
			// The posted body has the form "<int>:<int>"
			final String[] datas = data.split(":");
			// split drops trailing empty parts, so "12:345" gives two parts and passes, while
			// "12:" gives one part and "1:2:3" gives three, and both are rejected.
			if (datas.length == 2) {
				try {
					// A non-numeric part throws NumberFormatException, which the catch turns into
					// an invalid key; the key is valid only when computeTimeKey's result equals
					// the activity's passcode.
					valid = TimeLockApplication.computeTimeKey(
							Integer.parseInt(datas[0]),
							Integer.parseInt(datas[1])).equals(
							context.getPasscode()) ? true : false;
				} catch (final Exception e) {
				}
			}
			if (valid) {
				getState().loggedIn = true;
				result = true;
				response.setEntity(new StringEntity("true"));
			}
		}
		// Any failure, including a missing body, clears the login flag, so a wrong key also ends
		// an existing session.
		if (!result) {
			getState().loggedIn = false;
			response.setEntity(new StringEntity("false"));
		}
	}

	/**
	 * Set filter mode
	 * 
	 * @param uri
	 * @param response
	 *            HttpResponse
	 */
	private void setFilterMode(final String uri, final HttpResponse response)
			throws IOException {
		// The substring tests run in this order: "/filterAll" gives 0, "/filterImages" gives 1,
		// and any other filter URI, e.g. "/filterVideos", gives 2.
		if (uri.contains("All")) {
			getState().filterMode = 0;
		} else if (uri.contains("Images")) {
			getState().filterMode = 1;
		} else {
			getState().filterMode = 2;
		}
		response.setEntity(new StringEntity("true"));
	}

	/**
	 * A login page producer to produce content
	 * 
	 */
	class LoginPageProducer implements ContentProducer {
		public void writeTo(final OutputStream out) throws IOException {
			final OutputStreamWriter osw = new OutputStreamWriter(out,
					"UTF-8");
			// readAsset returns an empty string when the asset cannot be opened, so the page is
			// then sent empty rather than failing.
			osw.write(NetworkUtils.readAsset(context, "www/login.html"));
			osw.flush();
		}
	}
}
