/*
 * Extends the sensor service into a timed recording session that clients reach by binding through
 * MyBinder. A start command with a non-zero startTime takes a wake lock, builds the session state
 * and posts a start request to the server. After that, each better GPS fix stamped at or after
 * startTime becomes a Record, and when PositionHistory reports one, a Crossing as well. Records
 * and crossings go into a buffer that is posted in batches of five, crossings are grouped into
 * runs, and local broadcasts report speed, split times and validity. finishSession or
 * discardSession then ends the session on the server.
 */
package com.alrezo.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.app.AlreZoApplication;
import com.alrezo.model.ActiveSession;
import com.alrezo.model.ActiveSessionUpdate;
import com.alrezo.model.ActiveSessionUpdates;
import com.alrezo.model.Crossing;
import com.alrezo.model.Horse;
import com.alrezo.model.Record;
import com.alrezo.model.Run;
import com.alrezo.model.Session;
import com.alrezo.model.User;
import com.alrezo.model.track.Track;
import com.alrezo.requests.session.EndActiveSessionRequest;
import com.alrezo.requests.session.SendActiveSessionUpdatesRequest;
import com.alrezo.requests.session.StartSessionRequest;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.LocationUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Service used for collecting and sending data related to a session.
 */
public class SessionService extends SensorService implements TextToSpeech.OnInitListener, Response.Listener<JSONObject>, Response.ErrorListener {
    private static final String TAG = "SessionService";

    // MyBinder
    private final IBinder binder = new MyBinder();
    /**
     * Current speed in km/h, converted from the fix's m/s value.
     */
    private double speed;
    private double maxSpeed;

    private TextToSpeech tts;
    private PowerManager.WakeLock wakeLock;

    /**
     * Session start as epoch milliseconds, taken from the start intent; 0 means no session is set
     * up.
     */
    private long startTime;
    private PositionHistory history;
    private Session session;
    /**
     * Becomes true once the first run that ends on a finish line is completed.
     */
    private boolean valid;
    private Track track;
    private User user;
    private Run run;

    // Used for network calls
    private RequestQueue queue;
    /**
     * Buffer of pending server updates, guarded by its own monitor in updateSession and
     * postUpdates.
     */
    private ActiveSessionUpdates updates;

    private List<PositionInfo> positionInfos;

    private ActiveSession activeSession;
    private Horse horse;
    /**
     * True until the first fix arrives, which fixes the GPS-to-system clock offset for the rest of
     * the service's life.
     */
    private boolean first;
    /**
     * System time minus GPS time in milliseconds, used by timeGpsToLocal when elapsed-realtime
     * timestamps are not available.
     */
    private long difference;

    /**
     * The buffer is posted when its size reaches exactly this count.
     */
    private static final int UPDATES_CACHE_SIZE = 5;

    /**
     * Set by discardSession; the next server response then cancels this service's requests and
     * resets the state.
     */
    private boolean discarded;

    // When supported, location timestamps are derived from Location.getElapsedRealtimeNanos
    // relative to the device start time instead of the GPS time.
    private boolean isElapsedRealTimeSupported;
    private long deviceStartTime;

    public SessionService() {
        positionInfos = new ArrayList<PositionInfo>();
        discarded = false;
        isElapsedRealTimeSupported = false;
    }

    @Override
    public void onCreate() {
        // The parent runs first, so sensors and GPS are registered before the session fields are
        // prepared.
        super.onCreate();

        Log.d(TAG, "OnCreate");

        first = true;

        // TextToSpeech starts asynchronously and reports back through onInit; it is handed to
        // PositionHistory when crossings are detected.
        tts = new TextToSpeech(this, this);
        tts.setSpeechRate(1f);

        // Set initial values
        mHeartrate = -1;
        isElapsedRealTimeSupported = false;

        // getElapsedRealtimeNanos exists from API 17 on. Example: currentTimeMillis 1,000,000 and
        // elapsedRealtime 400,000 give deviceStartTime 600,000. A fix with 450,000,000,000 ns
        // since boot is then stamped 600,000 + 450,000 = 1,050,000 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isElapsedRealTimeSupported = true;
            // Calculate the device start time of in millis
            deviceStartTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        }

