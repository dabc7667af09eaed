/*
 * Lists the name of every package the package manager reports, asking for no extra detail (flags
 * 0), in the order it returns them.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages installed on the device.
 */
public final class InstalledApps {

    private InstalledApps() {
    }

    public static List<String> getInstalledPackages(Context context) {
        List<String> packages = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            packages.add(info.packageName);
        }
        return packages;
    }
}
