/*
 * Shows the horses linked to the user passed in the "trainerData" extra. onPostCreate stores that
 * user's id, and each onResume calls sendRequest to build a Data object for the id. Data can
 * return cached JSON at once, and otherwise replies later through this activity's onResponse and
 * onErrorResponse listeners. A response fills the list, while an error either logs the user out or
 * opens a retry dialog that calls refresh. Tapping a row opens ExtendedHorseActivity for that
 * horse with its sessions tab hidden.
 */
package com.alrezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.adapters.HorsesListAdapter;
import com.alrezo.model.Horse;
import com.alrezo.model.User;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.Data;
import com.alrezo.utility.JSONParser;
import com.alrezo.utility.Utility;

import java.util.List;

import org.json.JSONObject;

/**
 * Class that controls displaying horses connected to the user.
 *
 */
public class ExtendedConnectionActivity extends Activity implements AdapterView.OnItemClickListener, Response.Listener<JSONObject>, Response.ErrorListener {
    private static final String TAG = "ExtendedConnectionActivity";
    private ListView listHorses;
    /**
     * Replaced on every response, and onItemClick indexes it by row position, so it must be the
     * same list the current adapter was built from.
     */
    private List<Horse> horses;
    private ProgressDialog progress;
    /**
     * Rebuilt by every sendRequest; refresh reuses it, so refresh only works after sendRequest has
     * run at least once.
     */
    private Data data;
    private AlertDialog retryDialog;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extended_trainer);
        setupActionBar();
        listHorses = (ListView)findViewById(R.id.trainer_horses);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The "trainerData" extra must hold a User; if it is missing, getSerializableExtra gives
        // null and getId throws.
        User user = (User)this.getIntent().getSerializableExtra("trainerData");
        // onPostCreate runs before onResume, so userId is already set when sendRequest passes it
        // to Data.
        userId = user.getId();
    }

    @Override
    protected void onResume() {
        // Every resume builds a new Data and shows the progress dialog, so coming back from a
        // horse screen loads the list again.
        sendRequest();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Both dialogs are closed on pause so that neither is left showing over a paused activity.
        dismissProgressBar();
        dismissRetryDialog();
        super.onPause();
    }
    
    @Override
    public void onResponse(JSONObject response) {
        dismissProgressBar();

        // Parsing happens before the listHorses check, so horses is updated even when a retry
        // dialog is shown.
        horses = JSONParser.getHorses(response);
        if(listHorses!=null) {
            // On an empty result nothing is saved and the rows shown before are cleared.
            if(horses.isEmpty()) {
                Toast.makeText(this, "No horses to show", Toast.LENGTH_SHORT).show();
                listHorses.setAdapter(new HorsesListAdapter(getLayoutInflater(), horses));
            } else {
                // if we got response data, save it
                data.save(response);
                
                // set the adapter with the horses we just got and set the on click listener
                listHorses.setAdapter(new HorsesListAdapter(getLayoutInflater(), horses));
                listHorses.setOnItemClickListener(this);
            }
        } else {
            showRetryDialog();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if(error instanceof AuthFailureError) {
            // An auth failure logs the user out. Other errors close the progress dialog and offer
            // a retry.
            AuthorizationUtils.logout(this);
        } else {
            dismissProgressBar();
            showRetryDialog();
            // Logs "true" when no HTTP response arrived at all and "false" when the server did
            // answer, followed by the error message.
            Log.e(TAG, ((error.networkResponse==null)?"true":"false")+" - "+error.getMessage());
        }
    }

    private void initProgressBar() {
        progress = new ProgressDialog(this, 0);
        progress.setMessage("Loading data...");
        Utility.initAndShowProgressDialog(progress);
    }

    private void dismissProgressBar() {
        if(progress!=null) {
            progress.dismiss();
        }
    }

    private void sendRequest() {
        initProgressBar();
        
        // create the "data" object, which query the server for data
        data = new Data(ExtendedConnectionActivity.this, 
                        Data.DataType.USER_HORSES, 
                        this, 
                        this,
                        new String[]{userId});
        
        // check if there's data in the cache
        // if there is, parse it
        JSONObject res = data.getData();
        // A cache hit is handled at once through onResponse, and the progress dialog is closed
        // there. With no cache, the result arrives later through the listener callbacks.
        if(res!=null) {
            onResponse(res);
        }
    }

    /**
     * Refresh the data
     */
    public void refresh() {
        initProgressBar();
        // Uses the Data and user id from the last sendRequest, and shows a fresh progress dialog
        // while the request runs.
        data.getData(true);
    }

    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ExtendedHorseActivity.class);
        // The position maps straight into horses because the adapter was built from that same
        // list.
        Horse horse = horses.get(position);
        intent.putExtra("horseData",horse);
        // With "noSessions" set, ExtendedHorseActivity reports one page and shows only the details
        // tab.
        intent.putExtra("noSessions", true);
        startActivity(intent);
    }
    
    private void showRetryDialog() {
        // Each call builds a new dialog and overwrites this field, so dismissRetryDialog closes
        // only the latest one.
        retryDialog = new AlertDialog.Builder(this)
                          .setMessage("Error occurred while loading data from the server.")
                          .setCancelable(true)
                          .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                          })
                          .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry does not rebuild Data; it reuses the existing request
                                    // through refresh.
                                    refresh();
                                }
                          })
                          .create();
        
        retryDialog.show();
    }
    
    private void dismissRetryDialog() {
        if(retryDialog!=null) {
            retryDialog.dismiss();
        }
    }
}