        // The shared Volley queue comes from the application object, which must be an
        // AlreZoApplication.
        queue = ((AlreZoApplication) getApplicationContext()).getQueue();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onInit(int status) {
        Log.i(TAG, "OnInit Text to speech");
        if (status == TextToSpeech.SUCCESS) {
            // A missing or unsupported language is only logged; tts stays in use either way.
            int result = tts.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "This Language is not supported for text to speach");
            }
        } else {
            Log.e(TAG, "Initilization text to speach Failed!");
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "OnDestroy");
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        // Clearing started stops the recording of accelerometer samples and fixes. All requests
        // tagged with this service are then cancelled.
        started = false;

        // Cancel all queued and ongoing calls to the API
        queue.cancelAll(this);

        // The wake lock may already have been released by stopSession.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.v(TAG, "On Start Command");
        long st = 0;
        // With no intent, st stays 0 and no session starts.
        if (intent != null) {
            st = intent.getLongExtra("startTime", 0);
        }

        // Only a non-zero start time starts a session. A second such command replaces all session
        // state and takes a new wake lock.
        if (st != 0) {
            // The list is created before started is set, so onSensorChanged never appends to null.
            mAccelerometerData = new ArrayList<AccelerometerData>();
            startTime = st;

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; stopSession releases
            // it when the session is finished or discarded, and onDestroy otherwise.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Heartbeat Wakelock");
            // The lock is taken without a timeout and is held until stopSession or onDestroy
            // releases it.
            wakeLock.acquire();

            // For initialization
            valid = false;
            // The horse extra must be present, because startSession, stopSession and postUpdates
            // all read its external id.
            horse = (Horse) intent.getSerializableExtra("horse");
            track = (Track) intent.getSerializableExtra("track");
            user = ClockitPreferences.getActiveUser(this);
            // Every session's update batches carry a new random identifier.
            updates = new ActiveSessionUpdates(UUID.randomUUID().toString());
            history = new PositionHistory(track);

            // Set before startSession, so fixes delivered from now on are recorded.
            started = true;

            Log.i(TAG, "clockit Session started");
            Log.v(TAG, "Start time: " + startTime);

            // Create session and post to server
            startSession();

            // Create a session for gathering location and after posting to server the information
            session = new Session(startTime, ClockitPreferences.getActiveUser(this), horse, track);
            // The first run starts empty and is filled by crossings in onLocationChanged.
            run = new Run();
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it, so an
        // interrupted session is not resumed.
        return Service.START_NOT_STICKY;
    }

    /**
     * The end request is sent at once, but the state is reset only when onResponse sees the
     * discarded flag.
     */
    public void discardSession() {
        discarded = true;

        // End the active session
        stopSession();

        started = false;
        Log.e(TAG, "Session discarded");
    }

    /**
     * The order matters: stop recording, close the session locally, flush the buffered updates,
     * then queue the end request and reset.
     */
    public void finishSession() {
        started = false;

        Log.e(TAG, "Session stopped");
        session.setEndTime(System.currentTimeMillis());
        session.setAccelerometerData(mAccelerometerData);
        // The run in progress is kept when it has at least one leg.
        if (run.getCrossings().size() > 1) {
            session.addRun(run);
        }

        // Send the remaining updates to the server
        postUpdates();

        // End the active session
        stopSession();
        // Session, run, history and the update buffer stay in place; the next start command
        // replaces them.
        resetSession();
    }

    /**
     * Reset the session state.
     */
    public void resetSession() {
        Log.d(TAG, "Reset session");
        startTime = 0;
        positionInfos = new ArrayList<PositionInfo>();
        maxSpeed = 0;
        speed = 0;
        discarded = false;
    }

    /**
     * startTime is sent as a BigDecimal. The request is tagged with this service so that
     * cancelAll(this) can drop it, and the service handles both the response and the error.
     */
    private void startSession() {
        activeSession = new ActiveSession(horse, user.getId(), track, new BigDecimal(startTime));
        JsonObjectRequest req = new StartSessionRequest(this, this, this, activeSession, horse.getExternalId());
        req.setTag(this);
        queue.add(req);
    }

    private void stopSession() {
        // activeSession comes from startSession, so this needs a session started by
        // onStartCommand.
        JsonObjectRequest req = new EndActiveSessionRequest(this, this, this, horse.getExternalId(), activeSession.getActiveSessionId());
        req.setTag(this);
        queue.add(req);

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onLocationChanged(Location location) {
        // The offset is taken from the first fix even when no session is running yet.
        if (first) {
            difference = getGpsTimeDifference(location.getTime());
            first = false;
        }

        // LocationUtils decides whether a fix beats the current best one; bestLocation is updated
        // even outside a session.
        if (LocationUtils.isBetterLocation(location, bestLocation)) {
            bestLocation = location;

            if (started) {
                long time = getImprovedTimestamp(location);

                // Fixes stamped before the session start are dropped.
                if (time >= startTime) {
                    Crossing crossing = history.getCrossingNew(location, tts, time);
                    if (crossing != null) {
                        Log.i(TAG, "Crossing");
                        updateSession(new ActiveSessionUpdate(crossing));
                        // The split-time list is replaced by the history's latest one and
                        // broadcast.
                        positionInfos = history.getPositionInfos();
                        notifySessionActivitySplitTime(positionInfos);

                        run.add(crossing);
                        // Example: crossings finish A, then B, then finish C. At A the run holds
                        // one crossing and is not added. At C it holds three, so it is added to
                        // the session and a new run begins holding C.
                        if (crossing.timingPoint.finishLine && run.getCrossings().size() > 1) {
                            session.addRun(run);

                            // Start a new run from the same finish crossing, so it keeps its first leg
                            run = new Run();
                            run.add(crossing);

                            valid = true;
                            notifySessionActivitySessionValid();
                        }
                    }
                    Log.d(TAG, "Record");
                    // The Record uses the fix's own getTime, not the adjusted timestamp computed
                    // above.
                    Record record = getRecord(location);
                    session.addRecord(record);
                    updateSession(new ActiveSessionUpdate(record));

                    // The speed is converted from m/s, and maxSpeed keeps the highest value seen
                    // since the last reset.
                    updateSpeed(location.getSpeed());
                    notifySessionActivityData();
                }
            }
        }
    }

    /**
     * Fetch the timestamp
     *
     * @param location
     * @return a timestamp as unix epoch in millis.
     */
    @SuppressLint("NewApi")
    private long getImprovedTimestamp(final Location location) {
        // Nanoseconds are divided by 1,000,000 to give milliseconds, which are added to the boot
        // time in epoch milliseconds.
        return isElapsedRealTimeSupported ?
                deviceStartTime + location.getElapsedRealtimeNanos() / 1000000 : timeGpsToLocal(location.getTime());
    }

    /**
     * Calculates the difference between the system time and GPS time
     *
     * @param gpsTime
     * @return difference in millis
     */
    private long getGpsTimeDifference(long gpsTime) {
        // The result is positive when the system clock is ahead of GPS time.
        return System.currentTimeMillis() - gpsTime;
    }

    /**
     * Convert GPS time to System time
     *
     * @param gps gps time
     * @return system time in millis
     */
    private long timeGpsToLocal(long gps) {
        // Example: a difference of 2,000 and a GPS time of 1,000,000 give 1,002,000.
        return difference + gps;
    }

    private void updateSpeed(double s) {
        speed = convertSpeedToKph(s);

        if (speed > maxSpeed) {
            maxSpeed = speed;
        }
    }

    private double convertSpeedToKph(double speed) {
        // Converts m/s to km/h: 10 m/s becomes 36 km/h.
        return speed * 3.6;
    }

    private Record getRecord(Location location) {
        double al = location.getAltitude();
        double be = location.getBearing();
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        double sp = getSpeedInKilometersPerHour(location.getSpeed());
        double ha = location.getAccuracy();
        double va = 0; // Vertical accuracy is not set
        long ts = location.getTime();
        // Stored as -1 when no heart rate is available.
        double hr = mHeartrate;
        return new Record(al, be, hr, ha, lat, lon, sp, va, ts);
    }

    private static double getSpeedInKilometersPerHour(double speed) {
        return speed * 3.6;
    }

    private void updateSession(ActiveSessionUpdate data) {
        Log.i(TAG, "Update session");

        int updatesSize = 0;
        // The size is read under the lock; postUpdates takes the same lock again to send and
        // clear.
        synchronized (updates) {
            updates.add(data);
            updatesSize = updates.size();
        }
        // Because postUpdates clears the buffer, it refills from zero and is flushed each time it
        // reaches five.
        if (updatesSize == UPDATES_CACHE_SIZE) {
            Log.v(TAG, "Sending updates to server");
            postUpdates();
        }

        Log.i(TAG, "Size: " + updatesSize);
    }

    private void postUpdates() {
        synchronized (updates) {
            // The batch is built from the buffer while the lock is held, and only then is the
            // buffer cleared, so updates added concurrently wait for the next batch.
            JsonObjectRequest req = new SendActiveSessionUpdatesRequest(this, this, this, new ActiveSessionUpdates(updates), horse.getExternalId(), activeSession.getActiveSessionId());
            req.setTag(this);
            queue.add(req);
            updates.clear();
        }
    }

    private void notifySessionActivitySessionValid() {
        // Receivers register for these action strings through LocalBroadcastManager, so the
        // broadcasts stay inside the app.
        Intent i = new Intent("SessionActivitySessionValid");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    protected void notifySessionActivityData() {
        Intent i = new Intent("SessionActivityData");
        i.putExtra("speed", speed);
        i.putExtra("maxSpeed", maxSpeed);
        // -1 here means no heart-rate reading.
        i.putExtra("heartrate", mHeartrate);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void notifySessionActivitySplitTime(List<PositionInfo> positionInfos) {
        Intent in = new Intent("SessionActivitySplitTimes");

        // Split times are sent as an array extra under the key "PositionInfo".
        PositionInfo[] arr = positionInfos.toArray(new PositionInfo[positionInfos.size()]);
        in.putExtra("PositionInfo", arr);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the live list that crossings replace and resetSession empties.
     */
    public List<PositionInfo> getPositionInfos() {
        return positionInfos;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getSpeed() {
        return speed;
    }

    public int getHeartrate() {
        return mHeartrate;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isValid() {
        return valid;
    }

    public Session getSession() {
        return session;
    }

    public Horse getHorse() {
        return horse;
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        // Failed requests are only logged and never retried.
        Log.e(TAG, e.toString());
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.w(TAG, "Response");
        Log.w(TAG, response.toString());

        // After a discard, the first response of any kind cancels every request tagged with this
        // service and resets the state.
        if (discarded) {
            // Cancel all network calls
            queue.cancelAll(this);
            resetSession();
        }
    }

    /**
     * Returns the service instance itself, so bound clients call its public methods directly.
     */
    public class MyBinder extends Binder {
        /**
         * Get the service from binder
         *
         * @return the service
         */
        public SessionService getService() {
            return SessionService.this;
        }
    }

    /**
     * Null until the first session starts; finishSession stores this same list in the session.
     */
    public ArrayList<AccelerometerData> getAccelerometerData() {
        return mAccelerometerData;
    }
}
