/*
 * Location entity that extends the native location record with converters from many sources: map
 * coordinates, device fixes, route-search results, station lookups, trip-plan and route stops,
 * free-text search hits and a parsed string. Most converters copy only non-null fields and mirror
 * latitude and longitude into the separate real coordinates. distanceTo works on displayed
 * coordinates and realDistanceTo on the real ones. Equality matches by station ID, falling back to
 * record ID, while getFullName and toLatLng prepare values for display and maps.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import com.google.android.gms.maps.model.LatLng;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;

public class CEBLocation extends CTrailcorderFIX.C_class_NativeLocation {

	/**
	 * Only this constructor sets free entry; every other one leaves that flag at the base default.
	 */
	public CEBLocation()
	{
		setFreeEntry(true);
	}

	public CEBLocation (LatLng latLng) {
		// A null LatLng leaves every coordinate unset.
		if (latLng != null) {
            setLongitude(latLng.longitude);
			setLatitude(latLng.latitude);
            setRealLongitude(latLng.longitude);
            setRealLatitude(latLng.latitude);
		}
	}

	public CEBLocation (double dLatitude, double dLongitude) {
        setLongitude (dLongitude);
        setLatitude (dLatitude);
        setRealLongitude (dLongitude);
        setRealLatitude (dLatitude);
	}

	public CEBLocation (CLLocation location) {
		setLatitude(location.getLatitude());
		setLongitude(location.getLongitude());
		setRealLatitude(location.getLatitude());
		setRealLongitude(location.getLongitude());
		
		// Accuracy is copied only when the fix has one, and the fix time becomes the last-update
		// timestamp.
		if (location.hasAccuracy()) {
			setAccuracy((double)location.getAccuracy());
		}
		
		setLastUpdateTime(new Timestamp(location.getTime()));
	}

	public CEBLocation (CTrailcorderFIX.C_class_NativeLocation myLocation) {
		
		// After copyFrom, missing real coordinates are filled from the displayed ones so
		// real-distance calls have values; a null source gives an empty location.
		if (myLocation != null) {
			copyFrom(myLocation);

			if (getRealLatitude() == null)
				setRealLatitude(getLatitude());

			if (getRealLongitude() == null)
				setRealLongitude(getLongitude());

		}
	
	}	

	/**
	 * Copies the near-by stop of a route-search result; each field is set only when present, so
	 * absent ones keep their defaults.
	 */
	public CEBLocation (CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes pRoute) {
		
		if (pRoute.getNearByDistance() != null)
			setNearByDistance(pRoute.getNearByDistance());
		
		if (pRoute.getNearByGTFSSeq() != null)
			setGTFSSeq(pRoute.getNearByGTFSSeq());
		
		if (pRoute.getNearByLatitude() != null) {
			setLatitude (pRoute.getNearByLatitude());
			setRealLatitude(pRoute.getNearByLatitude());
		}
		
		if (pRoute.getNearByLongitude() != null) {
			setLongitude (pRoute.getNearByLongitude());
			setRealLongitude(pRoute.getNearByLongitude());
		}
		
		// The station description fills both description and city name.
		if (pRoute.getNearByStationDescription() != null) {
			setDescription (pRoute.getNearByStationDescription());
			setCityName (pRoute.getNearByStationDescription());
		}
		
		if (pRoute.getNearByStationGTFSID() != null)
			setGTFSID (pRoute.getNearByStationGTFSID());
		
		if (pRoute.getNearByStationID() != null)
			setStationID (pRoute.getNearByStationID());
		
		if (pRoute.getNearByStationName() != null)
			setName (pRoute.getNearByStationName());
		
		if (pRoute.getNearByStopFloor() != null)
			setGTFSFloor (pRoute.getNearByStopFloor());
		
		if (pRoute.getNearByStopDock() != null)
			setGTFSDock (pRoute.getNearByStopDock());
		
	}	

	/**
	 * Takes station fields from the top level of a station-at-location response, not from its
	 * station group.
	 */
	public CEBLocation (CTrailcorderFIX.Cmessage_GetStationAtLocationResponse pStation) {
		
		if (pStation.getCityName() != null)
			setCityName (pStation.getCityName());
		
		if (pStation.getDescription() != null)
			setDescription (pStation.getDescription());
		
		if (pStation.getGTFSID() != null)
			setGTFSID (pStation.getGTFSID());
		
		if (pStation.getName() != null)
			setName (pStation.getName());
		
		if (pStation.getStationID() != null)
			setStationID (pStation.getStationID());
		
		if (pStation.getLatitude() != null) {
			setLatitude (pStation.getLatitude());	
			setRealLatitude(pStation.getLatitude());
		}
		
		if (pStation.getLongitude() != null) {
			setLongitude (pStation.getLongitude());
			setRealLongitude (pStation.getLongitude());
		}
	}
	
	/**
	 * The stop's station description becomes the city name; unlike the browser-route stop
	 * constructor below, no floor or dock is copied.
	 */
	public CEBLocation (CTripPlanLeg.CLegStop pStop) { 
		
		if (pStop.getGTFSSeq() != null)
			setGTFSSeq(pStop.getGTFSSeq());
		
		if (pStop.getGTFSStopID() != null)
			setGTFSID (pStop.getGTFSStopID());
		
		if (pStop.getLatitude() != null) {
			setLatitude (pStop.getLatitude());
			setRealLatitude(pStop.getLatitude());
		}
		
		if (pStop.getLongitude() != null) {
			setLongitude (pStop.getLongitude());
			setRealLongitude(pStop.getLongitude());
		}
		
		if (pStop.getStationDescription() != null)
			setCityName (pStop.getStationDescription());
		
		if (pStop.getStationID() != null)
			setStationID (pStop.getStationID());
		
		if (pStop.getStationName() != null)
			setName (pStop.getStationName());
	}
	
	public CEBLocation (CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations pStop) {
		
		if (pStop.getGTFSSeq() != null)
			setGTFSSeq(pStop.getGTFSSeq());
		
		if (pStop.getGTFSStopID() != null)
			setGTFSID (pStop.getGTFSStopID());
		
		if (pStop.getLatitude() != null) {
			setLatitude (pStop.getLatitude());
			setRealLatitude(pStop.getLatitude());
		}
		
		if (pStop.getLongitude() != null) {
			setLongitude (pStop.getLongitude());
			setRealLongitude(pStop.getLongitude());
		}
		
		if (pStop.getStationDescription() != null)
			setCityName (pStop.getStationDescription());
		
		if (pStop.getStationID() != null)
			setStationID (pStop.getStationID());
		
		if (pStop.getStationName() != null)
			setName (pStop.getStationName());
		
		if (pStop.getGTFSFloor() != null)
			setGTFSFloor (pStop.getGTFSFloor());
		
		if (pStop.getGTFSDock() != null)
			setGTFSDock (pStop.getGTFSDock());
	}
	
	/**
	 * No sequence number is copied here; only stop ID, coordinates, city, station ID and name.
	 */
	public CEBLocation (CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations pStop) {
		
		if (pStop.getGTFSStopID() != null)
			setGTFSID (pStop.getGTFSStopID());
		
		if (pStop.getLatitude() != null) {
			setLatitude (pStop.getLatitude());
			setRealLatitude(pStop.getLatitude());
		}
		
		if (pStop.getLongitude() != null) {
			setLongitude (pStop.getLongitude());
			setRealLongitude(pStop.getLongitude());
		}
		
		if (pStop.getCityName() != null)
			setCityName (pStop.getCityName());

		if (pStop.getStationID() != null)
			setStationID (pStop.getStationID());
		
		if (pStop.getStationName() != null)
			setName (pStop.getStationName());
	}
	
	/**
	 * Route-map stops supply name and city name directly.
	 */
	public CEBLocation (CRouteForMap.CMapStop pStop) {
				
		if (pStop.getGTFSSeq() != null)
			setGTFSSeq(pStop.getGTFSSeq());
		
		if (pStop.getGTFSStopID() != null)
			setGTFSID (pStop.getGTFSStopID());
		
		if (pStop.getLatitude() != null) {
			setLatitude (pStop.getLatitude());
			setRealLatitude(pStop.getLatitude());
		}
		
		if (pStop.getLongitude() != null) {
			setLongitude (pStop.getLongitude());
			setRealLongitude(pStop.getLongitude());
		}
		
		if (pStop.getCityName() != null)
			setCityName (pStop.getCityName());

		if (pStop.getStationID() != null)
			setStationID (pStop.getStationID());
		
		if (pStop.getName() != null)
			setName (pStop.getName());
	}

	/**
	 * Copied wholesale; real coordinates are not filled in here.
	 */
	public CEBLocation (CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations pLocation) {
		copyFrom(pLocation);
	}


    /**
     * Returns null on a null string, a parse that reports failure, or any exception thrown while
     * parsing; on success the real coordinates mirror the parsed ones.
     */
    public static CEBLocation createFromString (String sData) {
	    if (sData != null) {
            CEBLocation myLoc = new CEBLocation();

            try {
                if (myLoc.fromString(sData)) {
                    if (myLoc.getLatitude() != null)
                        myLoc.setRealLatitude(myLoc.getLatitude());

                    if (myLoc.getLongitude() != null)
                        myLoc.setRealLongitude(myLoc.getLongitude());

                    return myLoc;
                }
            }
            catch (Exception e) {
            }
        }

        return null;
    }

	/**
	 * Uses displayed, not real, coordinates on both sides; realDistanceTo below uses the real
	 * pair.
	 */
	public double distanceTo(CEBLocation location) {
		CLLocation myLoc1 = new CLLocation (getLatitude(), getLongitude());
		CLLocation myLoc2 = new CLLocation (location.getLatitude(), location.getLongitude());
		
		return myLoc1.distanceTo(myLoc2);
	}
	
	public double distanceTo(CRouteStop pStop) {
		CLLocation myLoc1 = new CLLocation (getLatitude(), getLongitude());
		CLLocation myLoc2 = new CLLocation (pStop.getLatitude(), pStop.getLongitude());
		
		return myLoc1.distanceTo(myLoc2);
	}

    public double distanceTo(CLLocation myLoc) {
        CLLocation myLoc1 = new CLLocation (getLatitude(), getLongitude());
        return myLoc1.distanceTo(myLoc);
    }
	
	// Matches by station ID, or by record ID when neither side has a station ID
	@Override
	public boolean equals(Object o) {
		// A null or non-CEBLocation argument makes the cast or field access throw, and the catch
		// turns that into false.
		try {
			CEBLocation Location = (CEBLocation) o;

			// A location with a station ID never equals one without, and two without station IDs
			// match only when both record IDs are set and equal.
			if (getStationID() != null) {
				if (Location.getStationID() != null && getStationID().equals(Location.getStationID()))
					return true;	
			}
			else if (Location.getStationID() == null) {
				if (getRecordID() != null && Location.getRecordID() != null && getRecordID().equals(Location.getRecordID()))
					return true;
			}
		}
		catch (Exception e)
		{}
		
		return false;
	}

    /**
     * Uses real coordinates on this side only; the argument fix is taken as given.
     */
    public double realDistanceTo(CLLocation pRealLocation) {
        CLLocation myLoc1 = new CLLocation (getRealLatitude(), getRealLongitude());
        return myLoc1.distanceTo(pRealLocation);
    }

    public double realDistanceTo(CEBLocation pRealLocation) {
        CLLocation myLoc1 = new CLLocation (getRealLatitude(), getRealLongitude());
        CLLocation myLoc2 = new CLLocation (pRealLocation.getRealLatitude(), pRealLocation.getRealLongitude());
        return myLoc1.distanceTo(myLoc2);
    }

	/**
	 * Name first, then a non-empty address and city, each after a comma: name "Central", an empty
	 * address and city "North" give "Central, North". Without a name the result is empty, whatever
	 * address or city hold.
	 */
	public String getFullName() {
		String sData;

		if (getName() != null) {
			sData = getName();

			if (getAddress() != null && getAddress().length() > 0)
				sData = sData + ", " + getAddress();


			if (getCityName() != null && getCityName().length() > 0)
				sData = sData + ", " + getCityName();

			return sData;
		}

		return "";
	}

	/**
	 * Displayed coordinates; both must be set since they are unboxed.
	 */
	public LatLng toLatLng() {
		return new LatLng(getLatitude(), getLongitude());
	}


}
