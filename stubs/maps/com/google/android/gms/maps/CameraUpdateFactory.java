// Stand-in for the Google Maps SDK (com.google.android.gms.maps): makes CameraUpdates.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom, map.getCameraPosition().tilt, map.getCameraPosition().bearing));
    }

    /** Moves the view by the given pixels: positive x pans right, positive y pans down. */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(map -> {
            CameraPosition camera = map.getCameraPosition();
            Point center = map.getProjection().toScreenLocation(camera.target);
            LatLng target = map.getProjection().fromScreenLocation(new Point(Math.round(center.x + xPixel), Math.round(center.y + yPixel)));
            return new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
        });
    }

    /** As the SDK: the largest zoom that shows the bounds inside the view less padding, north up and flat; throws before layout. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            int[] size = map.getViewSize();
            if (size[0] <= 0 || size[1] <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            Projection world = new Projection(new CameraPosition(new LatLng(0, 0), 0, 0, 0), 0, 0, new int[4], map.getTileSize());
            // Unlike the SDK, bounds crossing the 180th meridian (southwest longitude above
            // northeast) are not wrapped: the width drops to the 1e-9 floor and the centre
            // longitude is a plain average.
            double west = world.worldX(bounds.southwest.longitude), east = world.worldX(bounds.northeast.longitude);
            double north = world.worldY(bounds.northeast.latitude), south = world.worldY(bounds.southwest.latitude);
            double width = Math.max(1, size[0] - 2 * padding), height = Math.max(1, size[1] - 2 * padding);
            double zoom = Math.min(Math.log(width / Math.max(east - west, 1e-9)), Math.log(height / Math.max(south - north, 1e-9))) / Math.log(2);
            double midY = (north + south) / 2 / world.worldSize();
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * midY))));
            return new CameraPosition(new LatLng(latitude, (bounds.southwest.longitude + bounds.northeast.longitude) / 2), (float) zoom, 0, 0);
        });
    }
}
