package il.co.ralvirex.WhereBus.general.Camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Transparent layer above the camera preview, sized to the analysed image. Nothing draws on it yet. */
public class CGraphicOverlay extends View {

    private int m_ImageWidth;
    private int m_ImageHeight;
    private boolean m_bImageFlipped;

    public CGraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Width and height of the image as shown upright; flipped for the front lens. */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            throw new IllegalArgumentException("Image size must be positive: " + imageWidth + "x" + imageHeight);
        }
        m_ImageWidth = imageWidth;
        m_ImageHeight = imageHeight;
        m_bImageFlipped = isFlipped;
        postInvalidate();
    }
}
