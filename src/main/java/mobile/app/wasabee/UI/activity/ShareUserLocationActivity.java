/*
 * Lets the user pick a location on a Google map and returns it, with a map snapshot, to the
 * calling screen as an activity result. Once the map is ready it connects a location client, and
 * when that connects it drops a fixed marker at the last known position and zooms to it. Each
 * camera move after that slides the marker to the new camera centre and, when a data connection is
 * available, titles it with a looked-up address. Pressing the set button takes an asynchronous map
 * snapshot and then finishes with the marker's position.
 */
package mobile.app.wasabee.UI.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.WasabeeBaseActivity;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeUtils;

public class ShareUserLocationActivity extends WasabeeBaseActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener,
GoogleMap.OnMarkerClickListener{

	private static final String TAG = "LocationActivity";
	/**
	 * Replaced by a fresh client on every location request, and disconnected and nulled in
	 * onDestroy.
	 */
	private GoogleApiClient mGoogleApiClient;
	private GoogleMap mGoogleMap = null;
	/**
	 * The single position marker; its position at finish time is the location that gets returned,
	 * and a null marker means no location extras are sent.
	 */
	private Marker mUserCurrentMarker = null;
	private ArrayList<Marker> markerList = new ArrayList<Marker>();
	private Button mSetLocationBtn;
	private ImageButton mUserLocationBtn;
	private PreferencesManager mPreferencesManager;
	private Bitmap locationBitmap = null;
	private String locationImageURI=null;
	private final String ExternalMapPath = "/mnt/sdcard/Download/%s.png";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_user_location);
		assert getSupportActionBar() != null;
		getSupportActionBar().setTitle(getResources().getString(R.string.activity_share_location_title));
		getSupportActionBar().setHomeButtonEnabled(true);

		mPreferencesManager = PreferencesManager.getInstance(this);

		mUserLocationBtn = (ImageButton) findViewById(R.id.user_location_btn);
		mUserLocationBtn.setOnClickListener(setUpOnGetUserLocationClickListener());
		mSetLocationBtn = (Button) findViewById(R.id.set_location_btn);
		mSetLocationBtn.setOnClickListener(setUpOnSetUserLocationClickListener());

		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().
				findFragmentById(R.id.trading_location_map);
		mapFragment.getMapAsync(this);
	}

	@Override
	protected void onDestroy() {
		if (mUserCurrentMarker != null){
			mUserCurrentMarker.remove();
		}
		if (mGoogleApiClient != null){
			mGoogleApiClient.disconnect();
			mGoogleApiClient = null;
		}
		if (markerList != null){
			markerList.clear();
			markerList = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()){
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Connection is asynchronous: the result arrives in onConnected or onConnectionFailed, and
	 * both re-enable the location button that the click handler disabled.
	 */
	private void getUserLocation(){
		Log.d(TAG, "user_loc");
		try {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(LocationServices.API)
			.build();
			mGoogleApiClient.connect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes any previous marker first so repeated location lookups leave one current-position
	 * marker on the map; it is not draggable, so only camera moves reposition it.
	 */
	private void defineUserCurrentLocationOnMap(GoogleMap map, LatLng currentPosition){
		if (mUserCurrentMarker != null){
			mUserCurrentMarker.remove();
		}
		mUserCurrentMarker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.
				fromResource(R.drawable.img_map_curlocation))
				.draggable(false).position(currentPosition));
		markerList.add(mUserCurrentMarker);
	}

	private void centerMapToMarker(LatLng position){
		// Zoom level 16 frames the position at street scale; animateCamera also fires
		// camera-change callbacks, which move the marker to the final centre.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 16);
		mGoogleMap.animateCamera(cameraUpdate);
	}

	/**
	 * The result is always RESULT_OK; the "positionExtra" bundle holding "userPosition" and
	 * "locationPreview" is attached only when a marker exists, so callers must handle a missing
	 * extra.
	 */
	private void finishAndReturnToChatActivity(){
		Intent chatIntent = new Intent();
		if (mUserCurrentMarker != null){
			Bundle args = new Bundle();
			args.putParcelable("userPosition", mUserCurrentMarker.getPosition());
			args.putString("locationPreview", locationImageURI);
			chatIntent.putExtra("positionExtra", args);
		}
		setResult(RESULT_OK, chatIntent);
		finish();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		getUserLocation();
		mGoogleMap = map;
		mGoogleMap.setOnMapClickListener(this);
		mGoogleMap.setOnCameraChangeListener(this);

	}

	@Override
	public void onConnected(Bundle bundle) {
		mUserLocationBtn.setEnabled(true);
		try {
			Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (currentLocation != null && mGoogleMap != null){
				LatLng currentPosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				defineUserCurrentLocationOnMap(mGoogleMap, currentPosition);
				centerMapToMarker(currentPosition);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "on connection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "on connection failed");
		mUserLocationBtn.setEnabled(true);
	}

	@Override
	public void onMapClick(LatLng latLng) {
	}

	private View.OnClickListener setUpOnGetUserLocationClickListener(){
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUserLocationBtn.setEnabled(false);
				getUserLocation();
			}
		};
	}

	/**
	 * Finishing is deferred to the snapshot callback, so the activity stays open until the map has
	 * rendered the image; with no map yet, the click does nothing.
	 */
	private View.OnClickListener setUpOnSetUserLocationClickListener(){
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

					@Override
					public void onSnapshotReady(Bitmap snapshot) {
						locationBitmap = snapshot;
								
						if (locationBitmap != null && mUserCurrentMarker != null){
						}
						
						finishAndReturnToChatActivity();
					}
				};
				if (mGoogleMap != null) mGoogleMap.snapshot(callback);
			}
		};
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}



	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		LatLng position = mGoogleMap.getCameraPosition().target;
		if (mUserCurrentMarker != null){
			mUserCurrentMarker.hideInfoWindow();
			mUserCurrentMarker.setTitle("");
			// The address lookup only runs with mobile data allowed in preferences or Wi-Fi
			// connected; otherwise the title stays empty and no info window shows.
			if (mPreferencesManager.isMobileDataEnabled() || WasabeeUtils.isConnectedToWifi(getApplicationContext())){
				String locationAddress = WasabeeUtils.getAddressToString(this, position);
				if (locationAddress != null && !locationAddress.isEmpty()){
					mUserCurrentMarker.setTitle(locationAddress);
					mUserCurrentMarker.showInfoWindow();
				}
			}
			animateMarker(mUserCurrentMarker, position, false);
		}
	}
	
	/**
	 * Moves the marker by linear interpolation from its current position to toPosition over 500
	 * ms, re-posting itself about every 16 ms on a Handler bound to the calling thread's looper.
	 */
	public void animateMarker(final Marker marker, final LatLng toPosition,
	        final boolean hideMarker) {
	    final Handler handler = new Handler();
	    final long start = SystemClock.uptimeMillis();
	    final Projection proj = mGoogleMap.getProjection();
	    // Round-tripping the start position through screen coordinates snaps it to the pixel grid
	    // of the current projection before interpolating.
	    final Point startPoint = proj.toScreenLocation(marker.getPosition());
	    final LatLng startLatLng = proj.fromScreenLocation(startPoint);
	    final long duration = 500;

	    final Interpolator interpolator = new LinearInterpolator();

	    handler.post(new Runnable() {
	        @Override
	        public void run() {
	            long elapsed = SystemClock.uptimeMillis() - start;
	            // Example: 250 ms into the 500 ms animation t is 0.5, so the marker sits at the
	            // midpoint of the start and target coordinates.
	            float t = interpolator.getInterpolation((float) elapsed / duration);
	            double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
	            double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
	            marker.setPosition(new LatLng(lat, lng));
	            if (t < 1.0) {
	                // Post again 16ms later.
	                handler.postDelayed(this, 16);
	            } else {
	                // Visibility is only set on the last frame; onCameraChange passes false, so
	                // the marker ends visible.
	                if (hideMarker) {
	                    marker.setVisible(false);
	                } else {
	                    marker.setVisible(true);
	                }
	            }
	        }
	    });
	}
}
