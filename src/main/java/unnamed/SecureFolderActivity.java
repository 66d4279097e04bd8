/*
 * Guards the secured folder, whose item id is -Integer.MAX_VALUE. A click on it is intercepted: if
 * a secured-folder password is set, the user must enter it in a dialog; otherwise the folder opens
 * at once. Opening calls the parent's onItemClicked directly, so it never loops back through this
 * override. Other ids go straight to the parent.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.SecureActivity;
import com.jalletor.timelockphotos.TimeLockApplication;

public class SecureFolderActivity extends IntruderImportActivity {
    @Override
    protected void onItemClicked(int id) {
        // Matches only id -Integer.MAX_VALUE; for Integer.MIN_VALUE the negation overflows back to
        // MIN_VALUE, so the test fails.
        if(-id == Integer.MAX_VALUE){
            openSecuredFolder();
        }
        else {
            super.onItemClicked(id);
        }
    }

    private void openSecuredFolder(){
        if (((TimeLockApplication)getApplication()).isSecuredFolderPassword()) {
            showPasswordDialog();
        } else {
            enterSecuredFolder();
        }
    }

    private void verifyPassword(String password, DialogInterface dialog){
        // A mismatch only shows a toast and leaves the dialog open for another try.
        if (SecureActivity.passwordMatches(getApplicationContext(), password)) {
            dialog.dismiss();

            enterSecuredFolder();
        }else{
            Toast.makeText(this, R.string.safe_folder_secured_password_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    private void showPasswordDialog(){
        final EditText input = new EditText(this);
        // The input is masked and offers no suggestions.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(R.string.safe_folder_secured_input_hint);

        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.safe_folder_secured_input)
                .setView(input)
                .setNegativeButton(R.string.changecode_button_cancel, null)
                .setPositiveButton(R.string.btn_ok1, null)
                .create();

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = input.getText().toString();
                verifyPassword(password, dialog);
            }
        };

        // set the listener on show so that a wrong password keeps the dialog open
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(clickListener);
            }
        });

        dialog.show();
    }

    private void enterSecuredFolder(){
        // Calls the parent directly with the secured id, skipping this class's password check.
        super.onItemClicked(-Integer.MAX_VALUE);
    }
}
