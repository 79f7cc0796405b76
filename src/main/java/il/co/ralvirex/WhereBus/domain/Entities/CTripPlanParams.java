/*
 * Wraps the native trip-plan parameters with the app's rules for the two ends of a route. Entry 0
 * of the from/to array is the origin and entry 1 is the destination. The to/from type records
 * whether an end follows the live GPS fix or a map pick. The getters and name methods prefer a
 * filled stored entry, then fall back by type to the latest GPS fix or a fixed label. The setters,
 * clears and changeDirection write entries and then call adjustForGPS, so an end in GPS mode keeps
 * a blank entry.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.fix.Timestamp;

/*
 * To/from type values used here:
 * 4 - no GPS or map point, 5 - destination is the current GPS location,
 * 6 - origin is the current GPS location, 7 - destination picked on map,
 * 8 - origin picked on map.
 */
public class CTripPlanParams extends CTrailcorderFIX.C_class_NativeTripPlanParams {
    public CTripPlanParams(CTrailcorderFIX.C_class_NativeTripPlanParams pParams)
    {
        this.copyFrom(pParams);
        // The source is copied first. When it has no location array, the plan gets defaults: type
        // 4, transport and departure/arrival type 0, a new start time, and the walking limits kept
        // in local storage.
        if( getFromToLocations() == null ) {
            this.setDepartureArrivalType(0);
            this.setStartTime(new Timestamp());
            // Both elements of the returned array are filled in, so origin index 0 and destination
            // index 1 start as new entries.
            Cgroup_FromToLocations[] grp_FromToLocations = allocateFromToLocations(2);
            grp_FromToLocations[0] = new Cgroup_FromToLocations();
            grp_FromToLocations[1] = new Cgroup_FromToLocations();
            this.setToFromType(4);
            this.setTransportationType(0);
            this.setIsFavorite(false);
            CTrailcorderFIX.C_class_TNativeLocalStorage pLocalStorage = EBStorageManager.getInstance(CWhereBusApp.getContext()).getLocalStorage();
            this.setMaxWalkingDistanceEnd(pLocalStorage.getMaxWalkingDistanceEnd());
            this.setMaxWalkingDistanceStart(pLocalStorage.getMaxWalkingDistanceStart());
            this.setMaxWalkingDistanceTransffer(pLocalStorage.getMaxWalkingDistanceTransffer());
        }
        // Only a plan flagged as favorite keeps its title, and a null flag counts as not favorite.
        if (getIsFavorite() == null || getIsFavorite() == false) {

            setTripPlanTitle(null);
        }
    }

    /**
     * Builds a fresh entry holding only the eleven fields copied below, so two entries can be
     * compared on those fields alone. Every other field keeps the value a new entry starts with,
     * and a null argument throws.
     */
    public static Cgroup_FromToLocations toFromToLocationForCompare(Cgroup_FromToLocations fromToLocation) {
        Cgroup_FromToLocations fromToLocationToCompare = new CTrailcorderFIX.C_class_NativeTripPlanParams.Cgroup_FromToLocations();

        fromToLocationToCompare.setNativeLocationFlags(fromToLocation.getNativeLocationFlags());
        fromToLocationToCompare.setAddress(fromToLocation.getAddress());
        fromToLocationToCompare.setDescription(fromToLocation.getDescription());
        fromToLocationToCompare.setGTFSID(fromToLocation.getGTFSID());
        fromToLocationToCompare.setGTFSSeq(fromToLocation.getGTFSSeq());
        fromToLocationToCompare.setName(fromToLocation.getName());
        fromToLocationToCompare.setProviderID(fromToLocation.getProviderID());
        fromToLocationToCompare.setRecordID(fromToLocation.getRecordID());
        fromToLocationToCompare.setResourceID(fromToLocation.getResourceID());
        fromToLocationToCompare.setStationID(fromToLocation.getStationID());
        fromToLocationToCompare.setCityName(fromToLocation.getCityName());
        return fromToLocationToCompare;


    }

    public String getNameFrom() {
        // Both entries must exist even though only the origin is read, so an array shorter than
        // two gives null.
        if( getFromToLocations() == null ||  getFromToLocations().length < 2 )
            return null;

        // Type 6 shows the GPS label and type 8 the map label in place of the stored name.
        if( getToFromType().intValue() == 6 ) {
            return CWhereBusApp.getContext().getString(R.string.gps_current_location);
        }else if( getToFromType().intValue() == 8 ) {
            return CWhereBusApp.getContext().getString(R.string.location_by_map);
        }else {
            return getFullName(getFromToLocations()[0]);
        }
    }

    public String getNameTo() {
        if( getFromToLocations() == null ||  getFromToLocations().length < 2 )
            return null;
        // Types 5 and 7 are the destination's counterparts of 6 and 8.
        if( getToFromType().intValue() == 5) {
            return CWhereBusApp.getContext().getString(R.string.gps_current_location);
        }else if( getToFromType().intValue() == 7 ) {
            return CWhereBusApp.getContext().getString(R.string.location_by_map);
        }else {

            return getFullName(getFromToLocations()[1]);
        }
    }

