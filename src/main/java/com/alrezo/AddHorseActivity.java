/*
 * Fills the form from horseToEdit when edit is set, checks the name, builds the horse and posts it
 * through Data, with a progress dialog up until the server answers. On success the activity ends
 * with RESULT_OK, which the opener uses to reload its list. An auth failure logs the user out; any
 * other error leaves the form open for another try.
 */
package com.alrezo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.model.Horse;
import com.alrezo.model.HorseGender;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.Data;
import com.alrezo.utility.Utility;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * Adds a horse, or with the extras "edit" and "horseToEdit" edits one. Both post the horse through
 * ADD_HORSE: an edited horse keeps its externalId, so the server stores it over the old one.
 */
@EActivity(R.layout.activity_add_horse)
public class AddHorseActivity extends Activity implements Response.Listener<JSONObject>, Response.ErrorListener {

	@Extra
	boolean edit;

	@Extra
	Horse horseToEdit;

	@ViewById
	EditText horseName;

	// Lists the genders in HorseGender's order.
	@ViewById
	Spinner horseGender;

	@ViewById
	EditText horseRfid;

	private ProgressDialog progress;

	@AfterViews
	void showHorseToEdit() {
		if (edit) {
			setTitle("Edit Horse");
			horseName.setText(horseToEdit.getName());
			// The spinner row equals the gender's ordinal, the inverse of the position + 1 lookup
			// in btnSaveHorse.
			horseGender.setSelection(horseToEdit.getGender().ordinal());
			horseRfid.setText(horseToEdit.getRfid());
		}
	}

	@Click
	void btnSaveHorse() {
		String name = horseName.getText().toString().trim();
		if (name.isEmpty()) {
			horseName.setError(getString(R.string.horses_name_required));
			return;
		}
		// When editing, the horse passed in is changed in place, so fields not on this form, such
		// as its externalId, go out unchanged.
		Horse horse = edit ? horseToEdit : new Horse();
		horse.setName(name);
		// HorseGender's positions start at 1.
		horse.setGender(HorseGender.getByPosition(horseGender.getSelectedItemPosition() + 1));
		// The RFID may be left empty; it is then sent as an empty string.
		horse.setRfid(horseRfid.getText().toString().trim());

		progress = new ProgressDialog(this);
		progress.setMessage("Saving horse...");
		Utility.initAndShowProgressDialog(progress);
		new Data(this, Data.DataType.ADD_HORSE, this, this).post(new Object[] { horse });
	}

	@Override
	public void onResponse(JSONObject response) {
		// progress is created before the request is sent, so it exists in both callbacks.
		progress.dismiss();
		Toast.makeText(this, "Horse saved", Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onErrorResponse(VolleyError e) {
		progress.dismiss();
		if (e instanceof AuthFailureError) {
			AuthorizationUtils.logout(this);
		} else {
			Toast.makeText(this, "Saving horse failed. Please try again.", Toast.LENGTH_SHORT).show();
		}
	}
}
