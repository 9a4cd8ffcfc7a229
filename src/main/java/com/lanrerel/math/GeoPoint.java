package com.lanrerel.math;

import com.lanrerel.Warning;
import com.lanrerel.io.XMLSerializable;
import com.lanrerel.util.FormatException;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;
import com.lanrerel.util.XmlHelper;

import java.beans.ConstructorProperties;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.xml.sax.SAXException;

/**
 * Class that represents a point on earth identified by its geo coordinate
 * consisting of the latitude, longitude and altitude.
 *
 */
public class GeoPoint implements Serializable, Addable<GeoPoint>, GeoEncoded, XMLSerializable {
    private static final long serialVersionUID = 7247923742539491461L;
    
    private final BigDecimal latitude;
    private final BigDecimal longitude;
    private final BigDecimal altitude;

    /**
     * Creates a new instance of the GeoPoint from the string. The string needs
     * to include the latitude and longitude arguments with space, comma,
     * semicolon, slash, 'x', 'X' or 'l' as separator.
     *
     * @param latitudeAndLongitude
     *            the latitude and longitude concatenated into a string with a
     *            separator between them
     *
     * @throws FormatException
     * @throws NullPointerException
     *             if latitudeAndLongitude is null
     */
    public GeoPoint(String latitudeAndLongitude) throws FormatException {
        this.altitude = BigDecimal.ZERO;
                
        String[] tokens = Strings
                .getTokens(latitudeAndLongitude, " ,;xX/l");
        if (tokens.length < 2) {
            throw new FormatException("cannot parse geo point: " + latitudeAndLongitude);
        }
        this.latitude = parse(tokens[0]);
        this.longitude = parse(tokens[1]);
    }

    /**
     * Creates a new instance of the GeoPoint from the arguments.
     *
     * @param latitude
     *            the latitude in format parsable by {@link BigDecimal} of this
     *            geo point.
     * @param longitude
     *            the longitude in format parsable by {@link BigDecimal} of this
     *            geo point.
     *
     */
    public GeoPoint(String latitude, String longitude) throws FormatException {
        this(parse(latitude), parse(longitude));
    }
    
    /**
     * Creates a new instance of the GeoPoint from the arguments.
     *
     * @param latitude
     *            the latitude in format parsable by {@link BigDecimal} of this
     *            geo point.
     * @param longitude
     *            the longitude in format parsable by {@link BigDecimal} of this
     *            geo point.
     * @param altitude
     *            the altitude in format parsable by {@link BigDecimal} of this
     *            geo point.
     * 
     */
    public GeoPoint(String latitude, String longitude, String altitude)
            throws FormatException {
        this(parse(latitude), parse(longitude), 
                (altitude!=null&&altitude.length()>0)?parse(altitude):null);
    }

    /**
     * Creates a new instance of the GeoPoint from the arguments.
     *
     * @param latitude the latitude of this geo point.
     * @param longitude the longitude of this geo point.
     *
     */
    public GeoPoint(Number latitude, Number longitude) {
        this(MyMath.valueOf(latitude), MyMath.valueOf(longitude));
    }

    /**
     * Creates a new instance of the GeoPoint from the arguments.
     *
     * @param latitude the latitude of this geo point.
     * @param longitude the longitude of this geo point.
     * @param altitude the altitude of this geo point. Note that the altitude is
     * optional. In case not altitude is specified, the altitude of 0 is used.
     *
     */
    public GeoPoint(Number latitude, Number longitude, Number altitude) {
        this(MyMath.valueOf(latitude), MyMath.valueOf(longitude), altitude == null ? null : MyMath.valueOf(altitude));
    }

    /**
     * Creates a new instance of the GeoPoint from the arguments.
     *
     * @param latitude the latitude of this geo point.
     * @param longitude the longitude of this geo point.
     */
    public GeoPoint(double latitude, double longitude) {
        this(MyMath.valueOf(latitude), MyMath.valueOf(longitude));
    }

    /**
     * Creates a new instance of the GeoPoint from the arguments.
     *
     * @param latitude the latitude of this geo point.
     * @param longitude the longitude of this geo point.
     * @param altitude the altitude of this geo point.
     *
     */
    public GeoPoint(double latitude, double longitude, double altitude) {
        this(MyMath.valueOf(latitude), MyMath.valueOf(longitude), MyMath.valueOf(altitude));
    }

    /**
     * Creates a new instance of the GeoPoint from the arguments. An altitude of
     * 0 is implied.
     *
     * @param latitude the latitude of this geo point.
     * @param longitude the longitude of this geo point.
     */
    public GeoPoint(BigDecimal latitude, BigDecimal longitude) {
        this(latitude, longitude, null);
    }

    /**
     * Creates a new instance of the GeoPoint from the arguments. 
     *
     * @param latitude  the latitude of this geo point. 
     * @param longitude the longitude of this geo point. 
     * @param altitude the altitude of the geo point. If altitude is null, 0 is used as altitude.
     *
     */
    @ConstructorProperties({"latitude","longitude","altitude"})
    public GeoPoint(BigDecimal latitude, BigDecimal longitude, BigDecimal altitude) {
        if (latitude == null)
            throw new NullPointerException();

        if (longitude == null)
            throw new NullPointerException();

        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude == null ? BigDecimal.ZERO : altitude;
    }

