/*
 * Re-encrypts stored files from one passcode to another, one file per processItem call, driven by
 * the PasscodeTask base. Both lists are loaded once and cached, so the combined index stays stable
 * across calls. Each file is decrypted to a temp file and then encrypted back over its original
 * path, with this task passed to FileCopier for status updates. A log stream is opened lazily and
 * shared by all copies. Failures only raise errorCount.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Re-encrypts every vault item and then every voice memo from oldPasscode to newPasscode,
 * one item per advance step.
 */
public class ReencryptTask extends PasscodeTask implements ActionStatusUpdate {
    ArrayList<ContentItem> contents;
    ArrayList<VoiceMemo> voiceMemos;
    private final Context context;
    ContentsDao contentsDao;
    VoiceMemoStore voiceMemoStore;
    /**
     * Opened lazily by getLogStream and then shared by every copy the task makes.
     */
    PrintStream logStream = null;

    public ReencryptTask(Context context) {
        this.context = context;
    }

    ArrayList<ContentItem> getContents() {
        if (contents == null) {
            // Loaded once and cached, so an index keeps pointing at the same item across
            // processItem calls.
            contents = getContentsDao().queryRange(0, Integer.MAX_VALUE);
        }
        return contents;
    }

    ArrayList<VoiceMemo> getVoiceMemos() {
        if (voiceMemos == null) {
            voiceMemos = getVoiceMemoStore().listVoiceMemos(0, Integer.MAX_VALUE);
        }
        return voiceMemos;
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
                    // PrintStream(File) creates the file or truncates an existing one, so
                    // reopening a stored logPath starts the log from empty.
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
        // Vault items take the first indexes and memos follow. With 3 items and 2 memos the
        // total is 5 and index 4 is memo 1. Larger indexes do nothing.
        getState().listTotal = getContents().size() + getVoiceMemos().size();
        // A file that fails is counted and skipped, so one bad file does not end the service.
        try {
            if (index < getContents().size()) {
                processContent(getContents().get(index));
            } else if (index - getContents().size() < getVoiceMemos().size()) {
                processVoiceMemo(getVoiceMemos().get(index - getContents().size()));
            }
        } catch (Exception ex) {
            // A failed index is counted but not retried; the next call moves on to the next index.
            errorCount++;
        }
    }

    private void processVoiceMemo(VoiceMemo memo) {
        // Decrypts into a temp file, then writes it encrypted back over the original path. The
        // plain temp copy is deleted afterwards.
        File f = new File(ThumbnailHelper.createTempPaths(context, false)[0]);
        FileCopier.copyDecryptNew(memo.getPath(), f, oldPasscode, this, getLogStream());
        // Runs only after the decrypt call has returned, because it overwrites the original path
        // the decrypt reads from.
        FileCopier.copyEncryptNew(f, new File(memo.getPath()), newPasscode, this, getLogStream());
        try {
            f.delete();
        } catch (Exception ex) {
            //do nothing
        }
    }

    private void processContent(ContentItem item) {
        File f = new File(ThumbnailHelper.createTempPaths(context, false)[0]);
        FileCopier.copyDecryptNew(item.getFilePath(), f, oldPasscode, this, getLogStream());
        FileCopier.copyEncryptNew(f, new File(item.getFilePath()), newPasscode, this, getLogStream());
        try {
            f.delete();
        } catch (Exception ex) {
            //do nothing
        }
    }

    /**
     * Created on first use and kept for the task's lifetime, like the lists it loads.
     */
    private ContentsDao getContentsDao() {
        if (contentsDao == null) {
            contentsDao = new ContentsDao(context);
        }
        return contentsDao;
    }

    private VoiceMemoStore getVoiceMemoStore() {
        if (voiceMemoStore == null) {
            voiceMemoStore = new VoiceMemoStore(context);
        }
        return voiceMemoStore;
    }

}
