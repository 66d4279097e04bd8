/*
 * A settings screen that maps a fixed list of rows to other screens by index. It also keeps three
 * paid segments (security, notes, IFile) whose titles and icons follow feature flags read through
 * TimeLockApplication.getBooleanSetting with AppFeatures.keys. Two toggles, external storage and
 * notes visibility, live in fields. onResume reloads them from the application, clicks flip them
 * and repaint their icons, and onPause writes them back only when they differ. Locked segments
 * open dialogs whose Buy buttons call the protected purchase hooks.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletor.timelockphotos.CodeActivity;
import com.jalletor.timelockphotos.DestructionActivity;
import com.jalletor.timelockphotos.FullGuideActivity;
import com.jalletor.timelockphotos.IFileActivity;
import com.jalletor.timelockphotos.LanguageActivity;
import com.jalletor.timelockphotos.LockActivity;
import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.SecureActivity;
import com.jalletor.timelockphotos.SoundActivity;
import com.jalletor.timelockphotos.SpyActivity;
import com.jalletor.timelockphotos.TimeLockApplication;

/**
 * Relies on AutoLockActivity for getPasscode, which is forwarded to child screens, and getIntTag,
 * which reads a row's index.
 */
public class SettingsActivity extends AutoLockActivity {

	// order of these views, must match with 'onSettingSelected' method
	private static int[] settingViewIds = new int[] { R.id.settingSound,
			R.id.settingPasscode, R.id.settingDestruction, R.id.settingLanguage,
			R.id.settingHelp, R.id.settingSupport, R.id.settingLock,
			R.id.settingSpy, R.id.settingSecured };

	/**
	 * Working copy of the notes folder visibility. It is reloaded in onResume, flipped by the
	 * notes segment, and saved in onPause only when the notes feature (AppFeatures.keys[3]) is
	 * enabled.
	 */
	private boolean notesEnabled;
	/**
	 * Working copy of the store-external setting. refreshExternalState loads it on resume,
	 * ExternalToggleListener flips it, and saveExternalState persists it on pause.
	 */
	boolean externalEnabled;

	/**
	 * One listener instance is shared by every row in settingViewIds. Rows are told apart only by
	 * the index tag that setupListeners assigns.
	 */
	private final OnClickListener itemClickListener = new SettingItemClickListener();

