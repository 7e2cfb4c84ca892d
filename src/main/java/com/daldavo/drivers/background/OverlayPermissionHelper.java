package com.daldavo.drivers.background;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Checks and requests the permission to draw overlays, from any context.
 */
public class OverlayPermissionHelper {

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Opens this app's own overlay-permission screen. FLAG_ACTIVITY_NEW_TASK is required because
     * the context is a service or the application, not an Activity.
     */
    public static void requestOverlayPermissionFromService(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
