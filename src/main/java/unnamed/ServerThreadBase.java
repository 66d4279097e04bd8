/*
 * Base for a server that runs on its own thread. start() launches AcceptLoop, which calls the
 * overridable hooks in order: openServerSocket, then acceptConnection while both running and
 * isServerOpen hold, and finally releaseServer. The hooks here do nothing and isServerOpen returns
 * false, so a subclass must override them for the loop to serve at all. The running flag is shared
 * between the calling thread and the worker, and start and stop are synchronized with each other.
 */
package unnamed;

import android.util.Log;

/**
 * Runs a server's accept loop on a worker thread. start() opens the server and serves until
 * stop() stops it; the same object can be started again after a stop.
 */
public class ServerThreadBase {
	/** How long a stop waits for the worker to finish the request it is serving */
	private static final long STOP_WAIT_MILLIS = 5000;

	/**
	 * Volatile because the worker reads it in its loop while start and stop write it from another
	 * thread.
	 */
	private volatile boolean running = false;
	private Thread worker = null;

	/**
	 * Start serving on a new worker thread. Does nothing while already running.
	 */
	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		worker = new Thread(new AcceptLoop(), "tlserver");
		worker.start();
	}

	/**
	 * Stop serving: closes the server, which ends a waiting accept, and waits for the worker.
	 */
	public synchronized void stop() {
		running = false;
		closeServer();
		// Skipped when stop() runs on the worker itself, for example from a hook, because a thread
		// joining itself would only sit out the whole timeout.
		if (worker != null && worker != Thread.currentThread()) {
			try {
				// Bounded so a request that never returns cannot hang the caller; after the
				// timeout the worker may still be running when worker is cleared.
				worker.join(STOP_WAIT_MILLIS);
			} catch (final InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
		worker = null;
	}

	public boolean isRunning() {
		return running;
	}

	protected void openServerSocket() {
	}

	protected boolean isServerOpen() {
		return false;
	}

	protected void acceptConnection() {
	}

	protected void closeServer() {
	}

	protected void releaseServer() {
	}

	class AcceptLoop implements Runnable {
		@Override
		public void run() {
			try {
				openServerSocket();
				// If the loop ends on its own, because the server closed or a hook threw, running
				// stays true, so start() does nothing until stop() is called.
				while (running && isServerOpen()) {
					acceptConnection();
				}
			} catch (final Throwable t) {
				Log.e("tlserver", "Server loop stopped", t);
			} finally {
				// Runs on every exit, normal or thrown, so the worker always releases the server,
				// even after stop() has already closed it.
				releaseServer();
			}
		}
	}
}
