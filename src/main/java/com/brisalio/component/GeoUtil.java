package com.brisalio.component;

import android.graphics.PointF;

/**
 * Geographic coordinates and the device-location override.
 */
public class GeoUtil {
    /** The device's custom GPS centre; when set it replaces every location fix. */
    public static Coordinate DEBUG_LOCATION;

    /** DEBUG_LOCATION when it is set, else the given fix. */
    public static Coordinate debugCoordinate(Coordinate coordinate) {
        Coordinate debug = DEBUG_LOCATION;
        return debug != null ? debug : coordinate;
    }

    /** A latitude and longitude in degrees. */
    public static class Coordinate {
        public final double latitude;
        public final double longitude;

        public Coordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * This point's position on a Mercator map image of width x height pixels whose corners are
         * topLeft and bottomRight. Points off the map fall outside 0..width, 0..height.
         */
        public PointF mercatorToPixels(Coordinate topLeft, Coordinate bottomRight, float width, float height) {
            double x = (longitude - topLeft.longitude) / (bottomRight.longitude - topLeft.longitude) * width;
            double top = mercatorY(topLeft.latitude);
            double y = (top - mercatorY(latitude)) / (top - mercatorY(bottomRight.latitude)) * height;
            return new PointF((float) x, (float) y);
        }

        private static double mercatorY(double latitude) {
            return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
        }
    }
}
