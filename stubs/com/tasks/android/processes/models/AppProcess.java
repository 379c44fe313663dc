// Stand-in for the (renamed) android-processes app process; wraps the real library's
// com.jaredrummler.android.processes.models.AndroidAppProcess.
package com.tasks.android.processes.models;

import com.jaredrummler.android.processes.models.AndroidAppProcess;

public class AppProcess {
    private final AndroidAppProcess process;

    public AppProcess(AndroidAppProcess process) {
        this.process = process;
    }

    public String getPackageName() {
        return process.getPackageName();
    }
}