    @Override
    public GeoPoint getGeoPoint() {
        return this;
    }    
    
    static BigDecimal parse(String l) throws FormatException {
        try {
            return new BigDecimal(l);
        } catch (NumberFormatException ex) {
            throw new FormatException("cannot parse number: " + l);
        }
    }

    public final BigDecimal getLatitude() {
        return latitude;
    }

    public final BigDecimal getLongitude() {
        return longitude;
    }

    /**
     * Returns the altitude of the <code>GeoPoint</code>. The altitude is set to
     * 0 if the instance has been constructed from coordinates without including
     * altitudes.
     *
     * @return the altitude, which is always not null.
     */
    public final BigDecimal getAltitude() {
        return altitude;
    }

    @Override
    public void exportXML(OutputStream out) throws IOException {
        XMLEncoder encoder = new XMLEncoder(out);
        encoder.setPersistenceDelegate(BigDecimal.class, 
                XmlHelper.getToStringDelegator());
        encoder.writeObject(this);
        encoder.close();
    }

    @Override
    @Warning("calling this method breaks the contract of this class being immutable")
    public void importXML(InputStream source) throws SAXException,
            IOException {
        XMLDecoder decoder = new XMLDecoder(XmlHelper.checkBeanXML(source, Arrays.asList(GeoPoint.class, BigDecimal.class)));
        GeoPoint gp;
        try {
            gp = (GeoPoint) decoder.readObject();
        } finally {
            decoder.close();
        }
        try {
            Misc.setValue(this, "latitude", gp.latitude);
            Misc.setValue(this, "longitude", gp.longitude);
            Misc.setValue(this, "altitude", gp.altitude);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((altitude == null) ? 0 : Double.valueOf(altitude.doubleValue()).hashCode());
        result = prime * result
                + ((latitude == null) ? 0 : Double.valueOf(latitude.doubleValue()).hashCode());
        result = prime * result
                + ((longitude == null) ? 0 : Double.valueOf(longitude.doubleValue()).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        GeoPoint other = (GeoPoint) obj;
        if (altitude == null) {
            if (other.altitude != null) {
                return false;
            }
        } else if (altitude.compareTo(other.altitude) != 0) {
            return false;
        }
        
        if (latitude == null) {
            if (other.latitude != null) {
                return false;
            }
        } else if (latitude.compareTo(other.latitude) != 0) {
            return false;
        }
        
        if (longitude == null) {
            if (other.longitude != null) {
                return false;
            }
        } else if (longitude.compareTo(other.longitude) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public GeoPoint add(GeoPoint other) {
        return new GeoPoint(latitude.add(other.latitude),
                longitude.add(other.longitude), altitude.add(other.altitude));
    }

    public GeoPoint difference(GeoPoint other) {
        return new GeoPoint(latitude.subtract(other.latitude),
                longitude.subtract(other.longitude), altitude
                        .subtract(other.altitude));
    }

    public double distanceTo(GeoPoint gp) {
        return distance(this, gp);
    }

    public static double distance(GeoPoint gp1, GeoPoint gp2) {
        double theta = gp1.longitude.doubleValue() - gp2.longitude.doubleValue();
        double dist = Math.sin(deg2rad(gp1.latitude.doubleValue()))
                * Math.sin(deg2rad(gp2.latitude.doubleValue()))
                + Math.cos(deg2rad(gp1.latitude.doubleValue()))
                * Math.cos(deg2rad(gp2.latitude.doubleValue()))
                * Math.cos(deg2rad(theta));
        dist = Math.acos(Math.max(-1.0, Math.min(1.0, dist)));
        dist = rad2deg(dist);
        return dist * 60 * 1.1515;
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    @Override
    public String toString() {
        String s = getClass().getSimpleName()+" lat:" + latitude + " lon:" + longitude;
        if (altitude.compareTo(BigDecimal.ZERO) != 0) {
            s += " alt:" + altitude;
        }
        return s;
    }

    /**
     * Creates a URL to open the geo point in the open street map website: <br>
     * "<tt>www.openstreetmap.org/?lat=<i>lat</i>&lon=<i>lon</i>&zoom=16&layers=M</tt>
     *
     * @return the URL to open the geo point in a map in a web browser
     */
    public URL openStreetMapURL() {
        StringBuilder sb = new StringBuilder(
                "http://www.openstreetmap.org/?lat=");
        sb.append(String.valueOf(latitude));
        sb.append("&lon=");
        sb.append(String.valueOf(longitude));
        sb.append("&zoom=16&layers=M");
        try {
            return new URL(sb.toString());
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Creates a URL to open the geo point in the google maps website: "
     * <tt>http://maps.google.com/maps?ie=UTF8&ll=<i>lat</i>,<i>lon</i></tt>".
     *
     * @return the URL to open the geo point in a map in a web browser
     */
    public URL googleURL() {
        StringBuilder sb = new StringBuilder(
                "http://maps.google.com/maps?ie=UTF8&ll=");
        sb.append(String.valueOf(latitude));
        sb.append(",");
        sb.append(String.valueOf(longitude));
        try {
            return new URL(sb.toString());
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }
}
