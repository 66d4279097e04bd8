/*
 * Embedded HTTP server on port 1234 built on Apache HttpCore. The constructor wires response
 * interceptors into an HttpService, and registerHandlers installs the URI patterns it dispatches
 * to. The ServerThreadBase hooks open the socket, serve one connection per acceptConnection call
 * and close it again. registerHandlers should run before connections are accepted, or requests
 * have no handler to reach. One HttpContext is shared by every connection.
 */
package unnamed;

import android.util.Log;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * Web Server
 * 
 */
public class WebServer extends ServerThreadBase {
	/** Hold a workable HttpContext */
	private final HttpContext httpContext = new BasicHttpContext();
	/** Hold a processor for http server */
	private final BasicHttpProcessor processor = new BasicHttpProcessor();
	/** Hold a http service */
	private final HttpService httpService;
	/** The server socket */
	private ServerSocket serverSocket = null;

	/**
	 * Public Constructor
	 */
	public WebServer() {
		super();

		// Set up the HTTP protocol processor
		processor.addInterceptor(new ResponseDate());
		processor.addInterceptor(new ResponseServer());
		processor.addInterceptor(new ResponseContent());
		// Together with ResponseDate, these interceptors add the Date, Server and Connection
		// headers and derive Content-Length or Transfer-Encoding from the entity, so handlers only
		// need to set an entity.
		processor.addInterceptor(new ResponseConnControl());

		// Create http service
		httpService = new HttpService(processor,
				new DefaultConnectionReuseStrategy(),
				new DefaultHttpResponseFactory());
	}

	/**
	 * Register handlers
	 * 
	 * @param patterns
	 * @param handlers
	 */
	public void registerHandlers(final String[] patterns,
			final HttpRequestHandler[] handlers) {
		// Set up request handlers
		final HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
		// patterns and handlers are parallel arrays in which handlers[i] serves patterns[i], so
		// handlers must be at least as long as patterns; each call builds a new registry that
		// replaces the previous one.
		for (int i = 0; i < patterns.length; i++) {
			registry.register(patterns[i], handlers[i]);
		}
		// Set the request handler registry of the protocol service
		httpService.setHandlerResolver(registry);
	}

	@Override
	protected void openServerSocket() {
		super.openServerSocket();
		serverSocket = null;
		try {
			// On failure serverSocket stays null, which isServerOpen reports as false.
			serverSocket = new ServerSocket(1234);
		} catch (final Exception e) {
			Log.e("tlserver", "Server Socket open problem!");
			e.printStackTrace();
		}
	}

	@Override
	protected boolean isServerOpen() {
		return serverSocket != null;
	}

	@Override
	protected void acceptConnection() {
		Socket clientSocket = null;
		DefaultHttpServerConnection httpServerConnection = null;
		try {
			// Blocks until a client connects; handleRequest then reads and answers a single
			// request on that connection.
			clientSocket = serverSocket.accept();
			httpServerConnection = new DefaultHttpServerConnection();
			httpServerConnection.bind(clientSocket, new BasicHttpParams());
			httpService.handleRequest(httpServerConnection, httpContext);
		} catch (final Exception e) {
			Log.e("tlserver", "Client Socket process problem!");
			e.printStackTrace();
		} catch (final Throwable t) {
			t.printStackTrace();
		} finally {
			// Shutting down the bound connection also closes its socket, so the socket is closed
			// directly only when binding never happened.
			if (httpServerConnection != null) {
				try {
					httpServerConnection.shutdown();
				} catch (final Exception e) {
				} catch (final Throwable t) {
				}
			} else if (clientSocket != null) {
				try {
					clientSocket.close();
				} catch (final Exception e) {
				} catch (final Throwable t) {
				}
			}
		}
	}

	@Override
	protected void closeServer() {
		super.closeServer();
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (final Exception e) {
			}
			// Cleared so that isServerOpen reports false after closing, whereas releaseServer
			// closes the socket but leaves the reference set.
			serverSocket = null;
		}
	}

	@Override
	protected void releaseServer() {
		super.releaseServer();
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (final Exception e) {
			}
		}
	}
}
