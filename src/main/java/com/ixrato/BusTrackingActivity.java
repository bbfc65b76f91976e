/*
 * Follows one bus live on a map. The bus comes from the launching intent. On resume a background
 * task connects an MQTT client and subscribes to the bus IMEI topic. Each JSON packet that arrives
 * is parsed on the MQTT thread, filtered by timestamp and passed through a main-thread Handler to
 * updateUI, which places or animates the marker, moves the camera and refreshes the speed and
 * last-seen text. mPreviousPacket is the shared state that orders packets, and the same Handler
 * runs a repeating timer that shows interstitial ads until the screen pauses.
 */
package com.ixrato;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrato.models.AJBus;
import com.ixrato.models.AJPacket;
import com.ixrato.utils.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class BusTrackingActivity extends AppCompatActivity implements OnMapReadyCallback, MqttCallbackExtended {

	private static final String TAG = "BUS_TRACKING";
	/**
	 * Each formatter is one shared instance. None has a time zone set, so each formats in the
	 * device default zone. getLastSeenTime uses the first to compare days and picks one of the
	 * other two.
	 */
	private static final SimpleDateFormat DATE_ONLY_PART = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat LAST_SEEN_TIME_ONLY = new SimpleDateFormat("hh:mm:ss a");
	private static final SimpleDateFormat LAST_SEEN_WITH_DATE = new SimpleDateFormat("dd-MMM HH:mm");
	/**
	 * 2 × 60 × 1000 = 120000 ms, the wait before the first interstitial and between later ones.
	 */
	private static final long DELAY_SHOW_FULL_SCREEN_AD = 2 * 60 * 1000;

	/**
	 * Handler message codes. Code 101 carries an AJPacket in obj; code 102 has no payload and
	 * triggers an interstitial.
	 */
	private static final int MSG_LOCATION_UPDATE = 101;
	private static final int MSG_SHOW_AD = 102;

	/**
	 * Intent key for the Serializable AJBus to track. Its name becomes the title and its IMEI
	 * becomes the MQTT topic.
	 */
	public final static String EXTRA_BUS = "com.ixrato.extra.BUS";

	// UI
	private TextView mSpeedTv;
	private TextView mLastSeenTv;
	/**
	 * Created by the first packet that reaches updateUI once the map is ready; null until then.
	 */
	private Marker mBusMarker;

	// Map
	private GoogleMap mGMap;

	/**
	 * Built while the activity is constructed on the main thread, so its messages run on the main
	 * looper. That is why the MQTT callbacks post here instead of touching views.
	 */
	private BusTrackingHandler mHandler = new BusTrackingHandler(this);

	// MQTT
	private MqttClient mMqttClient;

	private Gson mGson;
	private AJBus mBus;
	private Context mContext;
	/**
	 * Last packet drawn on the map; messageArrived drops any packet that is not newer than it.
	 * Only updateUI and moveMarker set it, so while the map is not ready every packet passes.
	 */
	private AJPacket mPreviousPacket;

	/**
	 * Accelerate-decelerate curve, read only by moveMarker's frame loop.
	 */
	final Interpolator interpolator = new AccelerateDecelerateInterpolator();

	/** The marker's running animation, cancelled when the next packet starts another. */
	private ValueAnimator mMarkerAnimator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_tracking);
		// Keeps the display on while this activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// getSupportActionBar can return null. That case is only logged, and the screen carries on
		// without an up arrow.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			Utility.LOG(TAG, e);
		}
		mContext = this;

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// The map arrives later through onMapReady; updateUI ignores packets that come before it.
		mapFragment.getMapAsync(this);

		mSpeedTv = findViewById(R.id.speedTv);
		mLastSeenTv = findViewById(R.id.lastSeenTv);

		// extras
		Intent intent = getIntent();
		// Without this extra mBus stays null. connectMqtt's topic lookup then throws inside its
		// try, which ends in the error toast.
		if (intent != null && intent.hasExtra(EXTRA_BUS)) {
			mBus = (AJBus) intent.getSerializableExtra(EXTRA_BUS);
			setTitle(mBus.getBusName());
		}

		mGson = new Gson();
	}


	@Override
	public void onMapReady(final GoogleMap mGMap) {
		this.mGMap = mGMap;
		afterMapLoaded();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// connect mqtt
		new ConnectMqttAsync().execute();

		loadGoogleAd();

		// onPause removes this pending message, and the handler re-arms it after each ad.
		mHandler.sendEmptyMessageDelayed(MSG_SHOW_AD, DELAY_SHOW_FULL_SCREEN_AD);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops updates and ads while the screen is hidden; onResume builds a new client,
		// connects again and restarts the ad timer. The disconnect runs on the connect tasks' serial
		// executor, after a connect still running, so the client that one connects is closed too.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				disconnectMqtt();
			}
		});
		mHandler.removeMessages(MSG_SHOW_AD);
	}

	/**
	 * Runs on a ConnectMqttAsync background thread because MqttClient.connect and subscribe block
	 * until the broker answers. Any failure, a timeout included, is logged and shown as a toast.
	 */
	private void connectMqtt() {
		Utility.LOG(TAG, "connectMqtt");
		try {
			// The old client is disconnected and closed first so only one client with this phone's
			// client ID is live and its threads end.
			if (mMqttClient != null && mMqttClient.isConnected()) {
				mMqttClient.disconnect();
			}
			if (mMqttClient != null) {
				mMqttClient.close();
				mMqttClient = null;
			}

			// The client ID is the phone UUID from Utility, and memory persistence keeps no
			// in-flight state on disk.
			mMqttClient = new MqttClient("tcp://mqtt.example", Utility.getPhoneUUID(mContext), new MemoryPersistence());
			MqttConnectOptions connOpts = new MqttConnectOptions();
			// With a clean session the broker keeps no subscriptions from earlier connections, so
			// connectComplete subscribes again after a reconnect.
			connOpts.setCleanSession(true);

			mMqttClient.connect(connOpts);

			// The callback is attached only after connect returns. From here on, messageArrived
			// and connectionLost reach this activity.
			mMqttClient.setCallback(this);

			// The topic is the bus IMEI at QoS 2, MQTT's exactly-once level.
			Utility.LOG(TAG, "MQTT Connected");

			// subscribe to a topic
			mMqttClient.subscribe(mBus.getBusImei(), 2);
		} catch (Exception e) {
			Log.e(TAG, "Exception in initMQTT", e);
			// Without the broker the bus can't be followed: say so.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, getString(R.string.network_timeout_error), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Subscribes the current client to the bus topic again at QoS 2; errors are only logged.
	 */
	private void subscribeTopic() {
		try {
			Utility.LOG(TAG, "subscribeTopic: subscribing to " + mBus.getBusImei());
			mMqttClient.subscribe(mBus.getBusImei(), 2);
		} catch (Exception e) {
			Utility.LOG(TAG, e);
		}
	}

	/**
	 * Only disconnects. The client object stays, so the next connectMqtt can close and replace it.
	 * A null or already disconnected client is skipped.
	 */
	private void disconnectMqtt() {
		try {
			Utility.LOG(TAG, "disconnectMqtt");
			if (mMqttClient != null && mMqttClient.isConnected()) {
				mMqttClient.disconnect();
			}
		} catch (Exception e) {
			Utility.LOG(TAG, "Exception in disconnectMqtt", e);
		}
	}

	/**
	 * Paho calls this after a connection is made, and it subscribes again because a clean session
	 * drops earlier subscriptions.
	 */
	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		try {
			Utility.LOG(TAG, "connectComplete, reconnect = " + reconnect);

			// resubscribe
			subscribeTopic();

		} catch (Exception e) {
			Utility.LOG(TAG, "Exception in connectComplete");
		}

	}

	/**
	 * Each lost connection queues a full rebuild of the client through ConnectMqttAsync.
	 */
	@Override
	public void connectionLost(Throwable cause) {
		try {
			Utility.LOG(TAG, "connectionLost, cause = " + cause.getMessage());

			// reconnect, in turn with the pause's disconnect
			new ConnectMqttAsync().execute();
		} catch (Exception e) {
			Utility.LOG(TAG, "Exception in connectionLost");
		}
	}

	/**
	 * Runs on the MQTT client thread. The payload is decoded with the platform default charset and
	 * parsed by Gson into an AJPacket. The first packet always passes; later ones pass only with a
	 * strictly greater timestamp, so a packet stamped 1000 after one stamped 1000 is dropped.
	 * Parse errors are only logged.
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		try {
			Utility.LOG(TAG, "messageArrived, topic = " + topic);

			// message
			String msg_str = new String(message.getPayload());
			Utility.LOG(TAG, "message = " + msg_str);

			AJPacket packet = mGson.fromJson(msg_str, AJPacket.class);

			if (mPreviousPacket == null) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_LOCATION_UPDATE, packet));
			} else {
				if (packet.getTimestamp() > mPreviousPacket.getTimestamp()) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_LOCATION_UPDATE, packet));
				}
			}
		} catch (Exception e) {
			Utility.LOG(TAG, "Exception in messageArrived", e);
		}

	}

	/**
	 * This activity never publishes, so there is no delivery to follow.
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {

	}

	/**
	 * Main-thread step for each accepted packet. Without a map it returns before touching
	 * mPreviousPacket. The first call creates the marker and places the camera; every call then
	 * animates to the new position.
	 */
	private void updateUI(AJPacket packet) {
		Utility.LOG(TAG, "updateUI: ");

		if (mGMap == null) {
			Utility.LOGE(TAG, "Map has not been initialized yet");
			return;
		}

		if (mBusMarker == null) {
			initBusMarker(packet);
		}

		float rotation = mBusMarker.getRotation();
		// A heading of 0 keeps the marker's current rotation. So a packet with heading 0 after one
		// with heading 90 leaves the bus pointing at 90 instead of turning north.
		float bearing = (float) (packet.getHeading() != 0 ? packet.getHeading() : rotation);
		animateMarker(packet.getPosition(), bearing);

		updateSpeedAndLastSeen(packet);
		// Recorded only after drawing; messageArrived compares the next timestamp against it.
		mPreviousPacket = packet;
	}

	/**
	 * Speed is cut to an int by the cast, so 47.9 shows as 47, and goes into the R.string.speed
	 * format. Last seen comes from getLastSeenTime, and errors are only logged.
	 */
	private void updateSpeedAndLastSeen(AJPacket packet) {
		try {
			Utility.LOG(TAG, "in updateSpeedAndLastSeen");

			// speed
			mSpeedTv.setText(String.format(getString(R.string.speed), (int) packet.getSpeed()));

			// last seen time
			mLastSeenTv.setText(getLastSeenTime(packet.getTimestamp()));

		} catch (Exception e) {
			Utility.LOG(TAG, e);
		}
	}

	private void initBusMarker(AJPacket packet) {
		Utility.LOG(TAG, "initBusMarker: ");

		BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_map_bus);

		// The icon is scaled to 80 by 130 pixels without filtering.
		final int iconW = 80, iconH = 130;
		Bitmap b = Bitmap.createScaledBitmap(bitmapdraw.getBitmap(), iconW, iconH, false);

		// The centre anchor keeps the icon over the position while it turns to the packet heading.
		MarkerOptions markerOptions = new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromBitmap(b))
				.position(packet.getPosition())
				.rotation((float) packet.getHeading())
				.anchor(0.5f, 0.5f);

		mBusMarker = mGMap.addMarker(markerOptions);

		// resetZoom forces zoom 16 for the first view, but the camera moves only if the bus is off
		// screen.
		adjustMap(packet.getPosition(), true);
	}

	/**
	 * Moves the camera only when position lies outside the visible bounds. It then centres on
	 * position at the current zoom, or at zoom 16 when resetZoom is set. A position already on
	 * screen leaves the camera unchanged.
	 */
	private void adjustMap(LatLng position, boolean resetZoom) {
		Utility.LOG(TAG, "adjustMap: ");

		float zoom = mGMap.getCameraPosition().zoom;

		if (resetZoom) {
			zoom = 16;
		}

		// if position outside bound, then move camera to that bounds otherwise keep old bounds
		if (!mGMap.getProjection().getVisibleRegion().latLngBounds.contains(position)) {

			mGMap.animateCamera(
					CameraUpdateFactory.newCameraPosition(
							new CameraPosition.Builder()
									.target(position)
									.zoom(zoom)
									.build()));
		}
	}

	/**
	 * Frame-by-frame way to move the marker. The first call just places it. Later calls set the
	 * heading at once and repost a Runnable every 16 ms that blends from the previous packet's
	 * position to the new one. t comes from the accelerate-decelerate curve over 1000 ms of
	 * uptime: 500 ms elapsed gives t 0.5, which is the midpoint. Once t is at least 1, the camera
	 * is checked and the packet is recorded.
	 */
	private void moveMarker(final AJPacket packet) {
		Utility.LOG(TAG, "moveMarker: ");
		if (mPreviousPacket == null) {
			Utility.LOG(TAG, "moveMarker: Previous packet is null");
			mBusMarker.setPosition(packet.getPosition());
			mPreviousPacket = packet;
			return;
		}

		final LatLng currPosition = packet.getPosition();

		final long start = SystemClock.uptimeMillis();
		mBusMarker.setRotation((float) packet.getHeading());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = interpolator.getInterpolation((float) elapsed / 1000);
				double lng = t * currPosition.longitude + (1 - t)
						* mPreviousPacket.getPosition().longitude;
				double lat = t * currPosition.latitude + (1 - t)
						* mPreviousPacket.getPosition().latitude;
				mBusMarker.setPosition(new LatLng(lat, lng));

				if (t < 1.0) {
					// Post again 16ms later.
					mHandler.postDelayed(this, 16);
				} else {
					adjustMap(currPosition, false);
					mPreviousPacket = packet;
				}
			}
		});

	}

	/**
	 * Maps a fraction from 0 to 1 to a position between a and b.
	 */
	private interface LatLngInterpolator {
		LatLng interpolate(float fraction, LatLng a, LatLng b);

		class LinearFixed implements LatLngInterpolator {
			@Override
			public LatLng interpolate(float fraction, LatLng a, LatLng b) {
				// Latitude moves linearly.
				double lat = (b.latitude - a.latitude) * fraction + a.latitude;
				double lngDelta = b.longitude - a.longitude;
				// Take the shortest path across the 180th meridian.
				if (Math.abs(lngDelta) > 180) {
					// Example: going from longitude 170 to -170 gives a delta of -340, which
					// becomes 20. At fraction 0.5 that gives 180, so the path crosses the meridian
					// instead of circling the globe.
					lngDelta -= Math.signum(lngDelta) * 360;
				}
				double lng = lngDelta * fraction + a.longitude;
				return new LatLng(lat, lng);
			}
		}
	}

	// ANIMATION

	public void animateMarker(LatLng destination, final float bearing) {

		// Moves the marker over 2500 ms, with linear timing, from where it is now to destination,
		// and turns it the shorter way to bearing. Nothing happens before the marker exists.
		// Because it starts from the current spot, a new packet takes over smoothly partway
		// through a move.
		if (mBusMarker != null) {

			final LatLng startPosition = mBusMarker.getPosition();
			final float startRotation = mBusMarker.getRotation();
			final LatLng endPosition = destination;

			final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

			// One fraction from 0 to 1 drives both position and rotation in the update listener.
			final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
			valueAnimator.setDuration(2500);
			valueAnimator.setInterpolator(new LinearInterpolator());
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					try {
						float v = animation.getAnimatedFraction();
						LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
						mBusMarker.setPosition(newPosition);
						mBusMarker.setRotation(computeRotation(v, startRotation, bearing));
					} catch (Exception ex) {
						Utility.LOG(TAG, ex);
					}
				}
			});
			valueAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// The camera follows only once the bus reaches its target.
					adjustMap(endPosition, false);
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
			// Cancelling keeps two animators from moving the same marker. ValueAnimator.cancel
			// also calls the old animator's onAnimationEnd, so adjustMap still runs for the old
			// target.
			if (mMarkerAnimator != null) {
				mMarkerAnimator.cancel();
			}
			mMarkerAnimator = valueAnimator;
			valueAnimator.start();
		}
	}

	/**
	 * Interpolates an angle the shorter way round and returns a value from 0 to 360. Example: from
	 * start 350 to end 10 the difference is -340, normalized to 20, so the turn is clockwise, and
	 * fraction 0.5 gives 360, reduced to 0. From 10 to 350 the normalized 340 is over 180, so the
	 * turn is -20, anticlockwise.
	 */
	private float computeRotation(float fraction, float start, float end) {
		float normalizeEnd = end - start; // rotate start to 0
		float normalizedEndAbs = (normalizeEnd + 360) % 360;

		float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
		float rotation;
		if (direction > 0) {
			rotation = normalizedEndAbs;
		} else {
			rotation = normalizedEndAbs - 360;
		}

		float result = fraction * rotation + start;
		// Adding 360 before % keeps the result non-negative when the turn dips below 0: 10 − 20 =
		// −10 becomes 350.
		return (result + 360) % 360;
	}

	/**
	 * The timestamp is in epoch milliseconds. Both day strings come from DATE_ONLY_PART, so "same
	 * day" means the same yyyy-MM-dd in that formatter's zone. Same day shows twelve-hour time
	 * with AM/PM; any other day shows day, short month and 24-hour time.
	 */
	private String getLastSeenTime(long timestamp) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
		Date currentDate = calendar.getTime();
		Date lastSeenDate = new Date(timestamp);

		if (DATE_ONLY_PART.format(currentDate).equals(DATE_ONLY_PART.format(lastSeenDate)))
			return LAST_SEEN_TIME_ONLY.format(lastSeenDate);
		else
			return LAST_SEEN_WITH_DATE.format(lastSeenDate);
	}

	private void afterMapLoaded() {

	}

	/**
	 * Static, holding only a weak reference, so queued messages such as the ad timer do not keep a
	 * finished activity alive. Once the activity is gone, messages are dropped and the ad timer
	 * stops.
	 */
	private static class BusTrackingHandler extends Handler {

		private final WeakReference<BusTrackingActivity> activity;

		public BusTrackingHandler(BusTrackingActivity activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LOCATION_UPDATE) {

				BusTrackingActivity act = activity.get();
				if (act != null) {
					try {
						AJPacket packet = (AJPacket) msg.obj;
						// updateUI and the marker code read getPosition, so the position is built
						// here from the parsed latitude and longitude first.
						packet.setPosition(new LatLng(packet.getLatitude(), packet.getLongitude()));
						act.updateUI(packet);
					} catch (Exception e) {
						Utility.LOG(TAG, e);
					}
				}
			} else if (msg.what == MSG_SHOW_AD) {
				BusTrackingActivity act = activity.get();
				if (act != null) {
					try {
						act.showFullScreenAd();
					} catch (Exception e) {
						Utility.LOG(TAG, e);
					}

					// send message again for next ad
					sendEmptyMessageDelayed(MSG_SHOW_AD, DELAY_SHOW_FULL_SCREEN_AD);
				}
			}
		}
	}


	/**
	 * Loads a banner into the layout's adView on each resume; failures are only logged.
	 */
	private void loadGoogleAd() {
		try {
			AdView mGoogleAdView = findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder()
					.build();

			mGoogleAdView.loadAd(adRequest);
		} catch (Exception e) {
			Utility.LOG(TAG, e);
		}
	}

	/**
	 * Each call creates a new interstitial and requests an ad. The ad is shown only from
	 * onAdLoaded, so nothing appears when loading fails; in that case the error code is only
	 * logged.
	 */
	private void showFullScreenAd() {
		try {
			// Create an ad.
			Utility.LOG(TAG, "showing full screen ad");

			final InterstitialAd mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			AdRequest adRequest = new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adRequest);

			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					Utility.LOG(TAG, "onAdFailedToLoad");

					if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
						Utility.LOG(TAG, "ERROR_CODE_INTERNAL_ERROR");
					} else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
						Utility.LOG(TAG, "ERROR_CODE_INVALID_REQUEST");
					} else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
						Utility.LOG(TAG, "ERROR_CODE_NETWORK_ERROR");
					} else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
						Utility.LOG(TAG, "ERROR_CODE_NO_FILL");
					}
				}

				@Override
				public void onAdLeftApplication() {
					super.onAdLeftApplication();
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
				}

				@Override
				public void onAdLoaded() {
					mInterstitialAd.show();

					// After the ad shows, the AJ_NEWS_VIEW_FOR_AD counter in AJ_PREF is reset to
					// 0. commit writes it synchronously.
					SharedPreferences mPrefs = getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = mPrefs.edit();

					// save some values
					editor.putInt("AJ_NEWS_VIEW_FOR_AD", 0);

					// Commit the edits!
					editor.commit();
				}
			});
		} catch (Exception e) {
			Utility.LOG(TAG, e);
		}
	}

	/**
	 * Moves the blocking connectMqtt off the main thread. execute() runs these tasks one after
	 * another, in the same queue as onPause's disconnect.
	 */
	private class ConnectMqttAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			connectMqtt();

			return null;
		}
	}

}
