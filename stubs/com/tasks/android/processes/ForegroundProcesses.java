// Stand-in for the (renamed) android-processes entry point; hands on to the real library's
// com.jaredrummler.android.processes.AndroidProcesses.
package com.tasks.android.processes;

import android.content.Context;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.tasks.android.processes.models.AppProcess;

import java.util.ArrayList;
import java.util.List;

public class ForegroundProcesses {
    public static List<AppProcess> getRunningForegroundApps(Context context) {
        List<AppProcess> apps = new ArrayList<>();
        for (AndroidAppProcess process : AndroidProcesses.getRunningForegroundApps(context)) {
            apps.add(new AppProcess(process));
        }
        return apps;
    }
}
