/*
 * Extends the platform Location with a distance-from-start value, a level field and a predicted
 * flag, and converts to and from a dictionary keyed Latitude, Longitude, Accuracy, Provider and
 * Timestamp, plus optional Course, Altitude and Speed. Dictionary timestamps are seconds, while
 * Location times are milliseconds. The constructors that copy a Location can rewrite its timestamp
 * through checkForBug, which reads and updates an app-wide GPS timestamp-bug flag. It also gives
 * bearings in the 0 to 360 range and projects destination points along a great circle.
 */
package il.co.ralvirex.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexApp;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CLLocation extends Location implements Parcelable {

	public double m_DistanceFromStart = 0.0;
	public int m_LowResSpixeLevel = 0;
	private boolean m_bPredicted;


	private static final String TAG = "CLLocation";
	/**
	 * Shared by every instance, so only the first non-GPS location that reaches checkForBug clears
	 * the app-wide bug flag.
	 */
	private static boolean m_bCheckForBug = true;

	public CLLocation(Location location) {
		super(location);
		checkForBug();
		m_bPredicted = false;
		
	}

	
	public CLLocation(Location location, boolean checkForBug)
	{
		super(location);
		m_bPredicted = false;
		if (checkForBug)
			checkForBug();
		
	}
	
	
	public CLLocation( Double lat, Double lng) {
		super(LocationManager.GPS_PROVIDER);
		setLatitude(lat);
		setLongitude(lng);
		m_bPredicted = false;
	}

	public CLLocation(Double lat, Double lng, long timeStamp) {
		super(LocationManager.GPS_PROVIDER);
		setLatitude(lat);
		setLongitude(lng);
		setTime(timeStamp);
		m_bPredicted = false;
	}

	public CLLocation(String	 provider) {
		super(provider);
		m_bPredicted = false;
	}
	
	/**
	 * Provider, Accuracy, Latitude, Longitude and Timestamp are required, because getString and
	 * getDouble throw when a key is missing. Timestamp is read in seconds, so 1.5 becomes 1500 ms.
	 */
	public CLLocation(JSONObject dic) throws Exception {
		super(dic.getString("Provider"));
		this.setAccuracy((float) dic.getDouble("Accuracy"));
		this.setLatitude(dic.getDouble("Latitude"));
		this.setLongitude(dic.getDouble("Longitude"));

		if (dic.has("Course")) {
			this.setBearing((float) dic.getDouble("Course"));
		}

		if (dic.has("Altitude")) {
			this.setAltitude((float) dic.getDouble("Altitude"));
		}

		if (dic.has("Speed")) {
			this.setSpeed((float) dic.getDouble("Speed"));
		}
		
		this.setTime((long) (dic.getDouble("Timestamp") * 1000.0));
		
		// Altitude falls back to 0 when missing or not a number
		this.setAltitude(dic.optDouble("Altitude", 0));
		m_bPredicted = false;
	}



	public void setPredicted(boolean m_bPredicted) {
		this.m_bPredicted = m_bPredicted;
	}

	public boolean isPredicted() {
		return m_bPredicted;
	}
	
	// For working around device buggers
	private void checkForBug() {

		/*
		 * reset location timestamp to the device's current time if it is
		 * in the future or the provider is not gps
		 */

		Date now = new Date();
		
		// GPS fixes that are not in the future are left as they are. A GPS fix 5 hours ahead sets
		// the bug flag and is moved back 24 hours, ending 19 hours behind. One that is 2 hours
		// ahead is set to now. Every non-GPS location is set to now.
		if (getTime() > now.getTime() || getProvider().compareTo(LocationManager.GPS_PROVIDER) != 0) {
			if (getProvider().compareTo(LocationManager.GPS_PROVIDER) == 0) {
				if (CRalvirexApp.phoneHasGPSTimestampBug()) {
					// Once the flag is set, a future GPS fix is moved back one day however far
					// ahead it is.
					setTime(getTime() - 1000 * 3600 * 24);
					return;

				}
				// News from future (> 4 hours ahead)
				if (getTime() - now.getTime() > 1000 * 3600 * 4) {
					CRalvirexApp.setPhoneHasGPSTimestampBug(true);
					setTime(getTime() - 1000 * 3600 * 24);
					return;
				}

			} else {
				if (m_bCheckForBug) {
					m_bCheckForBug = false;
					CRalvirexApp.setPhoneHasGPSTimestampBug( false);
				}
			}
			// Note: gps timestamp bug work around
			setTime(now.getTime());
		}

	}

	@Override
	public float bearingTo(Location dest) {
		// The platform result can be negative, so -90 becomes 270.
		float bearing = super.bearingTo(dest);
		if (bearing <0) {
			bearing += 360f;
		}
		return bearing;
	}
	
	
	
	public CDictionary	getDictionary()
	{
		CDictionary dic = new CDictionary();
		try {
			dic.put("Latitude", getLatitude());

			dic.put("Longitude", getLongitude());
			dic.put("Accuracy", getAccuracy());
			if (hasBearing()) 
				dic.put("Course", getBearing());
			dic.put("Provider", getProvider());
			if (hasAltitude()) 
				dic.put("Altitude", getAltitude());
			if (hasSpeed()) 
				dic.put("Speed", getSpeed());
			// Milliseconds become seconds, so 1500 becomes 1.5.
			dic.put("Timestamp", (double) (getTime() / 1000.0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dic;
	}
	
	/**
	 * brng is degrees clockwise from north and dist is metres. The result keeps the GPS provider
	 * but no time or accuracy from this fix.
	 */
	public CLLocation destinationPoint(double brng, double dist) {       
		dist = dist / 6371000;  //6371000 = Earth's radius in metres
		brng = toRad(brng);  

		double lat2 = 0,lon2 = 0;
		double lat1 = toRad(getLatitude()), lon1 = toRad(getLongitude());    

		lat2 = Math.asin( Math.sin(lat1)*Math.cos(dist) + 
				Math.cos(lat1)*Math.sin(dist)*Math.cos(brng) );

		lon2 = lon1 + Math.atan2(Math.sin(brng)*Math.sin(dist)*Math.cos(lat1), 
				Math.cos(dist)-Math.sin(lat1)*Math.sin(lat2));

		// For example, 1.1π becomes (4.1π mod 2π) − π, which is −0.9π.
		lon2 = ( lon2 + 3*Math.PI) % (2*Math.PI) - Math.PI;  // normalise to -180 to +180

		return new CLLocation(toDeg(lat2),toDeg(lon2));
	}
	
	private Double toDeg(double rad)
	{
		return (rad * 180) / Math.PI;
	}

	
	private double toRad(double degrees)
	{
		return (degrees * Math.PI) / 180.0;
		
	}


}
