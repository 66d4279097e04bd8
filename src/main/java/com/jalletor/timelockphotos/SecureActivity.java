/*
 * Settings screen for the secured folder with two switches, folder visible and password required,
 * plus a change-password button. The switch states live in visibleEnabled and passwordEnabled,
 * loaded from TimeLockApplication in onResume and written back in onPause only when they differ,
 * so each click must keep the field and its icon in step. The password is stored apart, as the
 * CryptoUtils.sha256Hex text under passcode in the securedfolder prefs, and the static helpers let
 * other classes check it.
 */
package com.jalletor.timelockphotos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.AutoLockActivity;
import unnamed.CryptoUtils;

public class SecureActivity extends AutoLockActivity {
    /**
     * Loaded on first use by getOnDrawable and getOffDrawable and reused for every switch icon.
     */
    private Drawable onDrawable;
    private Drawable offDrawable;
    boolean passwordEnabled;
    boolean visibleEnabled;


    /**
     * overridePendingTransition right after finish sets the slide animation for this close; the
     * back button goes through here too.
     */
    private void finishWithSlide() {
        finish();

        overridePendingTransition(R.anim.slide_in_from_left,
                R.anim.slide_out_to_right);

    }

    @Override
    public void onBackPressed() {
        finishWithSlide();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_securedfolder);
        bindToggles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TimeLockApplication app = (TimeLockApplication)getApplication();
        visibleEnabled = app.isSecuredFolderVisible();
        passwordEnabled = app.isSecuredFolderPassword();
        updateToggleIcons(visibleEnabled, passwordEnabled);
    }

    /**
     * Only changed values are written, so setFolderShown runs only when the visibility switch
     * actually flipped since onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        TimeLockApplication app = (TimeLockApplication)getApplication();
        if(visibleEnabled != app.isSecuredFolderVisible()){
            app.setSecuredFolderVisible(visibleEnabled);
            app.setFolderShown(Integer.MAX_VALUE, visibleEnabled);
        }
        if(passwordEnabled != app.isSecuredFolderPassword()){
            app.setSecuredFolderPassword(passwordEnabled);
        }
    }
    private void bindToggles() {

        findViewById(R.id.securedFolderVisible).setOnClickListener(new VisibilityToggleListener());
        findViewById(R.id.securedFolderPassword).setOnClickListener(new PasswordToggleListener());
        findViewById(R.id.securedFolderChange).setOnClickListener(new ChangePasswordClickListener());
    }

    class ChangePasswordClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Changing the password works only while the password switch is on; otherwise the
            // click does nothing.
            if(passwordEnabled){
            	showChangePasswordDialog();
            }
        }
    }

    class PasswordToggleListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            // Turning the switch on clears the stored hash first, so the dialog hides the
            // old-password field and any previous password is dropped; turning it off leaves the
            // stored hash as it is. If the dialog is then cancelled, the switch stays on with an
            // empty stored hash.
            passwordEnabled = !passwordEnabled;
            ((TextView)findViewById(R.id.securedFolderPassword)).setCompoundDrawablesWithIntrinsicBounds(null, null, passwordEnabled ? getOnDrawable() : getOffDrawable(), null);
            if(passwordEnabled){
                storePasswordHash(getApplicationContext(), "");
            	showChangePasswordDialog();
            }
        }
    }

    class VisibilityToggleListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            // Only the field and icon change here; the application receives the new value in
            // onPause.
            visibleEnabled = !visibleEnabled;
            ((TextView)findViewById(R.id.securedFolderVisible)).setCompoundDrawablesWithIntrinsicBounds(null, null, visibleEnabled ? getOnDrawable() : getOffDrawable(), null);
        }
    }

    /**
     * With no stored password the old-password field is hidden and the old-password check below is
     * skipped.
     */
    private void showChangePasswordDialog() {
        final View dialogView = getLayoutInflater().inflate(R.layout.activity_securedfolder_changepass, null);
        if(!hasPassword(this.getApplicationContext())){
        	View oldPass = dialogView.findViewById(R.id.changepassOldPassword);
        	oldPass.setVisibility(View.GONE);
        }

        
        // The positive button gets a null listener here and its real one in onShow, because a
        // builder listener would dismiss the dialog on every click; this way it closes only when a
        // new password is saved.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.secured_folder_change_title)
                .setView(dialogView)
                .setNegativeButton(R.string.changecode_button_cancel, null)
                .setPositiveButton(R.string.btn_ok1, null)
                .create();
        
        
        
        
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(hasPassword(getApplicationContext())){
                    EditText oldPassword = (EditText)dialogView.findViewById(R.id.changepassOldPassword);
                    String oldPass = hashPassword(oldPassword.getText().toString());
                    String cachedPass = getStoredPassword(getApplicationContext());
                    // The typed old password is hashed and compared with the stored hash; an empty
                    // hash, which hashPassword returns on failure, always counts as wrong.
                    if(oldPass==null || oldPass.length()<=0 || !(oldPass.equals(cachedPass))){
                        Toast.makeText(SecureActivity.this, R.string.secured_folder_change_oldpass_wrong, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Checks run in order: old password, non-empty new password, then a matching
                // repeat; each failure shows a toast and keeps the dialog open.
                EditText newPass1 = (EditText)dialogView.findViewById(R.id.changepassNewPassword);
                String input1 = newPass1.getText().toString();
                if(input1==null || input1.length()<=0){
                    Toast.makeText(SecureActivity.this, R.string.secured_folder_change_newpass_wrong, Toast.LENGTH_SHORT).show();
                    return;
                }
                EditText newPass2 = (EditText)dialogView.findViewById(R.id.changepassNewPasswordRepeat);
                String input2 = newPass2.getText().toString();
                if(input2.equals(input1)){
                    setPassword(getApplicationContext(), input1);
                    Toast.makeText(SecureActivity.this, R.string.secured_folder_change_created, Toast.LENGTH_SHORT).show();
                	dialog.dismiss();
                }else{
        			Log.d("folderdebug", "new passwords do not match");
                    Toast.makeText(SecureActivity.this, R.string.secured_folder_change_repeat_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button buttonOK = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                buttonOK.setOnClickListener(listener);
            }
        });
        dialog.show();
       
    }
    /**
     * Returns the CryptoUtils.sha256Hex text of s, or an empty string if that call throws.
     */
    public final static String hashPassword(String s) {
    	String sha = "";
        try{
        	sha = CryptoUtils.sha256Hex(s);
        }catch(Exception e){
        	return sha;
        }
    	return sha;
    }

    /**
     * A null input is false; otherwise the input is hashed and compared with the stored hash.
     */
    public static boolean passwordMatches(Context context, String input){
    	if(input==null) return false;
    	return hashPassword(input).equals(getStoredPassword(context));
    }
	/**
	 * A password counts as set only when the stored hash is non-empty, so the empty value written
	 * by the password switch means none.
	 */
	public static boolean hasPassword(Context context){
    	String pass = getStoredPassword(context);
    	return pass != null && pass.length()>0;
    }
	/**
	 * Returns the stored hash, or an empty string when none was ever written.
	 */
	public static String getStoredPassword(Context context){
    	 SharedPreferences prefs = context.getSharedPreferences("securedfolder",
    	      android.content.Context.MODE_PRIVATE);
    	 return prefs.getString("passcode", "");
    }
    private static void setPassword(Context context, String pass){
    	storePasswordHash(context, hashPassword(pass));
    }
	/**
	 * commit writes before returning, so a following hasPassword or getStoredPassword sees the new
	 * value.
	 */
	private static void storePasswordHash(Context context, String hash){
    	 SharedPreferences prefs = context.getSharedPreferences("securedfolder",
    	     android.content.Context.MODE_PRIVATE);
    	 prefs.edit().putString("passcode", hash).commit();
    }

    private Drawable getOnDrawable() {
        if (onDrawable == null) {
            onDrawable = getResources().getDrawable(R.drawable.switch_on);
        }
        return onDrawable;
    }

    private Drawable getOffDrawable() {
        if (offDrawable == null) {
            offDrawable = getResources().getDrawable(R.drawable.switch_off);
        }
        return offDrawable;
    }

    /**
     * Called from onResume with the values just loaded, so the icons match the application state.
     */
    private void updateToggleIcons(boolean visible, boolean password) {
        ((TextView)findViewById(R.id.securedFolderVisible)).setCompoundDrawablesWithIntrinsicBounds(null, null, visible ? getOnDrawable() : getOffDrawable(), null);
        ((TextView)findViewById(R.id.securedFolderPassword)).setCompoundDrawablesWithIntrinsicBounds(null, null, password ? getOnDrawable() : getOffDrawable(), null);

    }
}
