package targeting;

/** The place an ad request targets: coordinates, their accuracy and the radius around them, in metres. */
public class AdLocation {
    private double latitude;
    private double longitude;
    private float accuracy;
    private float radius;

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

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
