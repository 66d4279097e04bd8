package unnamed;

import android.content.Context;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Re-encrypts every stored attachment and then every voice memo from oldPasscode to newPasscode,
 * one item per advance step.
 */
public class LogTask extends PasscodeTask implements ActionStatusUpdate {
    ArrayList<ContentItem> attachments;
    ArrayList<VoiceMemo> storedItems;
    private final Context context;
    ContentsDao attachmentStore;
    VoiceMemoStore entryStore;
    PrintStream logStream = null;

    public LogTask(Context p) {
        context = p;
    }

    ArrayList<ContentItem> getAttachments() {
        if (attachments == null) {
            // Loaded once and cached, so an index keeps pointing at the same item across
            // processItem calls.
            attachments = getAttachmentStore().queryRange(0, Integer.MAX_VALUE);
        }
        return attachments;
    }

    ArrayList<VoiceMemo> getItems() {
        if (storedItems == null) {
            storedItems = getEntryStore().listVoiceMemos(0, Integer.MAX_VALUE);
        }
        return storedItems;
    }

    /**
     * Opens logPath when it is set. Otherwise a new cache file is created and its path is kept in
     * logPath, so saving the task records it. Returns null if no file can be opened.
     */
    protected PrintStream getLogStream() {
        if (logStream == null) {
            File logFile = null;
            if (logPath != null && logPath.length() > 0) {
                logFile = new File(logPath);
            } else {
                logFile = FileCopier.createTempCacheFile(context);
                if (logFile != null) {
                    logPath = logFile.getAbsolutePath();
                }
            }
            if (logFile != null) {
                try {
                    logStream = new PrintStream(logFile);

                } catch (Exception ex) {
                    //do nothing
                }
            }
        }
        return logStream;
    }

    @Override
    protected void processItem(int index) {
        // Restore sets listTotal to -1, so the real total only appears once an item runs.
        // Attachments take the first indexes and memos follow. With 3 attachments and 2 memos the
        // total is 5 and index 4 is memo 1. Larger indexes do nothing.
        getState().listTotal = getAttachments().size() + getItems().size();
        // A file that fails is counted and skipped, so one bad file does not end the service.
        try {
            if (index < getAttachments().size()) {
                processAttachment(getAttachments().get(index));
            } else if (index - getAttachments().size() < getItems().size()) {
                processStoredItem(getItems().get(index - getAttachments().size()));
            }
        } catch (Exception ex) {
            errorCount++;
        }
    }

    private void processStoredItem(VoiceMemo entry) {
        // Decrypts into a temp file, then writes it encrypted back over the original path. The
        // plain temp copy is deleted afterwards.
        File f = new File(ThumbnailHelper.createTempPaths(context, false)[0]);
        FileCopier.copyDecryptNew(entry.getPath(), f, oldPasscode, this, getLogStream());
        FileCopier.copyEncryptNew(f, new File(entry.getPath()), newPasscode, this, getLogStream());
        try {
            f.delete();
        } catch (Exception ex) {
            //do nothing
        }
    }

    private void processAttachment(ContentItem attachment) {
        File f = new File(ThumbnailHelper.createTempPaths(context, false)[0]);
        FileCopier.copyDecryptNew(attachment.getFilePath(), f, oldPasscode, this, getLogStream());
        FileCopier.copyEncryptNew(f, new File(attachment.getFilePath()), newPasscode, this, getLogStream());
        try {
            f.delete();
        } catch (Exception ex) {
            //do nothing
        }
    }

    private ContentsDao getAttachmentStore() {
        if (attachmentStore == null) {
            attachmentStore = new ContentsDao(context);
        }
        return attachmentStore;
    }

    private VoiceMemoStore getEntryStore() {
        if (entryStore == null) {
            entryStore = new VoiceMemoStore(context);
        }
        return entryStore;
    }

}
