package cn.aldevia.tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUpdateUtils {

    /**
     * The version name of the installed app, or "" when the package manager does not know it.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
