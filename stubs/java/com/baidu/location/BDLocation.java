// Stand-in for com.baidu.location.BDLocation (Baidu location SDK): one location result, with the
// SDK's result codes (61 GPS fix, 161 network fix, 62 no usable provider or permission), its motion
// values and its address. The stand-in client asks for no address (the SDK gives one only when
// LocationClientOption.setIsNeedAddress(true) was set, which the app never does), so hasAddr() is
// false and the address parts are null.
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private int locType;
    private double latitude;
    private double longitude;
    double altitude;
    float radius;
    float direction;
    float speed;
    String time;
    String country, province, city, district, street, streetNumber;

    public BDLocation() {
    }

    BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Metres above sea level. */
    public double getAltitude() {
        return altitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }

    /** Heading in degrees clockwise from north. */
    public float getDirection() {
        return direction;
    }

    /** Speed in km/h. */
    public float getSpeed() {
        return speed;
    }

    /** Time of the fix, "yyyy-MM-dd HH:mm:ss" in the device's time zone. */
    public String getTime() {
        return time;
    }

    public boolean hasAddr() {
        return country != null || province != null || city != null || district != null
                || street != null || streetNumber != null;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    @Override
    public String toString() {
        return "BDLocation{locType=" + locType + ", latitude=" + latitude + ", longitude=" + longitude + "}";
    }
}