	class SettingItemClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag is the row's position in settingViewIds. For example, settingLanguage sits
			// at index 3, so a tap on it calls onSettingSelected(3), which opens the language
			// screen.
			onSettingSelected(getIntTag(v));
		}
	}

	// Called when the user confirms buying the security package.
	protected void purchaseSecurityPackage() {
	}

	/**
	 * The transition override comes right after finish so that it applies to this closing
	 * transition.
	 */
	private void closeWithAnimation() {
		finish();
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold_fade_out);
	}

	/**
	 * Every screen opened this way receives the cached passcode under the extra
	 * "intent_cache_passcode".
	 */
	private void openActivity(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);
		intent.putExtra("intent_cache_passcode", getPasscode());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	// Called when the user confirms buying the notes package.
	protected void purchaseNotesPackage() {
	}

	/**
	 * Unlike openActivity, this finishes the settings screen first and forwards no passcode extra.
	 * Coming back from the language screen therefore cannot return to this instance.
	 */
	private void openLanguageSettings() {
		finish();
		startActivity(new Intent(this, LanguageActivity.class));
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	/**
	 * FIRSTGUIDE is false here. This screen is not finished, so the guide returns to it.
	 */
	private void openFullGuide() {
		Intent intent = new Intent(this, FullGuideActivity.class);
		intent.putExtra("FIRSTGUIDE", false);
		startActivity(intent);
		overridePendingTransition(R.anim.hold_fade_in, R.anim.hold_fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting1);

		// Must follow setContentView, because setupListeners looks up every row with findViewById.
		setupListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Flags are read fresh on every resume, so any flag changed while another screen was in
		// front shows up here.
		refreshExternalState();
		refreshSecuritySegment();

		// Must be set before refreshNotesSegment, which reads notesEnabled to choose the switch
		// icon.
		notesEnabled = ((TimeLockApplication) getApplication()).isNotesFolderVisible();
		refreshNotesSegment();
		// Refreshes the IFile segment (title, icon, arrow) from the AppFeatures.keys[5] state.
		refreshIFileSegment();
	}

	class NotesPurchaseListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			purchaseNotesPackage();
		}

	}

	class NotesClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The flag is checked at click time. Without AppFeatures.keys[3] the toggle is left
			// unchanged and the purchase dialog opens instead.
			boolean notesPurchased = ((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[3]);
			if (notesPurchased) {
				notesEnabled = !notesEnabled;
				refreshNotesSegment();
			} else{
				showNotesPurchaseDialog();
			}
		}
	}

	// Updates 'Secured Folder' segment.
	protected void refreshSecuritySegment() {
		boolean isPurchased = ((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[2]);
		boolean isSugarPurchased = ((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[4]);

		// Either AppFeatures.keys[2] or AppFeatures.keys[4] unlocks the security segment. Only when
		// both are missing does it show the purchase header, and its items lose their icons.
		if (!isPurchased && !isSugarPurchased) {
			final TextView segmentTitle = (TextView) findViewById(R.id.settingSecuritySegmentTitle);
			segmentTitle.setText(R.string.setting_header_41);
			segmentTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_purchase, 0);

			((TextView) findViewById(R.id.settingSecured)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			((TextView) findViewById(R.id.settingSpy)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			final TextView segmentTitle = (TextView) findViewById(R.id.settingSecuritySegmentTitle);
			segmentTitle.setText(R.string.setting_header_4);
			segmentTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			((TextView) findViewById(R.id.settingSecured)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_securedfolder, 0, R.drawable.arrow, 0);
			((TextView) findViewById(R.id.settingSpy)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_intruder, 0, R.drawable.arrow, 0);
		}
	}

	// Updates 'Notes' segment.
	protected void refreshNotesSegment() {
		// Reads AppFeatures.keys[3], the same flag that NotesClickListener and onPause check for
		// notes.
		boolean securityPurchased = ((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[3]);

		if (securityPurchased) {
			final TextView notesSegmentTitle = (TextView) findViewById(R.id.settingNotesSegmentTitle);
			notesSegmentTitle.setText(R.string.setting_header_5);
			notesSegmentTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			// The switch shows the unsaved working copy, not the value stored in the application.
			if (notesEnabled) {
				((TextView) findViewById(R.id.settingNotes)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notes, 0, R.drawable.switch_on, 0);
			} else {
				((TextView) findViewById(R.id.settingNotes)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notes, 0, R.drawable.switch_off, 0);
			}
		} else {
			final TextView notesSegmentTitle = (TextView) findViewById(R.id.settingNotesSegmentTitle);
			notesSegmentTitle.setText(R.string.setting_header_51);
			notesSegmentTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_purchase, 0);
			((TextView) findViewById(R.id.settingNotes)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	// Saves external state and notes folder visibility.
	@Override
	protected void onPause() {
		super.onPause();

		// External storage is saved whatever the purchase flags are, unlike notes visibility
		// below.
		saveExternalState();

		//show notes folder
		TimeLockApplication app = (TimeLockApplication)getApplication();
		boolean notesPurchased = app.getBooleanSetting(AppFeatures.keys[3]);
		boolean isShow = app.isNotesFolderVisible();

		// Writes only when notes are purchased and the value changed. For example, notesEnabled
		// true with isShow false calls both setters with true. Equal values write nothing.
		if(notesPurchased &&(!(notesEnabled == isShow))){
			app.setNotesFolderVisible(notesEnabled);
			// Also records the same visibility under the fixed id 2147483646.
			app.setFolderShown(2147483646, notesEnabled);
		}
	}

	@Override
	public void onBackPressed() {
		closeWithAnimation();
	}

	// Init listener.
	private void setupListeners() {
		// Every id must exist in activity_setting1. A missing view makes findViewById return null,
		// and setTag then throws.
		for (int i = 0; i < settingViewIds.length; i++) {
			View v = findViewById(settingViewIds[i]);

			// populate tag with settings item order index, so when user on item,
			// we will know which item been clicked
			v.setTag(i);
			v.setOnClickListener(itemClickListener);
		}

		// The destruction item and its divider only become visible with AppFeatures.keys[0]. Its
		// click listener is attached either way.
		if (((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[0])) {
			findViewById(R.id.settingDestruction).setVisibility(View.VISIBLE);
			findViewById(R.id.settingDestructionLine).setVisibility(View.VISIBLE);
		}

		// These segments get dedicated listeners instead of index tags, so they never reach
		// onSettingSelected.
		findViewById(R.id.settingExternal).setOnClickListener(new ExternalToggleListener());
		setupSecurityClick();
		setupNotesClick();
		setupIFileClick();
	}

	class ExternalToggleListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Only the working copy changes here. Nothing is persisted until onPause calls
			// saveExternalState.
			externalEnabled = !externalEnabled;
			updateExternalIcon();
			if (externalEnabled) {
				Toast.makeText(SettingsActivity.this, R.string.safe_external_enable, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SettingsActivity.this, R.string.safe_external_disable, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void refreshExternalState() {
		externalEnabled = ((TimeLockApplication) getApplication()).isStoreExternalEnabled();
		updateExternalIcon();
	}

	/**
	 * The left icon is always icon_sdcard; only the right-hand switch image follows the state.
	 */
	private void updateExternalIcon() {
		if (externalEnabled) {
			((TextView) findViewById(R.id.settingExternal)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sdcard, 0, R.drawable.switch_on, 0);
		} else {
			((TextView) findViewById(R.id.settingExternal)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sdcard, 0, R.drawable.switch_off, 0);
		}
	}

	private void saveExternalState() {
		TimeLockApplication app = (TimeLockApplication) getApplication();
		// Toggling twice restores the stored value, so nothing is written.
		if (externalEnabled != app.isStoreExternalEnabled()) {
			app.setStoreExternalEnabled(externalEnabled);
		}
	}
	
	private void setupSecurityClick() {
		// The segment header is separate from the Secured and Spy rows, which go through
		// onSettingSelected.
		findViewById(R.id.settingSecuritySegment).setOnClickListener(new SecurityClickListener());
	}

	class SecurityClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			boolean securityPurchased = ((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[2]);
			boolean securitySugarPurchased = ((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[4]);

			// Once either flag is set, a tap on the header does nothing.
			if(!securityPurchased && !securitySugarPurchased){
				showSecurityPackagePopup();
			}
		}
	}

	private void setupNotesClick() {
		findViewById(R.id.settingNotesSegment).setOnClickListener(new NotesClickListener());
	}

	// IFile setup
	private void setupIFileClick() {
		// IFile has no index tag; this listener alone decides between opening IFileActivity and
		// the purchase dialog.
		findViewById(R.id.settingIFileSegment).setOnClickListener(new IFileClickListener());
	}

	class IFileClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[5])) {
				// Already purchased -> go to related activity.
				openActivity(IFileActivity.class);
			} else {
				// Needs to purchased -> show purchase dialog.
				showIFilePurchaseDialog();
			}
		}
	}

	class IFilePurchaseListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			purchaseIFilePackage();
		}
	}

	// Updates IFile segment.
	protected void refreshIFileSegment() {
		// AppFeatures.keys[5] chooses between the unlocked title setting_header_2 and the locked
		// title setting_header_21. The locked title is also used by showIFilePurchaseDialog.
		if (((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[5])) {
			final TextView ifileSegmentTitle = (TextView) findViewById(R.id.settingIFileSegmentTitle);
			ifileSegmentTitle.setText(R.string.setting_header_2);
			ifileSegmentTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			((TextView) findViewById(R.id.settingIFile)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_ifile, 0, R.drawable.arrow, 0);
		} else {
			final TextView ifileSegmentTitle = (TextView) findViewById(R.id.settingIFileSegmentTitle);
			ifileSegmentTitle.setText(R.string.setting_header_21);
			ifileSegmentTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_purchase, 0);

			((TextView) findViewById(R.id.settingIFile)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	// Called when the user confirms buying the IFile package.
	protected void purchaseIFilePackage() {
	}

	// Opens item.
	private void onSettingSelected(int position) {
		// Cases must follow the order of settingViewIds: 7 is settingSpy and 8 is settingSecured.
		// The default branch is reached only if the array gains more entries than the cases cover.
		switch (position) {
			case 0:
				openActivity(SoundActivity.class);
				break;
			case 1:
				openActivity(CodeActivity.class);
				break;
			case 2:
				openActivity(DestructionActivity.class);
				break;
			case 3:
				openLanguageSettings();
				break;
			case 4:
				openFullGuide();
				break;
			case 5:
				sendSupportEmail();
				break;
			case 6:
				openActivity(LockActivity.class);
				break;
			case 7:
			case 8:
				// Spy and Secured share one gate, so the purchase check lives in a single place.
				openSecuredItem(position);
				break;
			default:
				Toast.makeText(this, "Not implement yet.", Toast.LENGTH_SHORT)
						.show();
				break;
		}
	}

	// Opens detail screen when clicking on 'Secured' or 'Intruder Selfie'.
	private void openSecuredItem(int position) {
		// The flags are rechecked on every tap. While locked, a row tap opens the same popup as
		// the segment header.
		boolean securityPurchased = ((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[2]);
		boolean securitySugarPurchased = ((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[4]);

			if (securityPurchased || securitySugarPurchased) {
				// Position 8 (settingSecured) opens SecureActivity; the only other caller value, 7
				// (settingSpy), opens SpyActivity.
				if (position == 8) {
					openActivity(SecureActivity.class);
				} else {
					openActivity(SpyActivity.class);
				}
			} else {
				showSecurityPackagePopup();
			}
	}

	// Opens send email service.
	private void sendSupportEmail() {
		String settingSupportEmailTo = getString(R.string.settingSupportEmailTo);
		String settingSupportEmailSubject = getString(R.string.settingSupportEmailSubject);
		// The body is built by joining resource strings with the device model and the Android
		// release, so support receives both.
		String settingSupportEmailText = getString(R.string.settingSupportEmailContent1)
				+ Build.MODEL
				+ getString(R.string.settingSupportEmailContent3)
				+ Build.VERSION.RELEASE
				+ getString(R.string.settingSupportEmailContent4);

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type steers the share toward email apps. createChooser makes the user
		// pick an app on every send.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { settingSupportEmailTo });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, settingSupportEmailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, settingSupportEmailText);

		startActivity(Intent.createChooser(emailIntent, "Send email"));
	}

	// Shows security packages.
	private void showSecurityPackagePopup() {
		Log.d("meobudebug", "showSecurityPackagePopup");
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with a null parent because the dialog supplies the container through setView.
		final View securityPackage = inflater.inflate(R.layout.activity_setting_package_security, null);

		// Buy runs SecurityPurchaseListener. Cancel has a null listener, so it only dismisses the
		// dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.package_security_title)
				.setView(securityPackage)
				.setNegativeButton(R.string.btn_cancel, null)
				.setPositiveButton(R.string.btn_buy, new SecurityPurchaseListener())
				.create()
				.show();
	}

	class SecurityPurchaseListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The Buy button only calls the protected purchaseSecurityPackage() hook. Cancel has no
			// listener and just closes the dialog.
			purchaseSecurityPackage();
		}
	}

	private void showIFilePurchaseDialog() {
		// The dialog shows only text. Buy forwards to purchaseIFilePackage through
		// IFilePurchaseListener.
		new AlertDialog.Builder(this)
				.setTitle(R.string.setting_header_21)
				.setMessage(R.string.ifile_package_description)
				.setNegativeButton(R.string.btn_cancel, null)
				.setPositiveButton(R.string.btn_buy, new IFilePurchaseListener())
				.create()
				.show();
	}

	private void showNotesPurchaseDialog() {
		// Same layout as the IFile dialog, titled setting_header_51 to match the locked notes
		// segment. Buy calls purchaseNotesPackage.
		new AlertDialog.Builder(this)
				.setTitle(R.string.setting_header_51)
				.setMessage(R.string.note_package_description)
				.setNegativeButton(R.string.btn_cancel, null)
				.setPositiveButton(R.string.btn_buy, new NotesPurchaseListener())
				.create()
				.show();
	}
}
