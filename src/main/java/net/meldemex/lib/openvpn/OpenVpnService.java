/*
 * Runs an OpenVPN session as an Android VpnService by way of a management thread and a client
 * thread, which report back through two listeners. onStartCommand creates the management thread
 * once, with a VpnService Builder; when it reports STARTTED, the listener starts the client
 * thread. A DISCONNECTED status, a client stop or error, permission revocation, or the
 * network-loss timer each call shutdown, which runs cleanup and then stopSelf. Static fields hold
 * the live instance and the settings callers provide, and each status change goes out as a local
 * broadcast with a "status" extra and, on errors, an "error" extra.
 */
package net.meldemex.lib.openvpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class OpenVpnService extends VpnService {
	public static final String CLIENT_CONFIG_FILE = "client.conf";
	public static final String TAG = "openvpn";
	public static final String BROADCAST_SERVICE_STATUS = "openvpn_broadcast_status";
	public static final String BROADCAST_SERVICE_TRAFFIC = "openvpn_broadcast_traffic";
	public static final String ACTION_BIND_SERVICE = "openvpn_bind_service";

	public static final int SERVICE_STOPPED_NOTIFICATION_ID = 10000;
	public static final int SERVICE_CONNECTED_NOTIFICATION_ID = 10001;

	/**
	 * Each value is sent in broadcasts as its toString() name under the "status" extra.
	 */
	public static enum VpnStatus {
		STARTING, STARTTED, CONNECTING, AUTHING, AUTH_FAILED, SETTING, CONNECTED, RECONNECTING, DISCONNECTED
	};

	private static boolean debug = false;

	public static int NOTIFICATION_BG_COLOR = 0xFF689F38;

	/**
	 * Set in onCreate and cleared in onDestroy, so the static helpers below check it for null
	 * before using the service.
	 */
	private static volatile OpenVpnService instance;
	private LocalBinder binder;
	/**
	 * Milliseconds; a value of zero or less disables the auto-stop in NetworkChangedReceiver, e.g.
	 * setStopTimeAfterNetworkLost(300) gives 300000.
	 */
	private static long stopTimeMillis = 1000 * 60 * 5;// Default 5 minutes
	private Handler handler;

	private OpenVpnClientThread clientThread;
	private OpenVpnManagementThread managementThread;

	private static volatile PendingIntent configIntent;

	private Notification stoppedNotification;

	/**
	 * True only while the latest reported status is CONNECTED; any later status, including
	 * RECONNECTING, resets it.
	 */
	private static volatile boolean connected = false;

	private NetworkChangedReceiver networkReceiver;

	public static volatile String _vpnAccount = "unknown";
	public static volatile String _vpnPassword = "unknown";
	public static volatile String _vpnSessionName = "OpenVPN";


	/**
	 * The null check on clientThread keeps a repeated STARTTED from starting a second client
	 * thread; DISCONNECTED shuts the service down before the status broadcast is sent.
	 */
	private OpenVpnManagementThread.ManagementListener managementListener = new OpenVpnManagementThread.ManagementListener() {
		public void onStatus(VpnStatus vpnStatus) {
			if (debug) {
				Log.i(TAG, "Current status:" + vpnStatus);
			}
			if (vpnStatus == VpnStatus.STARTTED) {
				if (clientThread == null) {
					clientThread = new OpenVpnClientThread(OpenVpnService.this);
					clientThread.setClientListener(clientListener);
					clientThread.start();
				}
			} else if (vpnStatus == VpnStatus.DISCONNECTED) {
				shutdown();
			}
			connected = vpnStatus == VpnStatus.CONNECTED;

			Intent intent = new Intent(BROADCAST_SERVICE_STATUS);
			intent.putExtra("status", vpnStatus.toString());
			LocalBroadcastManager.getInstance(OpenVpnService.this).sendBroadcast(intent);
		}

		public void onError(VpnStatus vpnStatus, String message) {
			Log.w(TAG, vpnStatus.toString() + " error:" + message);
			Intent intent = new Intent(BROADCAST_SERVICE_STATUS);
			intent.putExtra("status", vpnStatus.toString());

			intent.putExtra("error", message);
			LocalBroadcastManager.getInstance(OpenVpnService.this).sendBroadcast(intent);
		}

	};

	/**
	 * Any client stop or error tears down the whole service, including the management thread.
	 */
	private OpenVpnClientThread.ClientListener clientListener = new OpenVpnClientThread.ClientListener() {
		public void onStart() {
			if (debug) {
				Log.i(TAG, "Client thread started");
			}
		}

		public void onStop() {
			if (debug) {
				Log.i(TAG, "Client thread stopped");
			}
			shutdown();
		}

		public void onError(String message) {
			Log.w(TAG, "Client thread error:" + message);
			shutdown();
		}
	};

	/**
	 * A lost network posts stopRunnable with a delay, and a regained one cancels it;
	 * removeCallbacks drops every pending copy, even if several disconnect broadcasts each posted
	 * one.
	 */
	private class NetworkChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean networkConnected = isNetworkConnected(context);
			if (networkConnected == true) {
				Log.i(TAG, "Network connected, keep VPN running");
				handler.removeCallbacks(stopRunnable);
			} else {
				if (stopTimeMillis > 0) {
					Log.i(TAG, "Network disconnected, VPN would stop after " + stopTimeMillis / 1000 + " seconds");
					handler.postDelayed(stopRunnable, stopTimeMillis);
				}
			}
		}
	}

	private Runnable stopRunnable = new Runnable() {
		public void run() {
			Log.i(TAG, "VPN auto stopped");
			shutdown();
		}
	};

	/**
	 * Returns false when the ConnectivityManager or the active network is null, so missing
	 * connectivity info counts as disconnected and starts the stop timer.
	 */
	private static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = false;
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				connected = networkInfo.isConnected();
			}
		}
		return connected;
	}

	/**
	 * Each resource is released and then nulled, so a second call is harmless; shutdown followed
	 * by onDestroy calls this twice.
	 */
	private synchronized void cleanup() {
		handler.removeCallbacks(stopRunnable);
		if (clientThread != null) {
			clientThread.stopClient();
			clientThread = null;
		}
		if (managementThread != null) {
			managementThread.disconnect();
			managementThread = null;
		}
		// Posted at most once per service, and only if setStoppedNotification ran while this
		// instance existed.
		if (stoppedNotification != null) {
			try {
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.notify(SERVICE_STOPPED_NOTIFICATION_ID, stoppedNotification);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			stoppedNotification = null;
		}

		if (networkReceiver != null) {
			try {
				unregisterReceiver(networkReceiver);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			networkReceiver = null;
		}
	}

	/**
	 * Releases the VPN resources and stops the service.
	 */
	private void shutdown() {
		// cleanup must come first so the threads and receiver are released even if the system
		// delays onDestroy after stopSelf.
		cleanup();
		stopSelf();
	}

	public static void enableDebug(boolean enable) {
		synchronized (OpenVpnService.class) {
			debug = enable;
		}
	}

	private static void setInstance(OpenVpnService newInstance) {
		synchronized (OpenVpnService.class) {
			instance = newInstance;
		}
	}

	public static OpenVpnService getInstance() {
		return instance;
	}

	/**
	 * The VPN is up and running.
	 */
	public static synchronized boolean isConnected() {
		// Reads the static flag under the class lock; it is false whenever no service instance
		// exists, whatever the last status was.
		return instance != null && connected;
	}

	/**
	 * A management thread exists, i.e. a VPN connection is being established or running.
	 */
	public static synchronized boolean isConnecting() {
		return instance != null && instance.managementThread != null;
	}

	public static boolean isDebug() {
		return debug;
	}

	/**
	 * Returns false when no service is running or protect throws, so native code cannot tell these
	 * cases apart.
	 */
	public static synchronized boolean protectSocket(int socket) {
		try {
			if (instance != null) {
				return instance.protect(socket);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	public static void removeConnectedNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(SERVICE_CONNECTED_NOTIFICATION_ID);
	}

	public static void removeStoppedNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(SERVICE_STOPPED_NOTIFICATION_ID);
	}

	public static void setConfigIntent(PendingIntent intent) {
		synchronized (OpenVpnService.class) {
			configIntent = intent;
		}
	}

	public static void setStopTimeAfterNetworkLost(int timeSeconds) {
		synchronized (OpenVpnService.class) {
			// Converts seconds to milliseconds, e.g. 60 becomes 60000; it takes effect on the next
			// network-loss broadcast.
			stopTimeMillis = timeSeconds * 1000;
		}
	}

	/**
	 * Ignored when no instance exists, so it must be called after the service has been created.
	 */
	public static void setStoppedNotification(Notification notification) {
		synchronized (OpenVpnService.class) {
			if (instance != null) {
				instance.stoppedNotification = notification;
			}
		}
	}

	public static void setVpnAccount(String vpnAccount) {
		synchronized (OpenVpnService.class) {
			// A null argument keeps the previous value, which starts as "unknown".
			if (vpnAccount != null) {
				_vpnAccount = vpnAccount;
			}
		}
	}

	public static void setVpnPassword(String vpnPassword) {
		synchronized (OpenVpnService.class) {
			if (vpnPassword != null) {
				_vpnPassword = vpnPassword;
			}
		}
	}

	public static void setVpnSessionName(String vpnSessionName) {
		synchronized (OpenVpnService.class) {
			if (vpnSessionName != null) {
				_vpnSessionName = vpnSessionName;
			}
		}
	}

	public static void stopVpnService() {
		synchronized (OpenVpnService.class) {
			if (instance != null) {
				instance.shutdown();
			}
		}
	}

	/**
	 * Only ACTION_BIND_SERVICE gets the LocalBinder; any other intent falls back to VpnService's
	 * own binding.
	 */
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		if (action != null && action.equals(ACTION_BIND_SERVICE)) {
			return binder;
		} else {
			return super.onBind(intent);
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered before the receiver so static calls already see this service.
		setInstance(this);

		binder = new LocalBinder();
		handler = new Handler();

		networkReceiver = new NetworkChangedReceiver();
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The instance is cleared before cleanup so static callers stop reaching a service that is
		// being torn down.
		setInstance(null);
		cleanup();
	}

	/**
	 * Called when the VPN permission is revoked.
	 */
	@Override
	public void onRevoke() {
		Log.w(TAG, "VPN onRevoke");
		shutdown();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The null check turns repeated start commands into no-ops while a session exists; the
		// config intent and session name are read only here, so later changes apply to the next
		// session.
		if (managementThread == null) {
			Builder vpnBuilder = new Builder();
			if (configIntent != null) {
				vpnBuilder.setConfigureIntent(configIntent);
			}
			if (_vpnSessionName != null) {
				vpnBuilder.setSession(_vpnSessionName);
			}
			managementThread = new OpenVpnManagementThread(this, vpnBuilder, managementListener);
			managementThread.start();
		}
		return START_STICKY_COMPATIBILITY;
	}

	public class LocalBinder extends Binder {
		public OpenVpnService getService() {
			return OpenVpnService.this;
		}
	}

	/**
	 * Native code reaches this through protectSocket; the override only adds debug logging before
	 * delegating.
	 */
	@Override
	public boolean protect(int socket) {
		if (isDebug()) {
			Log.i(TAG, "Protecting fd out of VPN:" + socket);
		}
		return super.protect(socket);
	}

}
