// Stand-in for the Google Maps SDK (com.google.android.gms.maps): Web-Mercator projection between coordinates and view pixels for one camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double m_WorldSize, m_CenterX, m_CenterY, m_TargetX, m_TargetY, m_Cos, m_Sin;

    /** tileSize is 256 dp in pixels; the camera target sits at the centre of the view less the padding. */
    Projection(CameraPosition camera, int width, int height, int[] padding, float tileSize) {
        m_WorldSize = tileSize * Math.pow(2, camera.zoom);
        m_CenterX = (width + padding[0] - padding[2]) / 2.0;
        m_CenterY = (height + padding[1] - padding[3]) / 2.0;
        m_TargetX = worldX(camera.target.longitude);
        m_TargetY = worldY(camera.target.latitude);
        m_Cos = Math.cos(Math.toRadians(camera.bearing));
        m_Sin = Math.sin(Math.toRadians(camera.bearing));
    }

    double worldSize() { return m_WorldSize; }
    double worldX(double longitude) { return (longitude + 180.0) / 360.0 * m_WorldSize; }

    double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * m_WorldSize;
    }

    /** Pixel offset from the view's top left, as doubles; the map is turned so that the bearing points up. */
    double[] toScreen(LatLng location) {
        double dx = worldX(location.longitude) - m_TargetX, dy = worldY(location.latitude) - m_TargetY;
        dx -= Math.rint(dx / m_WorldSize) * m_WorldSize;
        return new double[] { m_CenterX + dx * m_Cos + dy * m_Sin, m_CenterY - dx * m_Sin + dy * m_Cos };
    }

    public Point toScreenLocation(LatLng location) {
        double[] p = toScreen(location);
        return new Point((int) Math.round(p[0]), (int) Math.round(p[1]));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - m_CenterX, sy = point.y - m_CenterY;
        double x = m_TargetX + sx * m_Cos - sy * m_Sin, y = m_TargetY + sx * m_Sin + sy * m_Cos;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / m_WorldSize))));
        return new LatLng(latitude, x / m_WorldSize * 360.0 - 180.0);
    }
}
