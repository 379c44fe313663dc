/*
 * Runs an OpenVPN client on a background thread, using client.conf in the app cache directory and
 * either an external executable from the app's lib directory or a native call. run() reports
 * onStart, then onError if the config is missing, or onStop after the native call returns or after
 * either path throws. The external path returns without onStop once its output reaches end of
 * stream. stopClient(), usually from another thread, sets the volatile stopping flag, then
 * destroys the process or aborts the native run.
 */
package net.meldemex.lib.openvpn;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

class OpenVpnClientThread extends Thread {

    public interface ClientListener {

        void onStart();

        void onError(String msg);

        void onStop();

    }

    private Context context;
    /**
     * Written by run() and cleared by stopClient(), so it is volatile to be seen across threads.
     */
    private volatile Process vpnProcess;
    private volatile boolean stopping;
    private ClientListener clientListener;

    /**
     * Static, so these flags apply to every instance.
     */
    private static boolean nativeMode = false;
    private static boolean logConsole = false;

    public OpenVpnClientThread(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * API 16 (Jelly Bean) and up gets libvpn5.so, older ones libvpn4.so; the leading slash joins
     * it onto the lib directory path.
     */
    private String getLibFileName() {
        String ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ret = "/libvpn5.so";
        } else {
            ret = "/libvpn4.so";
        }
        return ret;
    }

    @Override
    public void run() {
        if (clientListener != null) {
            clientListener.onStart();
        }
        String configFileName = context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
        if (!new File(configFileName).exists()) {
            if (clientListener != null) {
                clientListener.onError("Failed to open client config file, thread abort");
            }
            return;
        }
        try {
            if (!nativeMode) {
                // The lib directory is a sibling of the files directory, under the app data
                // directory.
                String libsDirName = context.getFilesDir().getParentFile().getAbsolutePath() + "/lib";
                String externalCmd = libsDirName + getLibFileName();
                ProcessBuilder openvpnProcBuilder = new ProcessBuilder(externalCmd, configFileName);
                if (OpenVpnService.isDebug()) {
                    Log.v("openvpn", "cmd:" + externalCmd + " " + configFileName + ", libs:" + libsDirName);
                }
                // Appends the lib directory so the executable can load its shared libraries, e.g.
                // "/system/lib" becomes "/system/lib:<data>/lib".
                String LD_LIBRARY_PATH = openvpnProcBuilder.environment().get("LD_LIBRARY_PATH");
                if (LD_LIBRARY_PATH == null) {
                    LD_LIBRARY_PATH = libsDirName;
                } else {
                    LD_LIBRARY_PATH += ":" + libsDirName;
                }
                openvpnProcBuilder.environment().put("LD_LIBRARY_PATH", LD_LIBRARY_PATH);
                // Merges stderr into stdout so one reader drains both pipes.
                openvpnProcBuilder.redirectErrorStream(true);
                vpnProcess = openvpnProcBuilder.start();
                // A stop that came while the process was starting found nothing to destroy.
                if (stopping)
                    vpnProcess.destroy();
                // The process is given no input.
                vpnProcess.getOutputStream().close();
                InputStream pInput = vpnProcess.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(pInput));
                String line;
                // Reads until end of stream even when logging is off, which keeps the output pipe
                // drained.
                while ((line = reader.readLine()) != null) {
                    if (logConsole) {
                        Log.v("Console", line);
                    }
                }
                // The external process ended on its own; no stop notification is sent here
                return;
            } else {
                NativeUtils.runVpnThread(new String[]{"--config", configFileName});
            }
        } catch (Throwable t) {
            // Any failure, including a failed start, is swallowed and then followed by onStop.
            t.printStackTrace();
        }
        if (clientListener != null) {
            clientListener.onStop();
        }
    }

    public void setClientListener(ClientListener clientListener) {
        this.clientListener = clientListener;
    }

    public void stopClient() {
        stopping = true;
        try {
            if (nativeMode) {
                NativeUtils.abortVpnThread();
            } else {
                if (vpnProcess != null) {
                    vpnProcess.destroy();
                    vpnProcess = null;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
