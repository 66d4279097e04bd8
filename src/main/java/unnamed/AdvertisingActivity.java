/*
 * Shows a one-time promotional dialog when a list refresh finds nothing to import. loadIntruders
 * first lets the parent classes gather intruder photos and shared attachments, and opens the
 * dialog only if neither added anything. Once shown, adShown hides the dialog for the rest of this
 * activity's life. Ticking its check box before pressing either button stores "ifile" in the "ad"
 * preferences, which hides it for good.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalletor.timelockphotos.R;

import java.io.File;
import java.util.ArrayList;

public class AdvertisingActivity extends AttachmentImportActivity {
    /**
     * Held per activity instance, so a new instance starts at false and can show the dialog again
     * unless the stored flag is set.
     */
    private boolean adShown = false;

    @Override
    protected void loadIntruders(ArrayList<File> intruders, ArrayList<Integer> kinds, ArrayList<Integer> folders) {
        super.loadIntruders(intruders, kinds, folders);

        // The list is empty only when the super call queued neither intruder photos nor
        // attachments, so the dialog never appears alongside an import run.
        if(intruders.isEmpty()) {
            showAdvertising();
        }
    }

    private SharedPreferences getAdPreferences() {
        return getApplication().getSharedPreferences("ad", MODE_PRIVATE);
    }

    private void showAdvertising() {
        if ((adShown == false) && (getAdPreferences().getBoolean("ifile", false) == false)) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent; both button listeners later read this same view v to find
            // the check box.
            final View v = inflater.inflate(R.layout.popup_advertising, null);

            TextView msg = (TextView)v.findViewById(R.id.message);

            msg.setText(R.string.ifile_advertise_text);

            // The opt-out is stored only if the box is ticked when a button is pressed; an
            // unticked box leaves the dialog eligible for a later instance.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.check);
                    if (checkBox.isChecked()) {
                        getAdPreferences().edit().putBoolean("ifile", true).commit();
                    }
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(v)
                    .setNeutralButton(R.string.btn_ok1, listener)
                    .setPositiveButton(R.string.ifile_advertise_next, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CheckBox checkBox = (CheckBox)v.findViewById(R.id.check);
                            if (checkBox.isChecked()) {
                                getAdPreferences().edit().putBoolean("ifile", true).commit();
                            }
                            // The "next" button also calls startBillingActivity.
                            startBillingActivity();
                        }
                    })
                    .create();

            dialog.show();
            // Set right after show, so later refreshes in this instance skip the dialog even if it
            // was closed without pressing a button.
            adShown = true;
        }
    }
}
