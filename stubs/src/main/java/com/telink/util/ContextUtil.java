// Stand-in for the mesh library's context helper; asks the platform's location setting.
package com.telink.util;

import android.content.Context;
import android.location.LocationManager;

public final class ContextUtil {
    public static boolean isLocationEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isLocationEnabled();
    }
}
