/*
 * Runs a batch import, one item per index handed over by the base advance loop. Each item is
 * encrypted into two temporary paths and given a thumbnail, then stored through the application
 * object into the contents and folders stores. When deleteOriginal is set, the source is removed
 * afterwards. subAction chooses the path: a picked-media file with its own date, a Uri read
 * through the content resolver, or a plain file dated by its modification time. Failures raise
 * errorCount and go to a lazily opened log file, whose path is kept in logPath.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.jalletor.timelockphotos.TimeLockApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;

public class MediaTask extends BatchTask implements ActionStatusUpdate {
    final Context context;
    /**
     * Both stores are created on first use by the getters below and then reused for every item.
     */
    FoldersDao foldersDao;
    ContentsDao contentsDao;
    PrintStream logStream = null;

    public MediaTask(Context context) {
        this.context = context;
    }

    /**
     * With a saved logPath, the same file is reopened, and PrintStream truncates it. Otherwise a
     * temp cache file is made and its path stored, so it is saved with the task. A failure leaves
     * null and is retried on the next call, so every writer checks for null first.
     */
    protected PrintStream getLogStream() {
        if (logStream == null) {

            try {
                File fLog;
                if (logPath != null && logPath.length() > 0) {
                    fLog = new File(logPath);
                    logStream = new PrintStream(fLog);
                } else {
                    fLog = FileCopier.createTempCacheFile(context);
                    logPath = fLog.getAbsolutePath();
                    logStream = new PrintStream(fLog);
                }
            } catch (Exception ex) {
                //do nothing
            }
        }
        return logStream;
    }

    @Override
    protected void processItem(int index) {
        // index comes from BaseTask.advance as the counter minus one, so it is zero-based into
        // items.
        FileItem item = getItems().get(index);
        if (getLogStream() != null)
            getLogStream().println("##########Item." + index + "##########" + item.path);
        // Any other subAction value does nothing and counts no error.
        switch (subAction) {
            case 2:
                importFile(item, context, externalStorage, item.folder, getContentsDao(), getFoldersDao(), passcode);
                break;
            case 1:
                importUri(item, context, externalStorage, item.folder, getContentsDao(), getFoldersDao(), passcode);
                break;
            case 0:
                importFileWithTimestamp(item, context, externalStorage, item.folder, getContentsDao(), getFoldersDao(), passcode);
                break;
        }
    }




    /**
     * Imports a picked-media item. The file at item.path is encrypted and thumbnailed, then stored
     * with item.date. With deleteOriginal, the images MediaStore row for item.id is removed, then
     * the file itself.
     */
    protected void importFile(FileItem item, Context context, boolean external, int folderId, ContentsDao contentsDao, FoldersDao foldersDao, String passcode) {
        File f = null;
        try {
            f = new File(item.path);
        } catch (Exception ex) {

        }
        // A null path makes new File throw, leaving f null; that is the only way into this branch.
        if (f == null) {
            errorCount++;
            if (getLogStream() != null)
                try {
                    getLogStream().println("#PATH == null# " + item.toJsonString());
                } catch (Exception ex) {

                }

        } else {
            // paths[0] and paths[1] are the two temporary outputs, removed again on failure.
            String[] paths = ThumbnailHelper.createTempPaths(context, external);
            try {
                ThumbnailHelper.writeEncryptedFile(f, item.type, paths, passcode, this, getLogStream());
                // A failed thumbnail is ignored, so the item is still stored without one.
                try {
                    ThumbnailHelper.generateThumbnail(f, item.type, paths, this, getLogStream());
                } catch (Exception ex) {

                }
                TimeLockApplication app = (TimeLockApplication) context.getApplicationContext();
                app.storeItem(paths, item.type, contentsDao, foldersDao, item.date, folderId);
                // Returning here skips deletion; code after the catch runs only when the store
                // succeeded and deleteOriginal is set.
                if (!deleteOriginal) {
                    return;
                }
            } catch (Exception ex) {
                errorCount++;
                if (getLogStream() != null)
                    ex.printStackTrace(getLogStream());
                // On any failure, both temporary outputs are removed, the source is kept and
                // nothing is stored.
                try {
                    new File(paths[0]).delete();
                } catch (Exception ex2) {

                }
                try {
                    new File(paths[1]).delete();
                } catch (Exception ex3) {

                }
                return;
            }
            try {
                // The row is always removed from the images table, whatever the item type.
                context.getContentResolver().delete(ContentUris
                        .withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                item.id), null, null);

            } catch (Exception ex) {

            }
            try {
                f.delete();
            } catch (Exception ex) {

            }
        }
    }
    /**
     * Same steps as importFile, except the stored date is the file's last-modified time. With
     * deleteOriginal, only the file is deleted and no MediaStore row is touched.
     */
    protected void importFileWithTimestamp(FileItem item, Context context, boolean external, int folderId, ContentsDao contentsDao, FoldersDao foldersDao, String passcode) {
        File f = null;
        try {
            f = new File(item.path);
        } catch (Exception ex) {

        }
        if (f == null) {
            errorCount++;
            if (getLogStream() != null)
                try {
                    getLogStream().println("#PATH == null# " + item.toJsonString());
                } catch (Exception ex) {

                }

        } else {
            String[] paths = ThumbnailHelper.createTempPaths(context, external);
            try {
                ThumbnailHelper.writeEncryptedFile(f, item.type, paths, passcode, this, getLogStream());
                try {
                    ThumbnailHelper.generateThumbnail(f, item.type, paths, this, getLogStream());
                } catch (Exception ex) {

                }
                TimeLockApplication app = (TimeLockApplication) context.getApplicationContext();
                // File.lastModified returns 0 if the file cannot be read, and that 0 is then
                // stored as the date.
                app.storeItem(paths, item.type, contentsDao, foldersDao,  f.lastModified(), folderId);
                if (!deleteOriginal) {
                    return;
                }
            } catch (Exception ex) {
                errorCount++;
                if (getLogStream() != null)
                    ex.printStackTrace(getLogStream());
                try {
                    new File(paths[0]).delete();
                } catch (Exception ex2) {

                }
                try {
                    new File(paths[1]).delete();
                } catch (Exception ex3) {

                }
                return;
            }
            try {
                f.delete();
            } catch (Exception ex) {

            }
        }
    }
    /**
     * Imports from a Uri string. The content is copied through an input stream into a temp file,
     * encrypted and thumbnailed from there, and stored with the date queried for the Uri. With
     * deleteOriginal, the source is then removed.
     */
    protected void importUri(FileItem item, Context context, boolean external, int folderId, ContentsDao contentsDao, FoldersDao foldersDao, String passcode) {
        Uri uri = null;

        try {
            uri = Uri.parse(item.path);
        } catch (Exception ex3) {

        }
        if (uri == null) {
            errorCount++;
            if (getLogStream() != null)
                try {
                    getLogStream().println("#PATH == null# " + item.toJsonString());
                } catch (Exception ex) {

                }

        } else {
            String[] tpaths = ThumbnailHelper.createTempPaths(context,  external);
            ParcelFileDescriptor parcelFileDescriptor = null;
            InputStream in = null;
            // the descriptors are only opened here; the data is read through openInputStream below
            try {
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            } catch (Exception ex) {
                if (getLogStream() != null) {
                    getLogStream().println("###5th.1 try###");
                    ex.printStackTrace(getLogStream());
                }
                try {
                    parcelFileDescriptor.close();
                } catch (Exception ex1) {

                }
                try {
                    in.close();
                } catch (Exception ex1) {

                }

            }
            AssetFileDescriptor afd = null;
            if (in == null) {
                try {
                    afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                    new FileInputStream(afd.getFileDescriptor());
                } catch (Exception ex) {
                    if (getLogStream() != null) {
                        getLogStream().println("###5th.2 try###");
                        ex.printStackTrace(getLogStream());
                    }
                    try {
                        afd.close();
                    } catch (Exception ex1) {

                    }
                    try {
                        in.close();
                    } catch (Exception ex1) {

                    }

                }
            }
            // This is the step that yields the stream that is read. If it fails, in stays null and
            // the item counts as one error.
            if (in == null) {
                try {
                    in = context.getContentResolver().openInputStream(uri);
                } catch (Exception ex2) {
                    if (getLogStream() != null) {
                        getLogStream().println("###5th.3 try###");
                        ex2.printStackTrace(getLogStream());
                    }
                    try {
                        afd.close();
                    } catch (Exception ex1) {

                    }
                    try {
                        in.close();
                    } catch (Exception ex1) {

                    }
                    in = null;
                }
            }
            boolean success = false;
            if (in != null) {
                File ftemp = null;
                try {
                    // The stream is first copied into a file in the default temp directory,
                    // because the encrypt and thumbnail helpers take a File.
                    ftemp = File.createTempFile("mbu", null);
                    FileCopier.copyFile(in, ftemp);
                    ThumbnailHelper.writeEncryptedFile(ftemp, item.type, tpaths, passcode, this, getLogStream());
                    try {
                        ThumbnailHelper.generateThumbnail(ftemp, item.type, tpaths, this, getLogStream());
                    } catch (Exception ex) {

                    }
                    try {
                        ftemp.delete();
                    } catch (Exception ex2) {

                    }
                    success = true;
                } catch (Exception ex) {
                    if (getLogStream() != null) {
                        getLogStream().println("###5th.4 try###");
                        ex.printStackTrace(getLogStream());
                    }
                }
                // On failure, the copy and both encrypted outputs are removed. ftemp may still be
                // null if createTempFile threw; the catch absorbs that.
                if (!success) {
                    try {
                        ftemp.delete();
                    } catch (Exception ex4) {

                    }
                    try {
                        new File(tpaths[0]).delete();
                    } catch (Exception ex2) {

                    }
                    try {
                        new File(tpaths[1]).delete();
                    } catch (Exception ex3) {

                    }
                }

            }
            // Every handle opened above is closed here, whether or not the copy succeeded, before
            // the store step.
            if(in!=null)
            try {
                in.close();
            } catch (Exception ex) {
            }
            if(parcelFileDescriptor!=null)
            try {
                parcelFileDescriptor.close();
            } catch (Exception ex) {

            }
            if(afd!=null)
            try {
                afd.close();
            } catch (Exception ex) {

            }
            if (success) {
                // A failed or zero date query falls back to the current time, so every stored item
                // gets a nonzero date.
                long mediaDate = 0;
                try {
                    mediaDate = MediaPicker.queryMediaDate(context, uri);
                } catch (Exception ex) {
                    mediaDate = System.currentTimeMillis();
                }
                if (mediaDate == 0) {
                    mediaDate = System.currentTimeMillis();
                }
                // A failure while storing or deleting is swallowed and is not added to errorCount.
                try {
                    TimeLockApplication app = (TimeLockApplication) context.getApplicationContext();
                    app.storeItem(tpaths, item.type, contentsDao, foldersDao, mediaDate, folderId);
                    // A file scheme deletes by path. A content Uri whose last segment is not a
                    // number leaves mediaId at -1 and is deleted directly. One with an id is
                    // deleted from the images or video table.
                    if (deleteOriginal && uri != null) {
                        if (uri.getScheme().contains("file")) {
                            File originalFile = new File(uri.getPath());
                            originalFile.delete();
                        } else {
                            long mediaId = -1;
                            try {
                                mediaId = ContentUris.parseId(uri);
                            } catch (Exception ex2) {

                            }
                            if (mediaId < 0) {
                                context.getContentResolver().delete(uri, null, null);
                            } else {

                                // Only the Photo ordinal selects the images table; every other
                                // type goes to the video table.
                                Uri actualUri = item.type == TimeLockApplication.ContentEntry.ContentKind.Photo.ordinal() ?
                                        ContentUris
                                                .withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                        mediaId) : ContentUris
                                        .withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                mediaId);
                                context.getContentResolver().delete(actualUri, null, null);
                            }


                        }
                    }
                } catch (Exception ex) {

                }
            }else {
                // A failed copy or encryption adds one to errorCount. A Uri containing the listed
                // package prefix adds a further fixed amount on top.
                errorCount++;
                if(uri!=null && uri.toString().contains("com.google.android.apps")){
                    errorCount+=2508;
                }
            }
        }
    }


    @Override
    public void updateItemProgress(long current, long size) {
        // Both values are narrowed to int, so a size of 3,000,000,000 bytes is stored as
        // -1,294,967,296.
        getState().itemCurrent = (int) current;
        getState().itemTotal = (int) size;
    }

    /**
     * Built with the task's context on first use and then reused for each item.
     */
    private ContentsDao getContentsDao() {
        if (contentsDao == null) {
            contentsDao = new ContentsDao(context);
        }
        return contentsDao;
    }

    private FoldersDao getFoldersDao() {
        if (foldersDao == null) {
            foldersDao = new FoldersDao(context);
        }
        return foldersDao;
    }
}
