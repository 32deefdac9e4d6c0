/*
 * Lets the user choose a horse and a track, from their own lists or from a trainer's, before
 * starting a new session. Each list is loaded through a fresh Data object stored in the shared
 * data field, and onResponse dispatches on that object's type to a handler that parses the JSON
 * and shows a choice dialog. The trainers list sits between the two flows, and trainerSwitch
 * records whether it leads to a trainer's horses or tracks. A track pick is gathered in two steps,
 * own tracks and then tracks near the current-position marker, which the location client places on
 * the map. Next step asks for confirmation, then passes the chosen horse and track to the session
 * screen.
 */
package com.alrezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.model.Connection;
import com.alrezo.model.Connections;
import com.alrezo.model.Horse;
import com.alrezo.model.User;
import com.alrezo.model.track.Track;
import com.alrezo.model.track.TrackTimingPoint;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.BlueToothUtils;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Data;
import com.alrezo.utility.JSONParser;
import com.alrezo.utility.Utility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Both Volley listeners are this activity, so every load it starts reports back through onResponse
 * or onErrorResponse.
 */
public class NewSessionStep1Activity extends Activity implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = "NewSessionStep1";
	
	/**
	 * Request code used when opening the heart-rate pairing screen in openHeartrateActivity.
	 */
	private static final int REQUEST_CODE_HR_MONITOR = 6479;

	private TextView txtHorse, txtTrack;

	private Button btnHorses, btnTracks, btnNextStep;

	private AlertDialog retryDialog;

	private AlertDialog tracksDialog, nextStepDialog;

	private AlertDialog trainersDialog;

	private AlertDialog horsesDialog;

	/**
	 * Last parsed horse list, own or a trainer's; dialog item clicks index into it, so it must be
	 * the list the names were built from.
	 */
	private List<Horse> horses;

	private Horse horse;
	
	private List<Connection> trainers;
	
	/**
	 * Trainer picked in the trainers dialog; its id is the parameter of the trainer horse and
	 * track loads, and its first name titles their dialogs.
	 */
	private User trainer;
	
	/**
	 * Tracks offered for choice; handleTracks merges own and nearby tracks into it, while
	 * handleTrainersTracks replaces it outright.
	 */
	private List<Track> tracks = new ArrayList<Track>();

	/**
	 * Spinner for the current load, replaced by each initProgressBar; onResume reads whether it is
	 * still showing.
	 */
	private ProgressDialog progress;

	/**
	 * True when the trainers list was reached from the horse flow, false from the track flow; it
	 * picks the request that follows a trainer pick and the target of Back.
	 */
	private boolean trainerSwitch;

	private AlertDialog trainersHorsesDialog;

	private AlertDialog trainersTracksDialog;

	/**
	 * The most recent load; every send or refresh overwrites it, and onResponse reads its type, so
	 * responses are dispatched by whichever Data was created last.
	 */
	private Data data;

	private CameraUpdate cu;

	private GoogleMap map;

	/**
	 * Chosen track; together with horse it must be non-null before the next-step dialog is
	 * offered.
	 */
	private Track track;
	
	//TODO: counter is hack to make sure that nearby tracks request was sent, improve or remove
	private int counter = 0;
	
	/**
	 * Shows the last known location at once; when there is none, a single high-accuracy fix is
	 * requested and shown when it arrives.
	 */
	GooglePlayServicesClient.ConnectionCallbacks connectionCallback = new GooglePlayServicesClient.ConnectionCallbacks() {
		
		@Override
		public void onDisconnected() { }
		
		@Override
		public void onConnected(Bundle connectionHint) {
			Location currentLoc = mLocationClient.getLastLocation();
			if (currentLoc!=null) {
				updateMapViewport(new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude()));
				
			} else {
				
				LocationRequest mLocationRequest = LocationRequest.create();
				// Set the update interval
				mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				// Interval of 1000 ms with fastest 0, but setNumUpdates(1) ends the request after
				// the first fix.
				mLocationRequest.setInterval(1000);
				mLocationRequest.setFastestInterval(0);
				mLocationRequest.setNumUpdates(1);
				mLocationClient.requestLocationUpdates(mLocationRequest, new LocationListener(){
					@Override
					public void onLocationChanged(Location location) {
						updateMapViewport(new LatLng(location.getLatitude(), location.getLongitude()));
					}
				});
				
			}
			
		}
	};
	
	/*
	 * Resolve connection failure request code
	 */
	protected static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 10101;
	
	/**
	 * When Play services offers a resolution, it is started with
	 * CONNECTION_FAILURE_RESOLUTION_REQUEST; otherwise the error code is shown in a toast.
	 */
	GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {
		
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			if (result.hasResolution()) {
			    try {
			        // Start an Activity that tries to resolve the error
			        result.startResolutionForResult(NewSessionStep1Activity.this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			    } catch (IntentSender.SendIntentException e) {
			        Log.e(TAG, e.getMessage());
			    }
			} else {
			    Toast.makeText(NewSessionStep1Activity.this, "Connection to location services failed with reques code " + result.getErrorCode(), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Created in onCreate, connected in onStart and disconnected in onStop, so position updates
	 * only arrive while the activity is visible.
	 */
	private LocationClient mLocationClient;

	/**
	 * The only position source for the nearby tracks request; handleTracks reads it after the own
	 * tracks arrive.
	 */
	private Marker currentPositionMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_session_step1);

		setupActionBar();

		btnHorses = (Button) findViewById(R.id.btnHorses);
		btnTracks = (Button) findViewById(R.id.btnTracks);
		btnNextStep = (Button) findViewById(R.id.btnNextStep);

		btnHorses.setOnClickListener(this);
		btnTracks.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
		findViewById(R.id.btnHeartRate).setOnClickListener(this);

		txtHorse = (TextView) findViewById(R.id.txtHorse);
		txtTrack = (TextView) findViewById(R.id.txtTrack);

		// The map must exist before any location fix arrives, since updateMapViewport adds a
		// marker to it.
		initMap();

		initRetryDialog();

		BlueToothUtils.promptBluetooth(this);
		
		// The client is only built here; connecting is left to onStart.
		mLocationClient = new LocationClient(this, connectionCallback, connectionFailedListener);
	}
	
	@Override
	protected void onStart() {
		// Connecting before super.onStart means onConnected can move the camera as soon as the
		// activity is shown.
		mLocationClient.connect();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mLocationClient.disconnect();
	}

	private void initRetryDialog() {

		retryDialog = new AlertDialog.Builder(this)
				.setMessage("An error occurred while contacting the server.")
				.setCancelable(true)
				.setNeutralButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						initProgressBar();
						// Retry resends whatever the current data object describes, forcing a
						// request with getData(true).
						data.getData(true);
					}
				}).create();
	}

	/**
	 * Called from onPause so no dialog stays attached to a paused activity; null dialogs are
	 * skipped by dismissDialog.
	 */
	private void dismissAllDialogs() {
		dismissDialog(retryDialog);
		dismissDialog(tracksDialog);
		dismissDialog(nextStepDialog);
		dismissDialog(horsesDialog);
		dismissDialog(trainersDialog);
		dismissDialog(trainersHorsesDialog);
		dismissDialog(trainersTracksDialog);
	}

	private void dismissDialog(AlertDialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private void showRetryDialog() {
		retryDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		initMap();
		// A load that onPause cancelled still shows its spinner, so it is sent again.
		if (progress != null && progress.isShowing()) {
			data.getData(true);
		}
	}

	@Override
	protected void onPause() {

		// The spinner is deliberately not dismissed here, so onResume can tell that a load was
		// interrupted.
		dismissAllDialogs();
		
		if (data != null) {
			data.cancelAllRequests();
		}

		super.onPause();
	}

	@Override
	public void onResponse(JSONObject o) {
			
		// The type comes from the last created Data, so a response is read as whatever kind of
		// load was started most recently.
		switch ( data.getType()) {
		
		case HORSES: 
			handleHorses(o);
			dismissProgressBar(); break;
		case USER_HORSES:  
			handleTrainersHorses(o);
			dismissProgressBar(); break;
		case CONNECTIONS: 
			handleConnections(o);
			dismissProgressBar(); break;
		// Tracks responses leave the spinner alone because handleTracks may chain a nearby request
		// and decides itself when loading is finished.
		case TRACKS: case NEARBY_TRACKS: 
			handleTracks(o);
			break;
		case USER_TRACKS: 
			handleTrainersTracks(o);
			dismissProgressBar(); break;
		default:
			break;
		}

	}
	
	/**
	 * Two-stage gather driven by counter: at 0 the list is reset, each response adds its tracks
	 * and raises counter, and the second response shows the dialog. For example, own tracks A, B
	 * set counter to 1 and trigger a nearby request; nearby B, C add only C, counter becomes 2,
	 * and A, B, C are offered.
	 */
	private void handleTracks(JSONObject o) {
		
		if (counter==0) {
			tracks = new ArrayList<Track>();
		}		
		
		List<Track> responseTracks = new ArrayList<Track>(JSONParser.getTracks(o));
		
		// An empty result is saved as an empty JSON object instead of the response itself.
		if (responseTracks.isEmpty()) {
			data.save(new JSONObject());
			
		} else {
			data.save(o);
		}
		
		if (responseTracks != null) {
			if (tracks.isEmpty()) {
				tracks.addAll(responseTracks);
			} else {
				for (Track t : responseTracks) {
					// contains relies on Track's equals, so nearby tracks count as duplicates only
					// as far as that equality matches them.
					if (!tracks.contains(t)) {
						tracks.add(t);
					}
				}
			}
			counter+=1;
		}

		
		//check if nearby tracks request was sent
		if (counter==1) {
			
			if (currentPositionMarker!=null) {
				LatLng pos = currentPositionMarker.getPosition();
				// Latitude then longitude, both as strings, form the nearby request's parameters.
				sendNearbyTracksRequest(new String[]{String.valueOf(pos.latitude),String.valueOf(pos.longitude)});
			
			} else {
				
				// Without a position marker only own tracks have been gathered, no dialog is
				// shown, and dismissProgressBar resets the count.
				toast("No location available");
				dismissProgressBar();
				
			}
			
		} else if (counter==2) {
			
			dismissProgressBar();
			
			final int size = tracks.size();

			final String[] tracksStr = new String[size];

			for (int i = 0; i < size; i++) {
				tracksStr[i] = tracks.get(i).name;
			}

			AlertDialog.Builder tTBuilder = new AlertDialog.Builder(this);
			tTBuilder.setTitle("Choose Track: ")				
			.setNeutralButton("Refresh", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					refreshTracks();	
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();				
				}
			})
			.setPositiveButton("Trainers ...", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The trainers list is entered from the track flow, so a trainer pick will
					// load that trainer's tracks.
					trainerSwitch = false;
					sendTrainersRequest();
				}
			})
			.setItems(tracksStr, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Indexes the merged list, which matches the names array built just above.
					track = tracks.get(which);
					txtTrack.setText(track.name);

					renderMapSection();
					
					dialog.dismiss();
				}
			});
			
			tracksDialog = tTBuilder.create();
			tracksDialog.show();
			
			// Reset so the next tracks load starts again from the own-tracks stage.
			counter=0;
		}
	}
	
	/**
	 * Clears the map, including the position marker, draws the chosen track and then fits the
	 * camera to its timing points. The MarkerOptions built in the loop are used only for their
	 * positions; none is added to the map here.
	 */
	private void renderMapSection() {
		
		map.clear();

		track.updateMapWithTracks(map);

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		
		for (TrackTimingPoint p : track.timingPoints) {
			MarkerOptions marker = getTimingPointMarker(p);
			
			builder.include(marker.getPosition());
		}
		
		// Padding is 100 px around the bounds of the timing points. LatLngBounds.Builder.build
		// throws IllegalStateException if the track has no timing points, so such a track leaves
		// the camera where it is.
		if (!track.timingPoints.isEmpty()) {
			cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
			
			map.animateCamera(cu);
		}
		
		// Once a track is shown, the map is locked so the framed view cannot be panned or zoomed
		// away.
		disableMapGestures();
	}
	
	private void disableMapGestures() {
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
	}
	
	/**
	 * Prefers the point's intersection position and falls back to its plain position when that is
	 * null; the 0.5 anchor centres the icon on the point.
	 */
	private MarkerOptions getTimingPointMarker(TrackTimingPoint ttp) {

		LatLng markerPos = ttp.getIsecLatLng();
		
		if (markerPos == null) {
			markerPos = ttp.getLatLng();
		}
		
		MarkerOptions marker = new MarkerOptions().position(markerPos);

		marker.icon(BitmapDescriptorFactory.fromResource((R.drawable.circle_green_small)));
		marker.anchor(0.5f, 0.5f);
		
		return marker;
		
	}

	/**
	 * Replaces the track list with the trainer's tracks; an empty result sends the user back to
	 * the trainers list in track mode.
	 */
	private void handleTrainersTracks(JSONObject o) {
		tracks = JSONParser.getTracks(o);

		if (!tracks.isEmpty()) {
			data.save(o);

			final int size = tracks.size();

			final String[] tracksStr = new String[size];

			for (int i = 0; i < size; i++) {
				tracksStr[i] = tracks.get(i).name;
			}


			AlertDialog.Builder tTBuilder = new AlertDialog.Builder(this);

			trainersTracksDialog = tTBuilder.setTitle(trainer.getFirstName() + "'s tracks")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();				
						}
					})
					.setNeutralButton("Refresh", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							refreshTrainerTracks();
						}
					})
					.setPositiveButton("Back", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							trainerSwitch = false;
							sendTrainersRequest();
						}
					})
					.setItems(tracksStr, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Unlike a pick from the merged list, this only sets the field and
							// label; the map is not redrawn.
							setTrack(tracks.get(which));
							
							dialog.dismiss();
						}
					}).create();

			trainersTracksDialog.show();

		} else {
			toast("Trainer has no tracks available");
			dismissProgressBar();
			trainerSwitch = false;
			sendTrainersRequest();
		}
	}

	/**
	 * Shows the user's own horses; Trainers switches to the trainer flow with trainerSwitch set to
	 * true.
	 */
	private void handleHorses(JSONObject o) {

		horses = JSONParser.getHorses(o);

		if (!horses.isEmpty()) {
			data.save(o);

			int size = horses.size();

			String[] horsesStr = new String[size];

			for (int i = 0; i < size; i++) {
				horsesStr[i] = horses.get(i).getName();
			}

			final AlertDialog.Builder hBuilder = new AlertDialog.Builder(this);

			horsesDialog = hBuilder.setTitle("Your horses")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();				
						}
					})
					.setNeutralButton("Refresh", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							refresh(Data.DataType.HORSES);

						}
					})
					.setPositiveButton("Trainers ...", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							trainerSwitch = true;
							sendTrainersRequest();	
						}
					})
					.setItems(horsesStr, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setHorse(horses.get(which));
							dialog.dismiss();
						}
					}).create();

			horsesDialog.show();

		} else {
			// With no own horses, the flow moves straight on to the trainer list, for their horses.
			toast("No horses available");
			dismissProgressBar();
			trainerSwitch = true;
			sendTrainersRequest();
		}
	}

	/**
	 * Builds the trainer list from the connections and the user id, the second element returned by
	 * getSessionTokenAndUserId, and shows it with a Back button leading to the list it came from.
	 */
	private void handleConnections(JSONObject o) {
		
		Log.i(TAG, "Handle Connections");
		
		List<Connection> connections = JSONParser.getConnections(o); 

		if (connections !=null && !connections.isEmpty()) {
		
			Connections conns = new Connections(connections, ClockitPreferences.getSessionTokenAndUserId(this)[1]);
	
			trainers = conns.getTrainers();
			
			int size = trainers.size();
	
			if (size > 0) {
	
				if (trainerSwitch) {
					if (horsesDialog != null) {
						horsesDialog.dismiss();
					}
				} else {
					if (trainersTracksDialog != null) {
						trainersDialog.dismiss();
					}
				}
	
				String[] trainersStr = new String[size];
	
				for (int i = 0; i < size; i++) {
					User t = trainers.get(i).getUser();
					// Each trainer is shown as first name, space, last name, in the order
					// getTrainers returns them.
					trainersStr[i] = t.getFirstName() + " " + t.getLastName();
				}
	
				AlertDialog.Builder tBuilder = new AlertDialog.Builder(this);
	
				trainersDialog = tBuilder.setTitle("Trainers")
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();				
							}
						})
						.setNeutralButton("Refresh", new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								refresh(Data.DataType.CONNECTIONS);
	
							}
						})
						.setPositiveButton("Back", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Back reloads own horses or own tracks, depending on which flow
								// opened the trainers list.
								if (trainerSwitch) {
									sendHorsesRequest();
								} else {
									sendTracksRequest();
								}
	
							}
						})
						.setItems(trainersStr, new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Must be set before the request, since the trainer load reads
								// trainer.getId().
								trainer = trainers.get(which).getUser();
								
								if (trainerSwitch) {
									sendTrainersHorsesRequest();
								} else {
									sendTrainersTracksRequest(); 
								}
							}
	
						}).create();
	
				trainersDialog.show();
	
			} else {
				toast("No trainers available");
				dismissProgressBar();
			}
		} else {
			toast("No connections available");
			dismissProgressBar();
		}
	}

	/**
	 * Mirrors handleHorses for the chosen trainer; when the trainer has no horses, the trainers
	 * list is loaded again in horse mode.
	 */
	private void handleTrainersHorses(final JSONObject o) {
		horses = JSONParser.getHorses(o);

		if (!horses.isEmpty()) {

			data.save(o);

			final int size = horses.size();

			String[] horsesStr = new String[size];

			for (int i = 0; i < size; i++) {
				horsesStr[i] = horses.get(i).getName();
			}

			AlertDialog.Builder thBuilder = new AlertDialog.Builder(this);

			trainersHorsesDialog = thBuilder.setTitle(trainer.getFirstName() + "'s horses")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();				
						}
					})
					.setNeutralButton("Refresh", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							refreshTrainerHorses();
						}
					})
					.setPositiveButton("Back", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							trainerSwitch = true;
							sendTrainersRequest();
						}
					})
					.setItems(horsesStr, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setHorse(horses.get(which));
							dialog.dismiss();
						}
					}).create();

			trainersHorsesDialog.show();

		} else {
			toast("Trainer has no horses available");
			dismissProgressBar();
			trainerSwitch = true;
			sendTrainersRequest();
		}
	}

	public void setTrack(Track track) {
		this.track = track;
		txtTrack.setText(track.name);
	}

	public void setHorse(Horse horse) {
		this.horse = horse;
		txtHorse.setText(horse.getName());
	}

	/**
	 * An authentication failure logs the user out; any other error closes the spinner and offers
	 * Retry.
	 */
	@Override
	public void onErrorResponse(VolleyError e) {
		
		if (e instanceof AuthFailureError) {
			AuthorizationUtils.logout(this);
		} else {		
			
			Log.e(TAG, String.valueOf(e.getMessage()));
			
			// The count is kept, so a retried nearby request adds to the own tracks.
			progress.dismiss();
			showRetryDialog();
		}
	}

	/**
	 * Always forces a request with getData(true), while the send methods first try getData() and
	 * may get a result back at once.
	 */
	public void refresh(Data.DataType dataType) {
		
		initProgressBar();
		
		data = new Data(this, dataType, this, this);
		data.getData(true);
	}

	public void refreshTrainerHorses() {
		
		initProgressBar();
		
		data = new Data(this, Data.DataType.USER_HORSES, this, this, new String[]{trainer.getId()});
		data.getData(true);
	}

	public void refreshTrainerTracks() {
		
		initProgressBar();
		
		data = new Data(this, Data.DataType.USER_TRACKS, this, this, new String[]{trainer.getId()});
		data.getData(true);
	}

	public void refreshTracks() {
		
		initProgressBar();
		// A refresh starts the two-stage gather from the beginning, so stale own tracks are not
		// merged again.
		counter=0;
		
		data = new Data(this, Data.DataType.TRACKS, this, this);
		data.getData(true);
	}
	
	/**
	 * Entry point of the track flow: counter starts at 0, and a result returned directly by
	 * getData() is handled at once, as though it were a response.
	 */
	private void sendTracksRequest() {
		
		initProgressBar();
		counter=0;
		
		Log.i(TAG, "Sending tracks request");

		data = new Data(this, Data.DataType.TRACKS, this, this);

		JSONObject res = data.getData();
		if (res != null) {
			onResponse(res);
		}

		Log.i(TAG, "Tracks request sent");
	}
	
	private void sendNearbyTracksRequest(String[] params) {
		
		Log.i(TAG, "Sending nearby tracks request");
		
		data = new Data(this, Data.DataType.NEARBY_TRACKS, this, this, params);
		// No new spinner here; the one from the own-tracks load stays up until handleTracks
		// reaches the second stage.
		JSONObject res = data.getData(true);
		if (res != null) {
			onResponse(res);
		}

		Log.i(TAG, "NearbyTracks request sent");
	}

	private void sendHorsesRequest() {

		initProgressBar();

		data = new Data(this, Data.DataType.HORSES, this, this);

		checkCache();

		Log.i(TAG, "Horses request sent");
	}

	private void sendTrainersRequest() {

		initProgressBar();

		data = new Data(this, Data.DataType.CONNECTIONS, this, this);

		checkCache();

		Log.i(TAG, "Trainers request sent");
	}

	private void sendTrainersHorsesRequest() {

		initProgressBar();

		data = new Data(this, Data.DataType.USER_HORSES, this, this, new String[]{trainer.getId()});

		checkCache();

		Log.i(TAG, "Trainers horses request sent");

	}

	private void sendTrainersTracksRequest() {

		initProgressBar();

		data = new Data(this, Data.DataType.USER_TRACKS, this, this, new String[]{trainer.getId()});

		checkCache();

		Log.i(TAG, "Trainers tracks request sent");
	}

	/**
	 * A non-null result from getData() goes straight into onResponse, so the handler and its
	 * dialog can run before the calling send method returns; otherwise the result comes later
	 * through the listeners.
	 */
	private void checkCache() {
		JSONObject res = data.getData();
		if (res != null) {
			onResponse(res);
		}
	}

	private void initProgressBar() {

		// A new dialog is built on every load, and the field only keeps the latest one, so a
		// spinner started earlier is no longer reachable through it.
		progress = new ProgressDialog(this, 0);
		progress.setMessage("Loading data...");
		Utility.initAndShowProgressDialog(progress);
	}

	/**
	 * Resetting the count here means any finished load restarts the tracks sequence from the
	 * beginning. A failed one keeps it for the retry; a new tracks load starts it at 0.
	 */
	private void dismissProgressBar() {
		progress.dismiss();	
		counter=0;
	}

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void initMap() {
		if (map == null) {
			// Fetched only once; onResume calls this again without replacing a map that already
			// exists.
			map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			
		}
	}

	private void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void updateMapViewport(LatLng position) {
		
		// Removing the old marker keeps a single position marker on the map.
		if (currentPositionMarker != null) {
			currentPositionMarker.remove();
		}
		
		final MarkerOptions marker = new MarkerOptions()
				.position(position);
		marker.title("Your position");
		marker.icon(BitmapDescriptorFactory.fromResource((R.drawable.location_x_small)));
		currentPositionMarker = map.addMarker(marker);

		// Zoom is one below the map's maximum, and the 1 ms animation makes the move almost
		// instant.
		final CameraPosition startCam = new CameraPosition.Builder().target(position).zoom(map.getMaxZoomLevel()-1).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(startCam), 1, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			// The parent is brought to the front, not recreated, and this screen finishes.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(upIntent);
			finish();

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnNextStep:

			// Both a horse and a track must be chosen; whichever is missing first is reported in a
			// toast.
			if (horse == null) {
				toast("No horse selected");
			} else {
				if (track == null) {
					toast("No track selected");
				} else {
					AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(
							"Are you sure you want to continue to new session?")
							.setCancelable(true)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent i = new Intent(NewSessionStep1Activity.this, NewSessionActivity.class);
									i.putExtra("horse", horse);
									i.putExtra("track", track);
									startActivity(i);
									dialog.dismiss();
									// Finishing here means returning from the session does not
									// come back to this selection screen.
									finish();
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
					dialog.show();
				}
			}
			break;

		case R.id.btnHorses:

			sendHorsesRequest();

			break;

		case R.id.btnTracks:

			sendTracksRequest();

			break;

		case R.id.btnHeartRate:

			openHeartrateActivity();

			break;

		default:
			break;
		}

	}
	
	private void openHeartrateActivity() {
		Intent intent = new Intent(this, PairHRMonitorActivity.class);
		startActivityForResult(intent, REQUEST_CODE_HR_MONITOR);
	}

}
