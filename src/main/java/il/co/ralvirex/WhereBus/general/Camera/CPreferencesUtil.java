package il.co.ralvirex.WhereBus.general.Camera;

import android.content.Context;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.preference.PreferenceManager;

import il.co.ralvirex.WhereBus.R;

/** Camera settings kept in the default shared preferences. */
public class CPreferencesUtil {

    /** Without the live viewport no preview is bound, so it is on unless turned off. */
    public static boolean isCameraLiveViewportEnabled(Context context) {
        return getBoolean(context, R.string.pref_key_camera_live_viewport, true);
    }

    /** The size stored as "WxH" for that lens, or null for the camera's default. */
    public static Size getCameraXTargetResolution(Context context, int lensFacing) {
        int keyId = lensFacing == CameraSelector.LENS_FACING_BACK
                ? R.string.pref_key_camerax_rear_camera_target_resolution
                : R.string.pref_key_camerax_front_camera_target_resolution;
        String sSize = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(keyId), null);
        try {
            return sSize == null ? null : Size.parseSize(sSize);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean shouldGroupRecognizedTextInBlocks(Context context) {
        return getBoolean(context, R.string.pref_key_group_recognized_text_in_blocks, false);
    }

    private static boolean getBoolean(Context context, int keyId, boolean bDefault) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(keyId), bDefault);
    }
}
