/*
 * Lets the user pick the app's language from text rows, one per languageIds entry, each with its
 * flag and a checkmark on the current choice. A click reads the row index from its tag, calls
 * refreshHeaders on the application, stores the index with setLanguageIndex and calls restart.
 * Back finishes this screen and starts BillingActivity.
 */
package com.jalletor.timelockphotos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import unnamed.AutoLockActivity;
import unnamed.BillingActivity;

public class LanguageActivity extends AutoLockActivity {

	/**
	 * Parallel to languageIds. Entry 0 is 0, which setCompoundDrawablesWithIntrinsicBounds treats
	 * as no drawable, so the system row shows no flag.
	 */
	public static final int[] flagIds = {
		0,
		R.drawable.flag_en,
		R.drawable.flag_es,
		R.drawable.flag_fr,
		R.drawable.flag_de,
		R.drawable.flag_pt_br,
		R.drawable.flag_it,
		R.drawable.flag_zh_cn,
	};

	/**
	 * The array index is the value given to setLanguageIndex and compared with getLanguageIndex,
	 * so reordering changes what a stored mode means.
	 */
	public static final int[] languageIds = {
		R.id.languageSystem,
		R.id.languageEnglish,
		R.id.languageEspanol,
		R.id.languageFrancais,
		R.id.languageDeutsch,
		R.id.languagePortuguese,
		R.id.languageItalian,
		R.id.languageChineseSimplified,
	};

	final View.OnClickListener clickListener = new LanguageClickListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		setUpClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showChosenLanguage();
	}

	private void backToSettings() {
		finish();
		startActivity(new Intent(this, BillingActivity.class));
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	@Override
	public void onBackPressed() {
		backToSettings();
	}

	private void setUpClickListeners() {
		for (int i = 0; i < languageIds.length; i++) {
			View view = findViewById(languageIds[i]);
			view.setTag(i);
			view.setOnClickListener(clickListener);
		}
	}

	private void showChosenLanguage() {
		for (int i = 0; i < languageIds.length; i++) {
			TextView view = (TextView) findViewById(languageIds[i]);
			// getLanguageIndex is read for each row. A stored index from 0 to 7 marks exactly one
			// row; any other value marks none.
			if (i == getLanguageIndex()) {
				view.setCompoundDrawablesWithIntrinsicBounds(flagIds[i], 0, R.drawable.checkmark, 0);
			} else {
				view.setCompoundDrawablesWithIntrinsicBounds(flagIds[i], 0, 0, 0);
			}
		}
	}

	class LanguageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int option = getIntTag(view);
			selectLanguage(option);
		}
	}

	/**
	 * Does not redraw the rows itself; the checkmark is redrawn only by showChosenLanguage, which
	 * runs in onResume.
	 */
	private void selectLanguage(int option) {
		((TimeLockApplication) getApplication()).refreshHeaders();
		setLanguageIndex(option);
		restart();
	}

}
