package unnamed;

import com.jalletor.timelockphotos.TimeLockApplication;

/**
 * Adapts a record to ContentEntry; getKind passes the record's kind (its type, a ContentKind
 * ordinal) and the timestamp passes through unchanged.
 */
public class MediaItemWrapper implements TimeLockApplication.ContentEntry {
	public TimeLockApplication.ContentRecord media;
	public MediaItemWrapper(TimeLockApplication.ContentRecord record) {
		media = record;
	}
	@Override
	public int getKind() {
		return media.getType();
	}

	@Override
	public long getTimestamp() {
		return media.getTimestamp();
	}
}
