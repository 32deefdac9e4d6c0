/*
 * Drives one timed session screen: the Start/End button starts SessionService with the start time,
 * horse and track, binds to it, and runs an on-screen clock. While the screen is resumed, the
 * service's speed, heart rate, split times and validity arrive as local broadcasts, and each new
 * connection copies the service's current values into the views. Ending the session takes the
 * finished session and horse from the service and posts them through the application's Volley
 * queue, with this activity as both response listeners. The user must be loaded in onResume before
 * broadcasts or the connection arrive, since every speed shown is converted through the user's
 * settings.
 */
package com.alrezo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.adapters.PositionInfoAdapter;
import com.alrezo.app.AlreZoApplication;
import com.alrezo.model.Horse;
import com.alrezo.model.Session;
import com.alrezo.model.User;
import com.alrezo.model.track.Track;
import com.alrezo.requests.session.SaveActiveSessionRequest;
import com.alrezo.service.PositionInfo;
import com.alrezo.service.SessionService;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements both Volley listener interfaces so one object can be handed to
 * SaveActiveSessionRequest for success and failure.
 */
public class NewSessionActivity extends Activity implements Response.Listener<JSONObject>, Response.ErrorListener
{
  /**
   * Extra key under which split-time broadcasts carry an array of PositionInfo.
   */
  private static final String POSITION_INFOS = "PositionInfo";
  private static final String TAG = "NewSessionActivity";

  /**
   * Clock redraw interval in milliseconds passed to postDelayed, so the displayed seconds lag wall
   * time by at most about a tenth of a second.
   */
  private static final int REFRESH_RATE = 100;
  /**
   * Wall-clock milliseconds at which the current session began, set on Start or read back from the
   * running service.
   */
  private long startTime = 0;
  private long elapsedTime;
  private User user;
  private TextView labelSpeed, labelSpeedMax;
  private TextView txtHeartRate, txtSpeed, txtTime, txtMaxSpeed;
  private AlertDialog retryDialog, confirmationDialog;

  // runs without a timer by reposting this handler at the end of the runnable
  private Handler handler = new Handler();
  /**
   * Replaced each time the clock starts; the old instance is removed from the handler first so two
   * reposting loops never run at once.
   */
  private Runnable startTimer;

  private Button btnStartEndSession;
  private ListView listSplitTimes;

  private ArrayAdapter<PositionInfo> adapter;
  private ArrayList<PositionInfo> values;
  /**
   * Set after End from the service, or from restored state; non-null means a finished session that
   * still has to be saved, and onResponse clears it.
   */
  private Session session;
  private Horse horse;
  private Track track;

  private ProgressDialog progress;
  private SessionService sessionService;
  /**
   * True from each bindService call until onPause unbinds, kept apart from sessionService because
   * that is only set once the connection callback arrives.
   */
  private boolean bound;
  private RequestQueue queue;

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // These keys must match the ones read in onRestoreInstanceState.
    outState.putLong("startTime", startTime);
    outState.putSerializable("session", session);
    outState.putSerializable("horse", horse);
    outState.putSerializable("user", user);
    outState.putSerializable("track", track);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    this.startTime = savedInstanceState.getLong("startTime");
    this.session = (Session) savedInstanceState.getSerializable("session");
    this.horse = (Horse) savedInstanceState.getSerializable("horse");
    this.user = (User) savedInstanceState.getSerializable("user");
    this.track = (Track) savedInstanceState.getSerializable("track");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // On first creation only horse and track come from the launching intent; on recreation all
    // five fields come from the bundle and the intent extras are ignored.
    if (savedInstanceState != null)
    {
      Log.d(TAG, "Instance not empty, restoring state");
      // Called here so fields are set before the views are built.
      onRestoreInstanceState(savedInstanceState);
    }
    else
    {
      if (getIntent().getExtras() != null)
      {
        Bundle b = getIntent().getExtras();
        horse = (Horse) b.getSerializable("horse");
        track = (Track) b.getSerializable("track");
      }
    }

