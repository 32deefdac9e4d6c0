package com.alrezo;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.adapters.SessionsListAdapter;
import com.alrezo.model.Horse;
import com.alrezo.model.Session;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.Data;
import com.alrezo.utility.JSONParser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that controls the horse activity.
 * The tabs are controlled here.
 *
 */
public class ExtendedHorseActivity extends FragmentActivity implements
        ActionBar.TabListener {

    // the titles of the tabs
    private static final String STR_DETAILS = "Horse Details";
    private static final String STR_SESSIONS = "Session History";
    private static final String TAG = "ExtendedHorseActivity";

    // the horse we are showing.
    private Horse horse;

    // the adapter for the pager
    private SectionsPagerAdapter sectionsPagerAdapter;

    // the pager
    private ViewPager viewPager;

    /**
     * Read by getCount, so it must be set before the adapter is attached and the tabs are added.
     */
    private boolean hideSessions = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extended_horse);
        setupActionBar();

        // Check whether the session history tab should be hidden
        hideSessions = getIntent().getBooleanExtra("noSessions", false);

        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        // Tab navigation mode is set before any tabs are added.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        sectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        // Swiping selects the matching tab, and onTabSelected moves the pager. Together they keep
        // tab index and page index equal in both directions.
        viewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // When swiping between tabs, select the corresponding
                        // tab.
                        actionBar.setSelectedNavigationItem(position);
                    }
                });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter.
            actionBar.addTab(actionBar.newTab()
                    .setText(sectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        // get the horse data
        horse = (Horse) getIntent().getSerializableExtra("horseData");
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab,
            FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,
            FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab,
            FragmentTransaction fragmentTransaction) {
    }

    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up closes this screen and returns to whichever activity started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment = null;
            // Only positions 0 and 1 are handled; anything else returns null. getCount never goes
            // past 1.
            switch (position) {
            case 0:
                HorseDetailsFragment detailsFragment = new HorseDetailsFragment();
                fragment = detailsFragment;
                Bundle bundle = new Bundle();
                // The details page gets the whole Horse. The sessions page gets only its external
                // id.
                bundle.putSerializable("horse", horse);
                detailsFragment.setArguments(bundle);
                break;
            case 1:
                HorseSessionsFragment hsf = new HorseSessionsFragment();
                Bundle bundle2 = new Bundle();
                // Needs a non-null horse; the "horseData" extra must always be supplied.
                bundle2.putString("horseId", horse.getExternalId());
                hsf.setArguments(bundle2);
                fragment = hsf;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Only the details page when sessions are hidden.
            return hideSessions ? 1 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            // Titles follow the same position order as getItem.
            switch (position) {
            case 0:
                title = STR_DETAILS;
                break;
            case 1:
                title = STR_SESSIONS;
            }

            return title;
        }
    }

    public static class HorseDetailsFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.horse_details, container, false);

            TextView horseName = (TextView) rootView
                    .findViewById(R.id.horse_name);
            TextView horseGender = (TextView) rootView
                    .findViewById(R.id.horse_gender);
            TextView horseRfid = (TextView) rootView
                    .findViewById(R.id.horse_rfid);

            horseName.setText("Horse Name");
            horseGender.setText("Horse Gender");
            horseRfid.setText("Horse RFID");

            TextView horseNameValue = (TextView) rootView
                    .findViewById(R.id.horse_name_value);
            TextView horseGenderValue = (TextView) rootView
                    .findViewById(R.id.horse_gender_value);
            TextView horseRfidValue = (TextView) rootView
                    .findViewById(R.id.horse_rfid_value);

            Horse horse = (Horse) getArguments().getSerializable("horse");

            horseNameValue.setText(horse.getName());
            // getGender() must not return null, or getValue throws.
            horseGenderValue.setText(horse.getGender().getValue());
            horseRfidValue.setText(horse.getRfid());

            return rootView;
        }
    }

    /**
     * Shows the session history for one horse. Cached data is shown first, and server results
     * arrive through the listener methods.
     */
    public static class HorseSessionsFragment extends Fragment implements
            AdapterView.OnItemClickListener, Response.Listener<JSONObject>, Response.ErrorListener {
        private String horseId;
        private ListView list;
        private Button btnTryAgain;
        private ProgressBar progress;
        private Data data;

        private List<Session> sessions;

        private boolean cancelled;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The request starts here, not in onCreateView, because initProgressBar changes views
            // that only exist once the view is created.
            sendRequest();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            horseId = getArguments().getString("horseId");

            View view = inflater.inflate(R.layout.fragment_sessions, container,
                    false);

            list = (ListView) view.findViewById(R.id.listViewSessions);
            btnTryAgain = (Button) view.findViewById(R.id.btnTryAgain);
            progress = (ProgressBar) view.findViewById(R.id.progressBar);

            btnTryAgain.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    refresh();
                }

            });

            return view;
        }

        @Override
        public void onPause() {
            // data is still null if the view was never created. Pending requests are cancelled so
            // callbacks do not arrive while paused; one still loading is sent again on resume.
            if (data != null) {
                data.cancelAllRequests();
                cancelled = progress.getVisibility() == View.VISIBLE;
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (cancelled) {
                cancelled = false;
                refresh();
            }
        }

        @Override
        public void onResponse(JSONObject response) {
            dismissProgressBar();

            try {
                // A response without a "sessions" array throws here. It is logged, never saved, and
                // the retry button is shown.
                sessions = JSONParser.getSessions(response
                        .getJSONArray("sessions"));

                // save the data
                data.save(response);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException");
                showRetryButton();
                return;
            }

            // A null list of sessions shows the retry button. An empty list shows a toast instead.
            if (list == null || sessions == null) {
                showRetryButton();
            } else if (sessions.isEmpty()) {
                Toast.makeText(getActivity(), "No sessions to show.",
                        Toast.LENGTH_SHORT).show();
            } else {
                list.setAdapter(new SessionsListAdapter(LayoutInflater
                        .from(getActivity()), sessions));
                list.setOnItemClickListener(this);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // An auth failure logs the user out. Any other error shows the retry button, which
            // calls refresh.
            if (error instanceof AuthFailureError) {
                AuthorizationUtils.logout(getActivity());
            } else {
                showRetryButton();
            }
        }

        /**
         * These three methods each leave exactly one of list, progress bar and retry button
         * visible.
         */
        private void initProgressBar() {
            list.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            btnTryAgain.setVisibility(View.GONE);
        }

        private void dismissProgressBar() {
            progress.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            btnTryAgain.setVisibility(View.GONE);
        }

        private void showRetryButton() {
            btnTryAgain.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
        }

        private void sendRequest() {
            initProgressBar();

            // create the "data" object, which query the server for data
            data = new Data(getActivity(), Data.DataType.HORSE_SESSIONS, this, this,
                    new String[] { horseId });

            // check if there's data in the cache
            // if there is, parse it
            JSONObject res = data.getData();
            if (res != null) {
                onResponse(res);
            }
        }

        /**
         * Refresh the data
         */
        public void refresh() {
            // The retry button only exists after onCreateView, and onViewCreated has already
            // created data by then, so data is set.
            initProgressBar();
            data.getData(true);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // position indexes sessions, the same list handed to the adapter.
            Session session = sessions.get(position);
            Intent intent = new Intent(getActivity(),
                    ExtendedSessionActivity_.class);
            intent.putExtra("sessionId", session.getExternalId());
            // The session's horse, rider and track must all be non-null, or building the intent
            // throws.
            intent.putExtra("horseId", session.getHorse().getExternalId());

            intent.putExtra("horseName",session.getHorse().getName());
            intent.putExtra("riderName", session.getRider().getFullName());
            intent.putExtra("trackName", session.getTrack().name);

            startActivity(intent);
        }
    }
}
