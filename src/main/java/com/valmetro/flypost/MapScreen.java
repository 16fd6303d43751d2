/*
 * Lets the user pick a location by panning a map and reading its centre. The map loads
 * asynchronously, starts at Configs.DEFAULT_LOCATION and logs and stores the camera target on
 * every move. OK copies the last stored centre into the static Configs.chosenLocation and
 * finishes. Close sets that field to null and finishes. No activity result is set, so the static
 * field is the only output.
 */
package com.valmetro.flypost;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

public class MapScreen extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Assigned only when onMapReady runs, so it stays null while the map is still loading.
     */
    GoogleMap mapView;
    /**
     * Latitude and longitude of the map centre, both overwritten on each camera move; until the
     * first move they keep their default of 0.
     */
    double latitude;
    double longitude;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_screen);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.msMapView);
        // Map setup happens later in onMapReady, not inside onCreate.
        mapFragment.getMapAsync(this);
        MapsInitializer.initialize(this);

        Button okButt = (Button) findViewById(R.id.msOkButt);
        Button closeButt = (Button) findViewById(R.id.msCloseButt);

        closeButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing clears any earlier selection, so a cancelled pick leaves
                // Configs.chosenLocation null.
                Configs.chosenLocation = null;
                finish();
            }
        });

        okButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only latitude is tested; it stays 0 until onCameraMove has run, so 0 is read as
                // "no location chosen yet".
                if (latitude != 0) {
                    // Location needs a provider name; the string here is only a label and the two
                    // coordinates are copied in right after.
                    Configs.chosenLocation = new Location("provider");
                    Configs.chosenLocation.setLatitude(latitude);
                    Configs.chosenLocation.setLongitude(longitude);
                    finish();

                } else {
                    Configs.simpleAlert("You must move the Map and to choose a Location, or just close this Map screen", MapScreen.this);
                }
            }
        });

    }



    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.mapView = googleMap;

        // Only the my-location layer needs the location permission; the map works without it.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mapView.setMyLocationEnabled(true);
        }
        mapView.getUiSettings().setRotateGesturesEnabled(true);
        mapView.getUiSettings().setMyLocationButtonEnabled(true);
        mapView.getUiSettings().setZoomControlsEnabled(true);
        mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL); // MAP OPTIONS: MAP_TYPE_NORMAL, MAP_TYPE_SATELLITE, MAP_TYPE_HYBRID

        // Jumps straight to the default centre, then animates the zoom to level 10.
        mapView.moveCamera(CameraUpdateFactory.newLatLng(Configs.DEFAULT_LOCATION));
        mapView.animateCamera(CameraUpdateFactory.zoomTo(10));


        // Runs repeatedly while the camera moves, and each call overwrites both fields with the
        // current centre, so OK saves wherever the map stopped last.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                CameraPosition pos = googleMap.getCameraPosition();
                Log.i("log-", "NEW LATITUDE: " + pos.target.latitude);
                Log.i("log-", "NEW LONGITUDE: " + pos.target.longitude);
                latitude = pos.target.latitude;
                longitude = pos.target.longitude;
            }
        });


    }


}