    setContentView(R.layout.activity_new_session);
    setupActionBar();
    btnStartEndSession = (Button) findViewById(R.id.btnStartEndSession);
    btnStartEndSession.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        // While the service is not bound, a press always takes the start branch, even if a session
        // is running in the service.
        if (sessionService != null && sessionService.isStarted())
        {
          Log.d(TAG, "Finishing session...");
          // finishSession runs before session and horse are read, so the save request carries the
          // service's finished session.
          sessionService.finishSession();
          session = sessionService.getSession();
          horse = sessionService.getHorse();

          // Shows the progress dialog, and sends only when both session and horse are present.
          saveSession();
          handler.removeCallbacks(startTimer);
          btnStartEndSession.setText(R.string.txt_start_session);
        }
        else
        {
          btnStartEndSession.setText(R.string.txt_end_session);
          // Captured once and passed to the service, which later hands it back in
          // onServiceConnected so the clock survives recreation.
          startTime = System.currentTimeMillis();
          handler.removeCallbacks(startTimer);
          startTimer = new Runnable()
          {
            @Override
            public void run()
            {
              // For a start of 1,000,000 and a current time of 1,125,400, elapsed is 125,400 ms,
              // shown as "02:05".
              elapsedTime = System.currentTimeMillis() - startTime;
              updateTime(elapsedTime);
              handler.postDelayed(this, REFRESH_RATE);
            }
          };
          // A delay of 0 draws the first value at once instead of after one interval.
          handler.postDelayed(startTimer, 0);

          Intent service = new Intent(NewSessionActivity.this, SessionService.class);
          service.putExtra("startTime", startTime);

          Bundle b = new Bundle();
          b.putLong("startTime", startTime);
          b.putSerializable("horse", horse);
          b.putSerializable("track", track);
          service.putExtras(b);
          // Started as well as bound, so the service keeps running after unbinding and
          // isSessionServiceRunning can find it later.
          startService(service);
          // Not bound yet when the service was not running at onCreate/onResume; End needs it.
          if (sessionService == null)
          {
            bindService(service, mConnection, Context.BIND_AUTO_CREATE);
            bound = true;
          }
          Log.d(TAG, "Service started");
          // Stays disabled until the service broadcasts SessionActivitySessionValid or a
          // connection reports isValid.
          hideButton();
        }
      }
    });
    txtHeartRate = (TextView) findViewById(R.id.txtHeartRate);
    txtSpeed = (TextView) findViewById(R.id.txtSpeed);
    txtMaxSpeed = (TextView) findViewById(R.id.txtMaxSpeed);
    txtTime = (TextView) findViewById(R.id.txtTime);
    labelSpeed = (TextView) findViewById(R.id.lblSpeedUnit);
    labelSpeedMax = (TextView) findViewById(R.id.lblSpeedUnitMax);
    listSplitTimes = (ListView) findViewById(R.id.listSplitTimes);
    values = new ArrayList<PositionInfo>();
    adapter = new PositionInfoAdapter(this, R.layout.list_item_position_info, values);
    listSplitTimes.setAdapter(adapter);
    // Puts placeholders in the views before any service data arrives.
    reset();

    // Binds only to a service that is already running; a fresh screen binds when Start is pressed.
    if (isSessionServiceRunning())
    {
      Log.d(TAG, "Service is running");
      Intent intent = new Intent(this, SessionService.class);
      bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
      bound = true;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.new_session, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;
    switch (item.getItemId())
    {
      // Both Up and the stop item go through the confirmation, so leaving the screen never
      // silently drops a running session.
      case android.R.id.home:
        showConfirmationDialog();
        break;

      case R.id.action_stop_session:
        showConfirmationDialog();
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  private void setupActionBar()
  {
    getActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void hideButton()
  {
    btnStartEndSession.setEnabled(false);
  }

  private void showButton()
  {
    btnStartEndSession.setEnabled(true);
  }

  @Override
  protected void onPause()
  {
    Log.d(TAG, "OnPause");
    // Paired with the registration in onResume, so no broadcast reaches the receiver while user is
    // null.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

    // Unbinds once whatever was bound, connected or not; the service is bound again on resume.
    if (bound)
    {
      unbindService(mConnection);
      bound = false;
      sessionService = null;
    }

    if (retryDialog != null)
    {
      retryDialog.dismiss();
    }

    if (confirmationDialog != null)
    {
      confirmationDialog.dismiss();
    }

    // Cancels pending save requests tagged with this activity; onResume sends a session that is
    // not saved yet again, under a new progress dialog.
    queue.cancelAll(this);
    if (progress != null)
    {
      dismissProgressBar();
    }
    // Reloaded from preferences in onResume.
    user = null;
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    Log.d(TAG, "OnDestroy");
    if (sessionService != null)
    {
      sessionService.isStarted();
    }
    // The clock reposts itself, so it would run on after the screen is gone.
    handler.removeCallbacks(startTimer);
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    Log.d(TAG, "Back is pressed");
    showConfirmationDialog();
  }

  @Override
  protected void onResume()
  {
    Log.d(TAG, "OnResume");
    // Queue and user are fetched on every resume before anything below uses them; saveSession
    // needs the queue.
    queue = ((AlreZoApplication) getApplicationContext()).getQueue();
    user = ClockitPreferences.getActiveUser(getApplicationContext());
    // Unit labels follow the active user's velocity setting, matching the conversion used for the
    // numbers.
    labelSpeed.setText(user.getSettings().getVelocityDisplayCode());
    labelSpeedMax.setText(user.getSettings().getVelocityDisplayCode());

    IntentFilter filter = new IntentFilter();
    filter.addAction("SessionActivityData");
    filter.addAction("SessionActivitySplitTimes");
    filter.addAction("SessionActivitySessionValid");
    // The three actions handled by receiver.
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

    // onPause unbound the service, so it is bound again here if it is still running.
    if (isSessionServiceRunning())
    {
      Log.d(TAG, "Service is running");
      Intent intent = new Intent(this, SessionService.class);
      bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
      bound = true;
    }
    // A finished session whose save onPause cancelled, or that a recreated screen restored.
    if (session != null)
    {
      saveSession();
    }
    super.onResume();
  }

  private BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("SessionActivityData".equals(action))
      {
        // Missing extras give speed 0 and heart rate -1, which setHeartRateTxt shows as "--".
        double speed = intent.getDoubleExtra("speed", 0);
        double maxSpeed = intent.getDoubleExtra("maxSpeed", 0);
        int heartrate = intent.getIntExtra("heartrate", -1);

        Double conSpeed = user.getSettings().convertSpeedToUserSettings(speed);
        txtSpeed.setText(round(conSpeed) + "");

        Double convMaxSpeed = user.getSettings().convertSpeedToUserSettings(maxSpeed);
        txtMaxSpeed.setText(round(convMaxSpeed) + "");

        setHeartRateTxt(heartrate);
      }
      else if ("SessionActivitySplitTimes".equals(action))
      {
        // Replaces the whole list with the service's array rather than appending, so the rows
        // match the service's order.
        PositionInfo[] arr = (PositionInfo[]) intent.getSerializableExtra(POSITION_INFOS);
        values.clear();
        for (int i = 0; i < arr.length; i++)
        {
          values.add(arr[i]);
        }
        adapter.notifyDataSetChanged();
      }
      else if ("SessionActivitySessionValid".equals(action))
      {
        showButton();
      }
    }
  };

  private void updateTime(double time)
  {
    txtTime.setText(calculateTimeMinutes(time));
  }

  private void setHeartRateTxt(int heartrate)
  {
    if (heartrate == -1)
    {
      txtHeartRate.setText("--");
    }
    else
    {
      txtHeartRate.setText(heartrate + "");
    }
  }

  /**
   * Formats milliseconds as minutes and seconds, each padded to two digits. 65,000 gives 1 minute
   * 5 seconds, "01:05"; 500 truncates to 0 seconds, "00:00". Minutes are not wrapped into hours:
   * 6,000,000 gives "100:00".
   */
  private String calculateTimeMinutes(double time)
  {
    String result = "";
    if (time == 0)
    {
      result = "00:00";
    }
    else
    {
      String currentSeconds = "00";
      String currentMinutes = "00";
      // The cast applies to time before dividing, so integer division drops the sub-second part.
      long seconds = (long) time / 1000;
      long minutes = seconds / 60;
      seconds = seconds % 60;
      if (seconds != 0)
      {
        currentSeconds = String.valueOf(seconds);
        if (seconds > 0 && seconds < 10)
        {
          currentSeconds = "0" + currentSeconds;
        }
      }
      if (minutes != 0)
      {
        currentMinutes = String.valueOf(minutes);
        if (minutes > 0 && minutes < 10)
        {
          currentMinutes = "0" + currentMinutes;
        }
      }
      result = currentMinutes + ":" + currentSeconds;
    }
    return result;
  }

  /**
   * Clears only the views and split list; the clock and the service are left as they are.
   */
  private void reset()
  {
    txtHeartRate.setText("--");
    txtMaxSpeed.setText("--");
    txtSpeed.setText("--");
    txtTime.setText("00:00");
    values.clear();
    adapter.notifyDataSetChanged();
    btnStartEndSession.setText(R.string.txt_start_session);
  }

  private ServiceConnection mConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      Log.d(TAG, "OnServiceConnected");
      sessionService = ((SessionService.MyBinder) service).getService();
      // Broadcasts sent while the receiver was unregistered are lost, so a running session's clock
      // and values are rebuilt from the service's own state here.
      if (sessionService.isStarted())
      {
        // Using the service's start time, not a new one, keeps elapsed time continuous across
        // pauses and recreation.
        startTime = sessionService.getStartTime();
        Log.v(TAG, "Start Time: " + startTime);
        handler.removeCallbacks(startTimer);
        startTimer = new Runnable()
        {
          @Override
          public void run()
          {
            elapsedTime = System.currentTimeMillis() - startTime;
            updateTime(elapsedTime);
            handler.postDelayed(this, REFRESH_RATE);
          }
        };
        handler.postDelayed(startTimer, 0);

        Double convSpeed = user.getSettings().convertSpeedToUserSettings(sessionService.getSpeed());
        txtSpeed.setText(round(convSpeed) + "");

        Double convMaxSpeed = user.getSettings().convertSpeedToUserSettings(sessionService.getMaxSpeed());
        txtMaxSpeed.setText(round(convMaxSpeed) + "");

        setHeartRateTxt(sessionService.getHeartrate());

        List<PositionInfo> pis = sessionService.getPositionInfos();
        values.clear();
        for (PositionInfo pi : pis)
        {
          values.add(pi);
        }
        adapter.notifyDataSetChanged();

        // Validity decides whether End can be pressed.
        if (sessionService.isValid())
        {
          showButton();
        }
        else
        {
          hideButton();
        }
        btnStartEndSession.setText(R.string.txt_end_session);
      }
      else
      {
        btnStartEndSession.setText(R.string.txt_start_session);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Called by the system only when the connection is lost unexpectedly; onPause clears this
      // field itself.
      sessionService = null;
    }
  };

  @Override
  public void onErrorResponse(VolleyError error)
  {
    // An auth failure closes the progress dialog and logs out; any other error goes to the retry
    // dialog, which closes the progress dialog itself.
    if (error instanceof AuthFailureError)
    {
      dismissProgressBar();
      AuthorizationUtils.logout(this);
    }
    else
    {
      showRetryDialog();
    }
  }

  @Override
  public void onResponse(JSONObject response)
  {
    // On success the progress dialog closes and the screen is cleared for the next session; the
    // saved session is not sent again.
    dismissProgressBar();
    session = null;
    btnStartEndSession.setText(R.string.txt_start_session);
    showToast("Session saved successfully");
    reset();
  }

  /**
   * Opens a new progress dialog before the null check; onResponse or onErrorResponse closes it
   * after a send.
   */
  private void saveSession()
  {
    initProgressBar();
    if (session != null && horse != null)
    {
      // The activity serves as context, success listener and error listener.
      JsonObjectRequest req = new SaveActiveSessionRequest(this, this, this, session, horse.getExternalId());
      // The tag lets onPause cancel this request through queue.cancelAll(this), so no callback
      // arrives while the screen is paused; onResume sends it again.
      req.setTag(this);
      queue.add(req);
    }
  }

  private void discardSession()
  {
    // The service is told to discard only when it reports a started session; the screen is reset
    // and the clock stopped either way.
    if (sessionService != null && sessionService.isStarted())
    {
      sessionService.discardSession();
    }
    reset();
    handler.removeCallbacks(startTimer);
  }

  private void showToast(String text)
  {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }

  private void initProgressBar()
  {
    // Each call creates a fresh dialog and overwrites the reference, so dismissProgressBar closes
    // only the latest one.
    progress = new ProgressDialog(this, 0);
    progress.setMessage("Saving session...");
    Utility.initAndShowProgressDialog(progress);
  }

  private void dismissProgressBar()
  {
    // Requires progress to be set, which happens only in initProgressBar via saveSession.
    progress.dismiss();
  }

  private double round(double num)
  {
    // Rounds to one decimal place: 7.86 becomes 78.6, rounds to 79, giving 7.9.
    return Math.round(num * 10) / 10.0;
  }

  private boolean isSessionServiceRunning()
  {
    boolean serviceRunning = false;
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    // Matches running services by class name, so it finds SessionService whether or not this
    // activity is bound to it.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
    {
      if (SessionService.class.getName().equals(service.service.getClassName()))
      {
        serviceRunning = true;
        break;
      }
    }
    return serviceRunning;
  }

  private void showConfirmationDialog()
  {
    // A bound service with no started session lets the screen close without asking; when the
    // service is not bound, the dialog is shown.
    if (sessionService != null && !sessionService.isStarted())
    {
      Log.i(TAG, "NOT STARTED");
      Intent upIntent = NavUtils.getParentActivityIntent(this);
      // REORDER_TO_FRONT brings an existing parent instance forward rather than stacking a new
      // one.
      upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(upIntent);
      finish();
      return;
    }
    confirmationDialog = new AlertDialog.Builder(this).setMessage("Are you sure you want to discard current session?")
        .setNegativeButton("No", new android.content.DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        }).setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Discards before navigating so the service stops the session before this screen
            // finishes.
            discardSession();
            Intent upIntent = NavUtils.getParentActivityIntent(NewSessionActivity.this);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(upIntent);
            finish();
          }
        }).create();
    confirmationDialog.show();
  }

  private void showRetryDialog()
  {
    dismissProgressBar();
    // Not cancelable, so the user must choose: Cancel finishes the screen with the session
    // unsaved, and Try again resends with a new progress dialog.
    retryDialog = new AlertDialog.Builder(this).setMessage("Saving session failed. Please try again.")
        .setCancelable(false).setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            finish();
          }
        }).setPositiveButton("Try again", new android.content.DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            saveSession();
          }
        }).create();
    retryDialog.show();
  }
}
