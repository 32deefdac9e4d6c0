/*
 * Puts HorsesFragment_ into the content view on a fresh start. When the add or edit screen opened
 * from the list ends with RESULT_OK, the activity tells that fragment to refresh.
 */
package com.alrezo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alrezo.fragment.HorsesFragment;
import com.alrezo.fragment.HorsesFragment_;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;

/**
 * Holds HorsesFragment_, which brings the list and its menu.
 */
@EActivity
public class HorsesActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped after recreation, when the fragment manager restores the fragment itself; adding
		// it again would put two lists on screen.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HorsesFragment_()).commit();
		}
	}

	/**
	 * HorsesFragment opens AddHorseActivity_ from this activity with request code 1, for adding and
	 * for editing. A saved horse reloads the list from the server, past the cached one.
	 */
	@OnActivityResult(1)
	void onHorseSaved(int resultCode) {
		if (resultCode == RESULT_OK) {
			((HorsesFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).refresh();
		}
	}
}
