/*
 * Adds folder management on top of the secured-folder handling: creating, renaming and deleting
 * user folders. Creating a new folder and renaming one share a single name dialog, whose method
 * argument selects the action. Both actions run through startTask and reload the list once the
 * call returns. Long-clicking a folder opens a rename/delete menu, except for the special ids, and
 * deleting goes through a confirmation that hands the negated id to deleteItems. The idle timer is
 * suspended while the menu or the delete prompt is open.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.TimeLockApplication;

public class FolderActivity extends SecureFolderActivity {

    /**
     * Method 0 creates a folder under the current one and 1 renames folderId; any other value
     * closes the dialog with no change. The name is read only if the root of the inflated layout
     * is itself an EditText; otherwise name stays null and every OK press shows the empty-name
     * toast.
     */
    private void showFolderNameDialog(String folderName, final int method, final int folderId) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View popupLayout = inflater.inflate(R.layout.activity_safe_folder_name, null);
        if(popupLayout instanceof EditText){
            EditText eg = ((EditText)popupLayout);
            eg.setText(folderName);
        }

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.safe_folder_name_title)
                .setView(popupLayout)
                .setNeutralButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_ok,null)
                .create();
        // Replaces the OK button's default handler, which would close the dialog, so an empty name
        // keeps it open with a toast and only a non-empty name dismisses it.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = null;
                if (popupLayout != null && popupLayout instanceof EditText) {
                    name = ((EditText) popupLayout).getText().toString();
                }

                if (name != null && name.length() > 0) {
                    switch (method){
                        case 0:
                            createFolder(name);
                            break;
                        case 1:
                            renameFolder(name, folderId);
                            break;
                    }
                    dialog.dismiss();
                } else {
                    Toast.makeText(FolderActivity.this, R.string.safe_folder_name_empty, Toast.LENGTH_SHORT).show();
                }
            }
        };

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button is looked up in onShow because it exists only once the dialog is
                // shown.
                Button b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(clickListener);
            }
        });

        dialog.show();
    }

    @Override
    protected void onNewFolder() {
        Log.d("devdebug","create folder!!!");

        // Empty preset text; the folderId argument is not used when creating.
        showFolderNameDialog("", 0, 0);
    }

    /**
     * Adds the folder under getFolderId(), the folder currently open; reloadList runs in
     * onPostExecute, after the add has returned.
     */
    private void createFolder(final String folderName) {
        startTask(new AsyncTaskAdapter<Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                ((TimeLockApplication) getApplication()).addFolder(folderName, getFolderId(), getFoldersDao());

                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                reloadList();
            }
        });
    }

    @Override
    protected boolean onFolderLongClick(final int folderId) {
        // The special folders (MAX_VALUE to MAX_VALUE-3 and MAX_VALUE-5) get no options menu, but
        // the call still returns true.
        if ((folderId == Integer.MAX_VALUE)
                ||(folderId == Integer.MAX_VALUE - 1)
                ||(folderId == Integer.MAX_VALUE - 2)
                ||(folderId == Integer.MAX_VALUE - 3)
                ||(folderId == Integer.MAX_VALUE - 5)) {
            Log.d("devdebug", "try to edit special folder name, failed!!!");

            return true;
        }
        else {
            // Menu entries come from safe_folder_options; position 0 renames and any other
            // position deletes.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.safe_folder_message)
                    .setAdapter(new ArrayAdapter<String>(this,
                                    android.R.layout.select_dialog_item,
                                    android.R.id.text1,
                                    getResources().getStringArray(R.array.safe_folder_options)) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v =  super.getView(position, convertView, parent);
                                    TextView textView = (TextView)v.findViewById(android.R.id.text1);
                                    textView.setBackgroundColor(0xFF545454);
                                    textView.setTextColor(0xFFF7F7F7);
                                    // set the drawable padding
                                    final int padding = (int)(10 * getResources().getDisplayMetrics().density + 0.5f);
                                    textView.setCompoundDrawablePadding(padding);
                                    return v;
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resumes the timer before the next dialog opens;
                                    // confirmDeleteFolder suspends it again, while the rename
                                    // dialog leaves it running.
                                    dialog.dismiss();
                                    resumeIdleTimer();
                                    if (which == 0) {
                                        String selectedName = null;
                                        try {
                                            // If the cache lookup or getName throws, selectedName
                                            // stays null and the rename dialog opens with no
                                            // preset text.
                                            FolderDetail selectedItem = ((TimeLockApplication)getApplication()).getFolderCache().get(folderId);
                                            selectedName = selectedItem.getName();
                                        }
                                        catch(Exception e){

                                        }

                                        showFolderNameDialog(selectedName, 1, folderId);
                                    }
                                    else{
                                        confirmDeleteFolder(folderId);
                                    }
                                }
                            });
            builder.setOnCancelListener(new ResumeIdleListener());
            Dialog d = builder.create();
            d.show();
            // Suspended only after the menu is shown. Every folder id, special or not, makes this
            // method return true.
            suspendIdleTimer();

            return true;
        }
    }

    /**
     * Renames folderId, passing the id of the folder currently open as well, then reloads the list
     * once the call returns.
     */
    private void renameFolder(final String name, final int folderId) {
        startTask(new AsyncTaskAdapter<Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                ((TimeLockApplication) getApplication()).renameFolder(name, folderId, getFolderId(), getFoldersDao());

                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                reloadList();
            }
        });
    }

    /**
     * Asks for confirmation before deleting this folder. The idle timer is suspended while the
     * prompt is open.
     */
    protected void confirmDeleteFolder(final int folderId){
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                resumeIdleTimer();

                // The folder id is passed negated, so 3 becomes -3.
                deleteItems(new int[] { -folderId });
            }
        };

        // A failed cache lookup leaves folderName null, and it is still passed to the prompt's
        // format string.
        String folderName = null;
        try {
            FolderDetail selectedItem = ((TimeLockApplication)getApplication()).getFolderCache().get(folderId);
            folderName = selectedItem.getName();
        }
        catch(Exception e) {}

        ResumeIdleListener resumeIdle = new ResumeIdleListener();
        // The No button and a cancel share one ResumeIdleListener; only Yes deletes.
        AlertDialog d = new AlertDialog.Builder(this).setNegativeButton(R.string.safe_delete_confirm_no, resumeIdle)
                .setOnCancelListener(resumeIdle)
                .setPositiveButton(R.string.safe_delete_confirm_yes, listener)
                .setMessage(String.format(getString(R.string.safe_folder_delete_confirm), folderName)).create();

        d.show();
        suspendIdleTimer();
    }

    @Override
    protected void onFolderClickedInSelection(int folderId) {
        Log.d("devdebug", "select folder in multiple mode");
    }
}
