/*
 * Persists one boolean, whether the guide page should be shown, in a private SharedPreferences
 * file. Saving commits synchronously and then reads the value back. Loading returns true until a
 * value has been saved.
 */
package tw.com.alvovik.light.model;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * @brief: Setting is saved here for misc configurations
 * */
public class MiscSetting {

    private static final String keyIsShowGuidePage = "isShowGuidePage";
    private static final String miscSettingFileName = "MiscSetting";

    public static void saveIsShowGuidePage(Activity activity, boolean enabled) {
        SharedPreferences setting = activity.getSharedPreferences(miscSettingFileName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor save = setting.edit();
        save.putBoolean(keyIsShowGuidePage, enabled);
        save.commit();

        MiscSetting.loadIsShowGuidePage(activity);
    }

    public static boolean loadIsShowGuidePage(Activity activity) {
        SharedPreferences setting = activity.getSharedPreferences(miscSettingFileName, Activity.MODE_PRIVATE);
        // Defaulting to true means a fresh install, or cleared app data, shows the guide page.
        boolean isShowGuidePage = setting.getBoolean(keyIsShowGuidePage, true);
        return isShowGuidePage;
    }
}
