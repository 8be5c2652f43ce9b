/*
 * Renders the map for a single vehicle. getBounds frames the vehicle given to setVehicle,
 * zoomToLocation jumps the camera to a padded box around the user, and showPosition moves the user
 * marker and restyles it. The menu is left as it is. Until a vehicle is set, getBounds returns
 * null.
 */
package com.landadex.pista.carsharing.map;

import android.app.Activity;
import android.location.Location;
import android.util.TypedValue;
import android.view.Menu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.MapBoundsUtils;
import com.landadex.pista.carsharing.UserLocationMarker;
import com.landadex.pista.carsharing.model.Veicolo;

public class GoogleMapRenderer implements MapRenderer {

    private Activity activity;
    private AppStateManager mapSettings;
    private Veicolo vehicle;
    private UserLocationMarker overlay;

    public GoogleMapRenderer(Activity activity, AppStateManager mapSettings, UserLocationMarker overlay) {
        this.activity = activity;
        this.mapSettings = mapSettings;
        this.overlay = overlay;
    }

    @Override
    public void configureMenu(Menu menu) {

    }

    @Override
    public LatLngBounds getBounds() {

        LatLngBounds bounds = null;
        if (vehicle != null) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            builder.include(vehicle.getPosition());
            // A single point yields a box with no extent, whose two corners are both the vehicle's
            // position.
            bounds = builder.build();
        }
        return bounds;
    }

    @Override
    public void zoomToLocation(GoogleMap googleMap, Location location, int padding) {
        if (location != null) {
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(position);

            MapBoundsUtils.padBounds(builder, padding);

            // The 60 sp value becomes pixels through the scaled density; at 3.0 that is 180 px.
            int mapPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60.0f, activity.getResources()
                    .getDisplayMetrics());

            // moveCamera jumps at once, without animation.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), mapPadding));
        }
    }

    @Override
    public void showPosition(GoogleMap googleMap, Location location) {
        drawPosition(googleMap, location);
        // The icon and colour are set after the marker is moved, on every call.
        overlay.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.posizione_utente));
        overlay.setColor(activity.getResources().getColor(R.color.green_text));
    }

    private void drawPosition(GoogleMap googleMap, Location location) {
        overlay.update(location, googleMap);
    }

    @Override
    public void setVehicle(Veicolo vehicle) {
        // Passing null clears the vehicle, and getBounds then returns null.
        this.vehicle = vehicle;
    }
}
