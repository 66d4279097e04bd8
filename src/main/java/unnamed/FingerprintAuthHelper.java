/*
 * Wraps FingerprintManager.authenticate. startAuth begins listening with the CancellationSignal
 * held in the field, and stopListening cancels it. The framework's success and failure callbacks
 * are passed on to the listener.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Listens for a fingerprint through FingerprintManager and reports a match or a miss.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthHelper extends FingerprintManager.AuthenticationCallback {

	public interface AuthListener {
		void onAuthSuccess();

		void onAuthFailure();
	}

	private final Context context;
	private AuthListener listener;
	/** Non-null once listening has started; cancelling it stops the sensor. */
	public CancellationSignal cancellationSignal;

	public FingerprintAuthHelper(Context context) {
		this.context = context;
	}

	public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject,
			AuthListener listener) {
		this.listener = listener;
		// A cancelled signal stays cancelled, so a new one is made before listening again; a live
		// one is reused.
		if (cancellationSignal == null || cancellationSignal.isCanceled())
			cancellationSignal = new CancellationSignal();
		// Flags 0 and a null handler mean callbacks arrive on the main thread's looper.
		manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
	}

	/** Gives a fresh signal after stopListening, so startAuth can listen again. */
	public void resetListening() {
		cancellationSignal = new CancellationSignal();
	}

	public void stopListening() {
		if (cancellationSignal != null && !cancellationSignal.isCanceled())
			cancellationSignal.cancel();
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		if (listener != null)
			listener.onAuthSuccess();
	}

	@Override
	public void onAuthenticationFailed() {
		// Called for a finger that was read but not matched; errors and help messages are not
		// overridden, so the listener never hears of them.
		if (listener != null)
			listener.onAuthFailure();
	}
}
