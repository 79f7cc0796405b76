/*
 * Stores a trail as a starting point plus strings of latitude and longitude differences. It also
 * keeps a route GTFS ID that starts empty and is the only field with a setter.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

public class TrailCoords {
    private String m_pLatitudeDiffs;
    private String m_pLongitudeDiffs;
    private double m_StartingPointLongitude;
    private double m_StartingPointLatitude;
    private String m_pRouteGTFSID;

    /**
     * Takes latitude before longitude, the reverse of the order in which the fields are declared.
     */
    public TrailCoords(String latitudeDiffs, String longitudeDiffs, double startingPointLatitude, double startingPointLongitude) {
        m_pLatitudeDiffs = latitudeDiffs;
        m_pLongitudeDiffs = longitudeDiffs;
        m_StartingPointLongitude = startingPointLongitude;
        m_StartingPointLatitude = startingPointLatitude;
        m_pRouteGTFSID = "";
    }

    /**
     * Copies every field, the route ID included. The copy shares the same String objects as the
     * source, which is harmless because strings cannot change.
     */
    public TrailCoords(TrailCoords src) {
        this.m_pLatitudeDiffs = src.m_pLatitudeDiffs;
        this.m_pLongitudeDiffs = src.m_pLongitudeDiffs;
        this.m_StartingPointLongitude = src.m_StartingPointLongitude;
        this.m_StartingPointLatitude = src.m_StartingPointLatitude;
        this.m_pRouteGTFSID = src.m_pRouteGTFSID;
    }

    public String getLatitudeDiffs() {
        return m_pLatitudeDiffs;
    }

    public String getLongitudeDiffs() {
        return m_pLongitudeDiffs;
    }

    public double getStartingPointLongitude() {
        return m_StartingPointLongitude;
    }

    public double getStartingPointLatitude() {
        return m_StartingPointLatitude;
    }

    public String getRouteGTFSID() {
        return m_pRouteGTFSID;
    }

    public void setRouteGTFSID(String routeGTFSID) {
        this.m_pRouteGTFSID = routeGTFSID;
    }
}
