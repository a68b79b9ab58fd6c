/*
 * Takes a one-off position reading from the network and/or GPS provider, at construction and
 * whenever updateLocation is called. Results are cached in fields. Update requests are registered
 * and then removed within the same call, and the listener callbacks are empty, so values change
 * only when updateLocation runs again.
 */
package adplay.ir.api;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class LocationTracker extends Service implements LocationListener {

    private final Context context;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    /**
     * Set to true once any provider is enabled; nothing in this class sets it back to false.
     */
    boolean locationAvailable = false;
    /**
     * If neither provider is enabled, this keeps its value from the previous call.
     */
    Location lastLocation;
    double latitude; // latitude
    double longitude; // longitude
    protected LocationManager locationManager;

    public LocationTracker(Context context) {
        this.context = context;
        // A newly constructed instance has therefore already attempted a reading.
        updateLocation();
    }

    public Location updateLocation() {
        try {
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gpsEnabled || networkEnabled) {
                locationAvailable = true;
                if (networkEnabled) {
                    // The arguments request updates at most every 60000 ms and 10 m.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            60000,
                            10, this);
                    Log.d("Network", "Network");
                    if (locationManager != null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }

                }
                // GPS is queried only when the network provider is disabled or returned no last
                // fix. For example, with both providers enabled and a network fix present, GPS is
                // skipped.
                if (gpsEnabled && (!networkEnabled || lastLocation == null)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            60000,
                            10, this);
                    Log.d("GPS Enabled", "GPS Enabled");
                    if (locationManager != null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }
                // The listener does nothing with updates, so the request ends once the fixes are
                // read.
                locationManager.removeUpdates(this);
            }

        } catch (Exception e) {
            // Any exception, such as a SecurityException when location permission is missing, is
            // logged, and whatever lastLocation held is returned.
            e.printStackTrace();
        }

        return lastLocation;
    }



    public void onLocationChanged(Location location) {
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The value is refreshed from lastLocation when one exists; otherwise it is the cached field,
     * which is 0.0 if no fix was ever read.
     */
    public double getLatitude() {
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
        }
        return latitude;
    }

    public double getLongitude() {
        if (lastLocation != null) {
            longitude = lastLocation.getLongitude();
        }
        return longitude;
    }

    public boolean isAvailable() {
        return locationAvailable;
    }


}
