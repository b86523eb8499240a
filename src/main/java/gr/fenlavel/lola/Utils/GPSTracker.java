/*
 * Reads the last known fixes from the network and GPS providers through the system
 * LocationManager, keeps the newer one, and caches it with its latitude and longitude in fields.
 * The constructor calls getLocation at once, so the manager and the cached values are set before
 * any getter runs. getLatitude and getLongitude read the cached Location when there is one.
 * onLocationChanged replaces that fix when the manager delivers an update, and onProviderEnabled
 * and onStatusChanged re-run getLocation. stopUsingGPS unregisters this object as a listener.
 */
package gr.fenlavel.lola.Utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class GPSTracker extends Service implements LocationListener {

	/**
	 * Used to look up the LocationManager and to show the Toast; it must be set before getLocation
	 * runs, which the constructor does.
	 */
	private final Context mContext;

	// flag for GPS status
	boolean isGPSEnabled = false;

	// flag for network status
	boolean isNetworkEnabled = false;

	// flag for whether a location can be obtained
	boolean canGetLocation = false;

	/**
	 * The fix chosen by the latest getLocation or delivered to onLocationChanged; null until one
	 * of them finds a fix.
	 */
	Location location; // location
	/**
	 * Cached coordinates, 0.0 until a fix is read; they keep their last values even while location
	 * is null.
	 */
	double latitude; // latitude
	double longitude; // longitude

	/**
	 * Kept as fields rather than locals, so a fix read in an earlier call stays in place when that
	 * provider is skipped on a later call.
	 */
	Location NETlocation = null;
	Location GPSlocation = null;

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 60000; // 1 minute

	// Declaring a Location Manager
	protected LocationManager locationManager;

	public GPSTracker(Context context) {
		this.mContext = context;
		// Runs the first lookup right away, so locationManager is non-null for stopUsingGPS and
		// the cached fields are filled on return.
		getLocation();
	}

	/**
	 * Asks both providers for their cached fix without waiting for a new one, then returns the
	 * newer of the two, or the one that exists, after passing it through the (0.0, 0.0) check.
	 */
	public Location getLocation() {
		locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

		// getting GPS status
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// With both providers off, only the Toast is shown; canGetLocation keeps its previous
		// value and control falls through to the fallback at the end.
		if (!isGPSEnabled && !isNetworkEnabled) 
		{
			// no network provider is enabled
			Log.d("SofGps","outtttttttttttttte aknnnnnnnnnnnnnnnn");
			Toast.makeText(mContext, "Gps is not enabled! Please enable it to use this function.", Toast.LENGTH_SHORT).show();

		} else 
		{
			// Timestamps stay 0 for a provider with no fix; they are compared only when both fixes
			// exist.
			long GPSLocationTime = 0; 
			long NetLocationTime = 0;
			// Set as soon as one provider is enabled, even if neither has a cached fix.
			this.canGetLocation = true;
			
			// First get location from Network Provider
			if (isNetworkEnabled) 
			{
				new Runnable() {
					@Override
					public void run() {
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, GPSTracker.this);
						Log.d("Network", "Network");
					}
				};

				if (locationManager != null) 
				{
					// getLastKnownLocation returns the provider's cached fix or null; it does not
					// start a new fix.
					NETlocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (NETlocation != null) {
						NetLocationTime = NETlocation.getTime();
						latitude = NETlocation.getLatitude();
						longitude = NETlocation.getLongitude();
					}
				}
			}
			// if GPS Enabled get lat/long using GPS Services
			if (isGPSEnabled) {

				new Runnable() {
					@Override
					public void run() {
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, GPSTracker.this);
						Log.d("GPS Enabled", "GPS Enabled");
					}
				};

				if (locationManager != null) {
					GPSlocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

					if (GPSlocation != null) 
					{
						// Read after the network fix, so when both exist latitude and longitude
						// hold the GPS values until the comparison below settles them.
						GPSLocationTime = GPSlocation.getTime();
						latitude = GPSlocation.getLatitude();
						longitude = GPSlocation.getLongitude();
					}
				}
			}

			// Example: a network fix with time 1000 and a GPS fix with time 2000 gives 2000 - 1000
			// = 1000 > 0, so the GPS fix wins; equal times pick the network fix.
			if (NETlocation != null && GPSlocation != null)
			{
				// prefer the more recent of the two fixes
				if ((GPSLocationTime - NetLocationTime) > 0) 
				{
					latitude = GPSlocation.getLatitude();
					longitude = GPSlocation.getLongitude();
					location = GPSlocation;
					return chooseRightGpsLocation(location);
				}
				else 
				{
					latitude = NETlocation.getLatitude();
					longitude = NETlocation.getLongitude();
					location = NETlocation;
					return chooseRightNetLocation(location);
				}
			}
			else if (NETlocation != null)
			{

				latitude = NETlocation.getLatitude();
				longitude = NETlocation.getLongitude();
				location = NETlocation;
				return chooseRightNetLocation(location);
			}
			else if (GPSlocation != null)
			{

				latitude = GPSlocation.getLatitude();
				longitude = GPSlocation.getLongitude();
				location = GPSlocation;
				return chooseRightGpsLocation(location);
			}
		}
		// Reached when no fix was found: builds a Location from the cached coordinates (0.0, 0.0
		// on a first call), which the GPS check then swaps for the GPS provider's cached fix,
		// possibly null.
		Location loc = new Location("");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return chooseRightGpsLocation(loc);
	}

	/**
	 * Stop using GPS listener Calling this function will stop using GPS in your
	 * app
	 * */
	public void stopUsingGPS() {
		if (locationManager != null) {
			// Unregisters this listener from every provider it was registered with.
			locationManager.removeUpdates(GPSTracker.this);
		}
	}

	/**
	 * Function to get latitude
	 * */
	public double getLatitude() {
		// Prefers the stored Location and refreshes the cached value from it; otherwise returns
		// the last cached latitude.
		if (location != null) {
			latitude = location.getLatitude();
		}
		// return latitude
		return latitude;
	}

	/**
	 * Function to get longitude
	 * */
	public double getLongitude() {
		if (location != null) {
			longitude = location.getLongitude();
		}

		// return longitude
		return longitude;
	}

	/**
	 * Function to check GPS/wifi enabled
	 * 
	 * @return boolean
	 * */
	public boolean canGetLocation() {
		return this.canGetLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Replaces the stored fix, so later getter calls follow the newest update.
		this.location = location;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.e("SofGps", "provider disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.e("SofGps", "provider enabled");
		// Re-reads both providers so the newly enabled one can supply a fix.
		getLocation();

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.e("SofGps","Status of gps changed");
		getLocation();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound.
		return null;
	}
	
	/**
	 * Treats exactly (0.0, 0.0) as no fix and asks the network provider again, which can return
	 * null; any other coordinates are returned unchanged.
	 */
	private Location chooseRightNetLocation(Location loc)
	{
		if (loc.getLatitude() == 0.0 && loc.getLongitude() == 0.0)
		{
			return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		else
		{
			return loc;
		}
	}
	
	/**
	 * Same check as chooseRightNetLocation but falls back to the GPS provider's cached fix.
	 */
	private Location chooseRightGpsLocation(Location loc)
	{
		if (loc.getLatitude() == 0.0 && loc.getLongitude() == 0.0)
		{
			return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		else
		{
			return loc;
		}
	}
}