    /**
     * Appends the city after a comma when it is non-empty: name "Main St" and city "Springfield"
     * give "Main St, Springfield". A null or empty city gives the bare name.
     */
    private String getFullName(Cgroup_FromToLocations fromToLocation){
        if (fromToLocation.getCityName() != null  && fromToLocation.getCityName().length() > 0){
            return fromToLocation.getName() + ", " + fromToLocation.getCityName();
        }
        else{
            return fromToLocation.getName();
        }
    }

    /**
     * Blanks the destination entry and turns GPS destination mode 5 back into 4. A map destination
     * of type 7 keeps its type.
     */
    public void clearLocationTo()
    {
        if( getFromToLocations() != null && getFromToLocations().length >= 2 ) {
            getFromToLocations()[1].copyFrom(new CEBLocation());
        }
        if( getToFromType().intValue() == 5 )
        {
            setToFromType(4);
        }
    }

    /**
     * The origin needs only one entry, so this checks for length 1 where clearLocationTo checks
     * for 2.
     */
    public void clearLocationFrom() {
        if (getFromToLocations() != null && getFromToLocations().length >= 1) {
            getFromToLocations()[0].copyFrom(new CEBLocation());
        }
        if (getToFromType().intValue() == 6) {
            setToFromType(4);
        }
    }

    /**
     * A stored destination not marked free wins. Otherwise type 5 falls back to the latest GPS fix
     * from storage. The result is null when neither applies, including when no fix has been
     * recorded.
     */
    public CEBLocation getToLocation() {
        if( getFromToLocations() != null && getFromToLocations().length >= 2 )
        {
            if( !getFromToLocations()[1].getFreeEntry() )
            {
                return new CEBLocation(getFromToLocations()[1]);
            }
        }

        if( getToFromType().intValue() == 5)
        {
            CEBLocation pLastGPSLocation = EBStorageManager.getInstance(CWhereBusApp.getContext()).getLatestGPSLocation();
            if( pLastGPSLocation != null)
            {
                return new CEBLocation(pLastGPSLocation);
            }
        }

        return null;
    }

    /**
     * Works like getToLocation but for entry 0, with type 6 as the GPS case.
     */
    public CEBLocation getFromLocation()
    {
        if( getFromToLocations() != null && getFromToLocations().length >= 1 )
        {
            if( !getFromToLocations()[0].getFreeEntry() )
            {
                return new CEBLocation(getFromToLocations()[0]);
            }
        }
        if( getToFromType().intValue() == 6)
        {
            CEBLocation pLastGPSLocation = EBStorageManager.getInstance(CWhereBusApp.getContext()).getLatestGPSLocation();
            if( pLastGPSLocation != null)
            {
                return new CEBLocation(pLastGPSLocation);
            }
        }

        return null;
    }

    public void changeDirection() {

        // Both ends are read before either entry is overwritten, so the swap uses the values from
        // before it. If either end resolves to null, nothing changes, including the type.
        CEBLocation ebFrom = getFromLocation();
        CEBLocation ebTo = getToLocation();
        if (ebFrom != null && ebTo != null) {
            getFromToLocations()[0].copyFrom(ebTo);
            getFromToLocations()[1].copyFrom(ebFrom);

            // GPS types 5 and 6 and map types 7 and 8 swap with the ends.
            if (getToFromType().intValue() == 6) {
                setToFromType(5);
            }
            else if (getToFromType().intValue() == 5) {
                setToFromType(6);
            }
            else if (getToFromType().intValue() == 8) {
                setToFromType(7);
            }
            else if (getToFromType().intValue() == 7) {
                setToFromType(8);
            }

            // Example: with type 6, a GPS origin and a stored destination, the fix is written into
            // entry 1 and the type becomes 5. This call then blanks entry 1, so the destination
            // follows GPS again.
            adjustForGPS();
        }
    }


    /**
     * Assumes the array already holds at least two entries, otherwise the indexing throws.
     * Clearing the free flag lets getToLocation return this entry.
     */
    public void setToLocation( CEBLocation pLocation )
    {
        Cgroup_FromToLocations[] pLocs = getFromToLocations();
        pLocs[1].copyFrom(pLocation);
        pLocs[1].setFreeEntry(false);
        // If the type is still 5, the entry just set is blanked again here.
        adjustForGPS();
    }

    public void setFromLocation( CEBLocation pLocation )
    {
        Cgroup_FromToLocations[] pLocs = getFromToLocations();
        pLocs[0].copyFrom(pLocation);
        pLocs[0].setFreeEntry(false);
        adjustForGPS();
    }

    /**
     * Resets the entry of whichever end is in GPS mode to a new blank CEBLocation, so no stored
     * point is kept for it. Type 6 means the origin and type 5 the destination.
     */
    public void adjustForGPS() {
        Cgroup_FromToLocations[] pLocs = getFromToLocations();

        if (pLocs!=null && pLocs.length>0 && getToFromType().intValue() == 6 ) {
            getFromToLocations()[0].copyFrom(new CEBLocation());
        }

        if (pLocs!=null && pLocs.length>1 && getToFromType().intValue() == 5 ) {
            getFromToLocations()[1].copyFrom(new CEBLocation());
        }
    }

}
