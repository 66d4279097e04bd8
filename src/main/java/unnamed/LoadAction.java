/*
 * Base for one pending Picasso load: it holds the request, target size, error fallback, cache key
 * and tag, and subclasses deliver the outcome through complete or error. The target is held only
 * weakly, so a pending load does not keep it from being garbage collected. Once it is collected,
 * getTarget returns null, as it also does when no target was given. The canceled and loaded flags
 * are plain state for callers to check.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class LoadAction<T> {

	/**
	 * A weak reference that also points back to its action, so code holding only the reference can
	 * find the action it belongs to.
	 */
	static class ActionReference<M> extends WeakReference<M> {
		final LoadAction action;

		public ActionReference(final LoadAction action, final M referent,
				final ReferenceQueue<? super M> q) {
			super(referent, q);
			this.action = action;
		}
	}

	final Picasso picasso;
	final Request request;
	final WeakReference<T> target;
	final boolean skipMemoryCache;
	final int errorResId;
	final Drawable errorDrawable;
	final String key;
	final int width;
	final int height;
	final Object tag;

	boolean loaded;
	boolean canceled;

	LoadAction(final Picasso picasso, final T target,
			final Request request, final int width, final int height,
			final int errorResId, final Drawable errorDrawable, final String key,
			final Object tag, final boolean skipMemoryCache) {
		this.picasso = picasso;
		this.request = request;
		this.target = target == null ? null : new ActionReference<T>(this,
				target, new ReferenceQueue<Object>()); // Picasso's own queue is package-private
		this.width = width;
		this.height = height;
		this.skipMemoryCache = skipMemoryCache;
		this.errorResId = errorResId;
		this.errorDrawable = errorDrawable;
		this.key = key;
		// Falling back to the action itself guarantees a tag that is never null and is unique to
		// this action.
		this.tag = (tag != null ? tag : this);
	}

	void cancel() {
		canceled = true;
	}

	Request getRequest() {
		return request;
	}

	T getTarget() {
		return target == null ? null : target.get();
	}

	String getKey() {
		return key;
	}

	boolean isCanceled() {
		return canceled;
	}

	boolean isLoaded() {
		return loaded;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	Picasso getPicasso() {
		return picasso;
	}

	Picasso.Priority getPriority() {
		return request.priority;
	}

	Object getTag() {
		return tag;
	}

	/**
	 * Subclasses hand the decoded bitmap and where it came from to the target here; error is the
	 * failure counterpart.
	 */
	abstract void complete(Bitmap bitmap, Picasso.LoadedFrom from);

	abstract void error();
}
