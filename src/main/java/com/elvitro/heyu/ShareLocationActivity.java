package com.elvitro.heyu;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * Picks the location to share and returns it as the "newLocation" extra. The map is not shown:
 * the pick is the most accurate last known location of the device's providers. A null location
 * tells the caller to look for the current location itself.
 */
public class ShareLocationActivity extends BabbleBaseActivity implements OnClickListener {
	public static final String NEW_LOCATION = "newLocation";

	private Location location;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_location_activity);

		findViewById(R.id.shareButton).setOnClickListener(this);
		findViewById(R.id.zoomToMyLocationBtn).setOnClickListener(this);
		showLocation();
	}

	private void showLocation() {
		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		location = null;
		for (String provider : locManager.getProviders(true)) {
			Location last = locManager.getLastKnownLocation(provider);
			if (last != null && (location == null || last.getAccuracy() < location.getAccuracy())) {
				location = last;
			}
		}

		TextView placeName = (TextView) findViewById(R.id.placeName);
		TextView accuracy = (TextView) findViewById(R.id.ownLocAccuracy);
		if (location != null) {
			placeName.setText(location.getLatitude() + ", " + location.getLongitude());
			accuracy.setText("Accurate to " + Math.round(location.getAccuracy()) + " m");
		} else {
			placeName.setText("Current location");
			accuracy.setText("");
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.shareButton) {
			Intent data = new Intent();
			data.putExtra(NEW_LOCATION, location);
			setResult(RESULT_OK, data);
			finish();
		} else {
			showLocation();
		}
	}
}
