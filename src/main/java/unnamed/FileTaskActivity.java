/*
 * Connects the vault screen to BackgroundService, which runs imports and re-encryption away from
 * the screen. Each import entry point starts the service and calls showAddProgress, which opens
 * the progress dialog and registers a local receiver for "my-event" broadcasts. Broadcasts with
 * "working" set update the dialog text and post another service start 300 ms later. The final
 * broadcast is rebuilt into a task by TaskFactory and routed to onTaskResult or onPasscodeChanged,
 * which close the dialog, unregister the receiver and report the outcome. resumePending ties the
 * first resume after onCreate to the first result, so that pass ends with one refresh.
 */
package unnamed;

import android.support.v4.content.LocalBroadcastManager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.renneza.timelock.pro.android.data.service.BackgroundService;
import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.TimeLockApplication;

import java.io.File;

public class FileTaskActivity extends SafeFolderActivity {
    /**
     * Set in onCreate and cleared by the first task result, null or not. While it is set,
     * refreshOnResume starts the background service instead of refreshing, and list reloads are
     * skipped.
     */
    boolean resumePending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumePending = true;
    }

    @Override
    protected void refreshOnResume() {
        // The first resume after creation shows progress and starts BackgroundService. Later
        // resumes go straight to startRefresh.
        if(resumePending){
            showProgressAndStartService();
        }
        else{
            startRefresh();
        }
    }

    /**
     * Registers the progress receiver through showAddProgress before the service is started, so
     * the service's broadcasts reach ProgressReceiver.
     */
    private void showProgressAndStartService() {
        showAddProgress();
        BackgroundService.start(this);
    }

    /**
     * Restarts BackgroundService 300 ms after each scheduleServiceRestart call made while the
     * receiver is registered.
     */
    private final Runnable serviceRestarter = new ServiceRestarter();
    /**
     * True from showAddProgress until dismissAddProgress; while it is false,
     * scheduleServiceRestart posts nothing.
     */
    private boolean receiverRegistered = false;
    private final BroadcastReceiver progressReceiver = new ProgressReceiver();

    /**
     * Run through the header view's postDelayed, so each restart happens on the main thread.
     */
    class ServiceRestarter implements Runnable {
        @Override
        public void run() {
            BackgroundService.start(FileTaskActivity.this);
        }
    }

    @Override
    protected void showAddProgress() {
        super.showAddProgress();

        // Listens for "my-event" broadcasts. receiverRegistered gates the delayed restart in
        // scheduleServiceRestart.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(progressReceiver, new IntentFilter("my-event"));

        receiverRegistered = true;
        // Queues the first delayed restart, and every later progress broadcast queues another
        // until dismissAddProgress clears the flag.
        scheduleServiceRestart();
    }

    private void scheduleServiceRestart() {
        if (this.receiverRegistered) {
            // Posting needs the header view; if main_header is not in the current layout, no
            // restart is scheduled.
            if (findViewById(R.id.main_header) != null) {
                findViewById(R.id.main_header).postDelayed(serviceRestarter,300);
            }
        }
    }

    @Override
    protected void dismissAddProgress() {
        super.dismissAddProgress();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
        // Cleared here so that no further restarts are queued for this run.
        receiverRegistered = false;
    }

    /**
     * Example: with pictureLength 2048 and pictureImported 1024, the counter line is followed by
     * "1.00/2.00". A length of -1 shows "1.00/?", and when both values are negative the second
     * line is left off. %.2f follows the default locale, so the decimal separator can differ.
     */
    private void showProgress(int importItems, int importCurrent, int pictureLength, int pictureImported) {
        // Nothing is written while the dialog is closed.
        if (isAddDialogShowing()) {
            String msg = String.format(getString(R.string.safe_add_percentage_processing), importCurrent, importItems);
            if ((pictureImported >= 0)||(pictureLength >=0)) {
                String finish = String.format("%.2f", (float) pictureImported / 1024);
                String total = String.format("%.2f", (float) pictureLength / 1024);

                msg += "\n" + (pictureImported < 0 ? "?" : finish) + "/" + (pictureLength < 0 ? "?" : total);
            }
            getAddDialog().setMessage(msg);
        }
    }

    class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "working" extra counts as false, so such an intent is handled as a final
            // result.
            boolean working = intent.getBooleanExtra("working", false);
            if (working) {
                if (!isAddDialogShowing()) {
                    // Reopens the dialog if a progress broadcast arrives while it is closed. This
                    // also registers the receiver and queues a restart.
                    showAddProgress();
                }

                ProgressState ps = ProgressState.fromIntent(intent);
                // listCurrent is 0 before the first item and one past the total once the task is
                // done: the count shown runs from 1 to the total.
                FileTaskActivity.this.showProgress(ps.listTotal,
                        Math.max(1, Math.min(ps.listCurrent, ps.listTotal)),
                        ps.itemTotal,
                        ps.itemCurrent);
                // Each progress message posts one more delayed service start.
                scheduleServiceRestart();
            }
            else {
                BackgroundService.BackgroundAction result = TaskFactory.fromIntent(FileTaskActivity.this, intent);
                // Starts true, so a null result, or a type other than MediaTask or ReencryptTask,
                // ends in onTaskResult(null), which still closes the dialog and settles
                // resumePending.
                boolean aborted = true;
                if (result != null) {
                    aborted = false;
                    if (result instanceof MediaTask) {
                        MediaTask mediaTask = (MediaTask) result;
                        FileTaskActivity.this.onTaskResult(mediaTask);
                    }
                    else if (result instanceof ReencryptTask) {
                        ReencryptTask reencryptTask = (ReencryptTask) result;
                        // A re-encryption result never reaches onTaskResult, so onPasscodeChanged
                        // clears resumePending itself and does not call startRefresh.
                        FileTaskActivity.this.onPasscodeChanged(reencryptTask);
                    }
                    else{
                        aborted = true;
                    }
                }

                if (aborted) {
                    FileTaskActivity.this.onTaskResult(null);
                }
            }
        }
    }

    /**
     * Shows a toast with either the number of files that failed or success, then saves the new
     * clock hands through TimeLockApplication. It then shows a dialog whose only button locks the
     * screen through RestartClickListener.
     */
    private void onPasscodeChanged(ReencryptTask taskResult) {
        dismissAddProgress();
        resumePending = false;

        if (taskResult != null) {
            if (taskResult.errorCount > 0) {
                Toast.makeText(this, "Cannot convert " + taskResult.errorCount + " files.", Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(this, "Change passcode success!!!", Toast.LENGTH_SHORT).show();
            }

            ((TimeLockApplication)getApplication()).saveClockTime(taskResult.hourHand, taskResult.minuteHand);

            new AlertDialog.Builder(this)
                    .setMessage(R.string.changepasscode_restart)
                    .setNeutralButton(R.string.changepasscode_restart_ok, new RestartClickListener())
                    .create()
                    .show();
        }
    }

    class RestartClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            lockScreen();
        }
    }

    /**
     * Closes the dialog first, then handles the errors and the list reload. On full success it
     * also offers to delete the sources.
     */
    private void onTaskResult(MediaTask taskResult) {
        dismissAddProgress();

        if (taskResult != null) {
            boolean showUnsupportedDialog = true;
            if (taskResult.errorCount > 0) {
                // error counts above these offsets carry an extra error kind
                if (taskResult.errorCount > 7524) {
                    new AlertDialog.Builder(FileTaskActivity.this).setMessage(R.string.safe_add_google_offline)
                            .setNeutralButton(R.string.btn_ok1, null).create().show();
                    taskResult.errorCount -= 7524;
                    showUnsupportedDialog = false;
                }
                else if (taskResult.errorCount > 5016) {
                    Toast.makeText(FileTaskActivity.this, R.string.safe_add_notsupport_filebrowse, Toast.LENGTH_SHORT).show();
                    taskResult.errorCount -= 5016;
                    showUnsupportedDialog = false;
                }
                else if (taskResult.errorCount > 2508) {
                    new AlertDialog.Builder(FileTaskActivity.this).setMessage(R.string.safe_add_google_offline)
                            .setNeutralButton(R.string.btn_ok1, null).create().show();
                    taskResult.errorCount -= 2508;
                    showUnsupportedDialog = false;
                }
                else if (taskResult.errorCount == 1) {
                }
                // Reloads only if fewer items failed than were submitted, for example 2 errors out
                // of 5 items. While resumePending is set, the startRefresh further down covers the
                // refresh instead.
                if ((taskResult.errorCount < taskResult.items.size())&&(!resumePending)) {
                    reloadList();
                }
                if (showUnsupportedDialog) {
                    // Skipped after an extra error kind has been reported, so each result brings
                    // one message; the dialog is given the task's log file and the remaining
                    // count.
                    showUnsupportedDialog(new File(taskResult.logPath), taskResult.errorCount);
                }
            }
            else{
                if(!resumePending) {
                    reloadList();
                }
                // Reached only with no errors; confirmSourceDelete applies its own further
                // conditions.
                confirmSourceDelete(taskResult);
            }

            // The pending first-resume run ends here with exactly one startRefresh.
            if(resumePending){
                resumePending = false;
                startRefresh();
            }
        }
        else if(resumePending){
            resumePending = false;
            startRefresh();
        }
    }

    /**
     * Offers to remove the source copies after an import that kept them, only on Android versions
     * before KitKat. Each item is deleted inside its own try, so one failure does not stop the
     * rest. subAction decides how item.path is read, and values other than 0, 1 and 2 delete
     * nothing.
     */
    private void confirmSourceDelete(final MediaTask taskResult) {
        if (!taskResult.deleteOriginal && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && taskResult.items != null && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.safe_import_delete_source);
            builder.setPositiveButton(R.string.safe_delete_confirm_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (int i = 0; i < taskResult.items.size(); i++) {
                        FileItem item = taskResult.items.get(i);
                        // subAction 0 treats item.path as a plain file path.
                        if (taskResult.subAction == 0) {
                            try {
                                new File(item.path).delete();
                            } catch (Exception e) {
                            }
                        }
                        if (taskResult.subAction == 1) {
                            try {
                                if(item.path.startsWith("file")){
                                    new File(Uri.parse(item.path).getPath()).delete();
                                }
                                else {
                                    long id = -1;
                                    Uri uriDelete = Uri.parse(item.path);
                                    try {
                                        // parseId reads the last path segment as a number. If it
                                        // throws, id stays -1 and the URI itself is deleted
                                        // through the resolver.
                                        id = ContentUris.parseId(uriDelete);
                                    } catch (Exception e) {
                                    }
                                    if (id < 0) {
                                        getContentResolver().delete(uriDelete, null, null);
                                    } else {
                                        uriDelete = (item.type == TimeLockApplication.ContentEntry.ContentKind.Photo.ordinal() ?
                                                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id) :
                                                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id));

                                        getContentResolver().delete(uriDelete, null, null);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        if (taskResult.subAction == 2) {
                            try {
                                // subAction 2 removes both the MediaStore image row for item.id
                                // and the file at item.path, each in its own try.
                                getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id), null, null);
                            } catch (Exception e) {
                            }
                            try {
                                new File(item.path).delete();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.safe_delete_confirm_no, null);
            builder.create().show();
        }
    }

    /**
     * Read each time an import starts, so a changed setting applies to the next import.
     */
    protected boolean usesExternalStore() {
        return ((TimeLockApplication)getApplication()).isStoreExternalEnabled();
    }

    @Override
    protected void processFiles(File[] files, int kind, boolean deleteOriginal, int destinationFolderId) {
        // The caller's destinationFolderId is used here, while processMedia below uses the folder
        // currently open.
        BackgroundService.startImport(this, files, kind, destinationFolderId, usesExternalStore(), getPasscode(), deleteOriginal);

        showAddProgress();
    }

    @Override
    protected void processUris(Uri[] uris, int kind, boolean deleteOriginal, int destinationFolderId) {
        BackgroundService.startImport(this, uris, kind, destinationFolderId, usesExternalStore(), getPasscode(), deleteOriginal);

        showAddProgress();
    }

    @Override
    protected void processMedia(MediaPicker.PickedMedia[] pickedMedia, int kind, boolean deleteOriginal) {
        // The picks go into the current folder.
        BackgroundService.startImport(this, pickedMedia, kind, getFolderId(), usesExternalStore(), getPasscode(), deleteOriginal);

        showAddProgress();
    }
}
