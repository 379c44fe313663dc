/*
 * Runs the main screen. onCreate wires the views, the ad mediator and three receivers, then starts
 * account activation and, if needed, a ping run. The receivers feed the status line and the
 * connect button from ping progress, activation and VPN broadcasts. Connecting goes through the
 * VPN permission prompt, then startVpn writes the client config into the cache folder, hands the
 * credentials to OpenVpnService and starts it. The management thread later reads that same config
 * file and those same credentials. App-grid clicks are counted and saved before the app or its
 * store page opens.
 */
package net.meldemex.app.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.meldemex.app.vpn.ads.AdManager;
import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.ListItem;
import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.server.UserInfo;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.vpn.task.ActivateThread;
import net.meldemex.app.vpn.task.PingService;
import net.meldemex.app.vpn.task.ReplyThread;
import net.meldemex.app.vpn.task.ServerListThread;
import net.meldemex.app.vpn.ui.AppPagerView;
import net.meldemex.app.vpn.ui.SwipeRefreshLayoutEx;
import net.meldemex.app.zerovpn.R;
import net.meldemex.lib.analytics.AnalyticsHelper;
import net.meldemex.lib.io.DeviceUtils;
import net.meldemex.lib.openvpn.OpenVpnService;

/**
 * The main screen: the chosen server and the VPN state, the connect button, and the app grid.
 */
public class MainActivity extends Activity {
    /**
     * This request code ties the VPN permission prompt started in connect to its answer in
     * onActivityResult.
     */
    private static final int REQUEST_VPN_PERMISSION = 1;

    private TextView statusText;
    private Button connectButton;
    private SwipeRefreshLayoutEx refreshLayout;
    private AppPagerView appPager;
    private AdManager.AdUnit adMediator;

    /**
     * Handles progress broadcasts from the ping run. Only two values matter: 3 shows the current
     * best server with its quality, and 4 stops the pull-to-refresh spinner. Any other value is
     * ignored.
     */
    private BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("progress", 0);
            Server server = VpnUtils.pickBestServer();
            if (progress == 3 && server != null) {
                statusText.setText(server.toString() + " " + server.getQuality());
            } else if (progress == 4) {
                refreshLayout.setRefreshing(false);
                // When the run has finished and no server is usable, the status says so. Otherwise
                // the line keeps whatever step 3 last showed.
                if (server == null) {
                    statusText.setText(R.string.main_no_server);
                }
            }
        }
    };

    private BroadcastReceiver activateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showAccount();
        }
    };

    /**
     * Handles two kinds of local broadcasts from the VPN service: traffic deltas and status
     * changes.
     */
    private BroadcastReceiver vpnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (OpenVpnService.BROADCAST_SERVICE_TRAFFIC.equals(intent.getAction())) {
                SharedPreferences usage = getSharedPreferences("vpn_usage", Context.MODE_PRIVATE);
                // The management thread sends only the bytes added since its last report, so these
                // running totals in vpn_usage grow by each delta. For example, deltas of 500 in
                // and 60 out raise recv by 500 and sent by 60.
                usage.edit().putLong("sent", usage.getLong("sent", 0L) + intent.getLongExtra("out", 0L))
                        .putLong("recv", usage.getLong("recv", 0L) + intent.getLongExtra("in", 0L)).apply();
                return;
            }
            String status = intent.getStringExtra("status");
            String error = intent.getStringExtra("error");
            // The status line shows "STATUS: error" when an error extra is present, and the bare
            // status otherwise.
            statusText.setText(error != null ? status + ": " + error : status);
            if (OpenVpnService.VpnStatus.CONNECTED.toString().equals(status)) {
                // A connection that drops later leaves the reconnect notification behind
                OpenVpnService.setStoppedNotification(VpnUtils.buildReconnectNotification(MainActivity.this));
            }
            // The button text and any ad follow only the two settled states, not the steps in
            // between.
            if (OpenVpnService.VpnStatus.CONNECTED.toString().equals(status)
                    || OpenVpnService.VpnStatus.DISCONNECTED.toString().equals(status)) {
                connectButton.setText(OpenVpnService.isConnected() ? R.string.main_disconnect : R.string.main_connect);
                if (AdManager.canShowAd()) {
                    adMediator.show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        statusText = (TextView) findViewById(R.id.status);
        connectButton = (Button) findViewById(R.id.connect);
        refreshLayout = (SwipeRefreshLayoutEx) findViewById(R.id.refresh);
        appPager = (AppPagerView) findViewById(R.id.app_pager);

        AnalyticsHelper.onActivityCreate(this);
        // The mediator is created before the lifecycle forwarding below, because onStart,
        // onResume, onPause and onDestroy all call into it.
        adMediator = AdManager.getMediator(this);
        adMediator.setListener(new AdManager.EmptyAdListener() {
            @Override
            public void onAdClicked(AdManager.AdUnit ad) {
                // A click is recorded under last_ad_action in the app's shared preferences file.
                AppContext.getPreferences().edit().putString("last_ad_action", "click").apply();
            }
        });
        adMediator.onActivityCreated(this);
        adMediator.load();

        appPager.setPagerIndicator(R.drawable.page_indicator);
        appPager.setNotInstalledAppDrawableRes(R.drawable.app_not_installed);
        appPager.setOnClickAppListener(new AppPagerView.OnAppClickListener() {
            @Override
            public void onAppClick(ListItem app) {
                onAppClicked(app);
            }
        });
        // The grid is filled from VpnUtils.getAppList, so the order shown is whatever that list
        // gives.
        appPager.setApps(VpnUtils.getAppList(this));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down starts a new ping run, and pingReceiver ends the spinner when that
                // run reports progress 4.
                startService(new Intent(MainActivity.this, PingService.class));
            }
        });
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a connection is in progress or up, the same button stops it.
                if (OpenVpnService.isConnecting()) {
                    OpenVpnService.stopVpnService();
                } else {
                    connect();
                }
            }
        });

        // These two are global receivers and the VPN one is local. onDestroy must unregister each
        // one with the same manager it was registered with.
        registerReceiver(pingReceiver, new IntentFilter(PingService.getActionName()));
        registerReceiver(activateReceiver, new IntentFilter(ActivateThread.getActivateAction()));
        IntentFilter vpnFilter = new IntentFilter(OpenVpnService.BROADCAST_SERVICE_STATUS);
        vpnFilter.addAction(OpenVpnService.BROADCAST_SERVICE_TRAFFIC);
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnReceiver, vpnFilter);

        // The receivers are registered before activation and the ping run begin, so broadcasts
        // from either already find them in place.
        showAccount();
        ActivateThread.activate();
        // A ping run starts when the server data is not recent or its pings are not acceptable.
        // Only when both checks pass is the existing status left as it is.
        if (!(VpnUtils.recentlyFetched() && VpnUtils.isPingAcceptable())) {
            statusText.setText(R.string.main_checking);
            startService(new Intent(this, PingService.class));
        }
        // The reporting runs on its own thread so onCreate does not wait for it.
        new Thread() {
            @Override
            public void run() {
                VpnUtils.reportPings();
            }
        }.start();
        // This is handled both here and in onNewIntent, so an auto_connect extra works whether the
        // screen is new or already running.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        adMediator.onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onResume(this);
        adMediator.onActivityResumed(this);
        // Every return to the front starts a fresh server-list thread and reply thread.
        new ServerListThread().start();
        new ReplyThread().start();
    }

    @Override
    protected void onPause() {
        AnalyticsHelper.onPause(this);
        adMediator.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(pingReceiver);
        unregisterReceiver(activateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnReceiver);
        adMediator.onActivityDestroyed(this);
        AnalyticsHelper.onActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused or cancelled prompt starts nothing and leaves the status as it was.
        if (requestCode == REQUEST_VPN_PERMISSION && resultCode == RESULT_OK) {
            startVpn();
        }
    }

    private void handleIntent(Intent intent) {
        // The connection is not started twice when a VPN is already connecting or connected.
        if (intent != null && intent.getBooleanExtra("auto_connect", false) && !OpenVpnService.isConnecting()) {
            connect();
        }
    }

    private void showAccount() {
        statusText.setText(UserInfo.getLoginName() + " (" + VpnUtils.getLicenseLevel() + ")");
    }

    private void connect() {
        // The user is asked first when the app holds no VPN permission yet
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, REQUEST_VPN_PERMISSION);
        } else {
            startVpn();
        }
    }

    private void startVpn() {
        // With no server to use, the user sees the message and the service is never started.
        Server server = VpnUtils.pickBestServer();
        if (server == null) {
            statusText.setText(R.string.main_no_server);
            return;
        }
        // The config is the server's client config plus one remote line per port, in the order
        // sortPorts returns. For example, host h with ports 443 over TCP and 1194 over anything
        // else gives "remote h 443 tcp" and then "remote h 1194 udp".
        StringBuilder config = new StringBuilder(VpnUtils.loadClientConfig(server.config));
        for (Server.ServerPort port : VpnUtils.sortPorts(server.ports)) {
            config.append("\nremote ").append(server.host).append(' ').append(port.port)
                    .append(Server.isTcp(port.protocol) ? " tcp" : " udp");
        }
        // The trailing newline ends the last remote line, so lines that the management thread
        // appends later start on a line of their own.
        config.append('\n');
        try {
            // OpenVpnManagementThread reads this same cache file under CLIENT_CONFIG_FILE and
            // rewrites it with its management lines.
            DeviceUtils.writeStringWithCharset(new File(getCacheDir(), OpenVpnService.CLIENT_CONFIG_FILE).getAbsolutePath(),
                    config.toString(), "UTF-8");
        } catch (Throwable ex) {
            ex.printStackTrace();
            // If the write fails, the service is not started and the failure is only printed.
            return;
        }
        // These are set before the service starts, because the management thread sends them when
        // OpenVPN asks for Auth.
        OpenVpnService.setVpnAccount(UserInfo.getLoginName());
        OpenVpnService.setVpnPassword(UserInfo.getLoginPassword());
        // Request code 0 and flags 0 give a PendingIntent that opens this screen.
        OpenVpnService.setConfigIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
        startService(new Intent(this, OpenVpnService.class));
    }

    private void onAppClicked(ListItem app) {
        if ("net.meldemex.app.vpn.add_app".equals(app.key)) {
            showAddAppDialog();
            return;
        }
        // The whole counts object is saved on every click, so an app's new count survives a
        // restart.
        VpnUtils.countUsage("app_click", app.key);
        VpnUtils.saveUsages(AppSession.usageCounts);
        Intent launch = getPackageManager().getLaunchIntentForPackage(app.key);
        // An app is launched only if it is installed and has a launcher entry. Otherwise its store
        // page opens.
        if (DeviceUtils.isPackageInstalled(this, app.key) && launch != null) {
            startActivity(launch);
        } else {
            VpnUtils.openPlayStore(this, app.key);
        }
    }

    private void showAddAppDialog() {
        final PackageManager pm = getPackageManager();
        // The dialog lists every activity that shows in the launcher, not every installed package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
        // labels keeps the order of apps, so the index a click passes in picks the matching
        // ResolveInfo.
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).loadLabel(pm);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_app_add)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ListItem item = new ListItem();
                        // The package name becomes the item key, which onAppClicked later uses to
                        // launch the app and to count its clicks. The icon URL and summary are
                        // left empty.
                        item.key = apps.get(which).activityInfo.packageName;
                        item.title = apps.get(which).loadLabel(pm).toString();
                        item.iconUrl = "";
                        item.summary = "";
                        AppSession.appList.add(item);
                        VpnUtils.saveAppList(MainActivity.this, AppSession.appList);
                        // The grid is rebuilt from getAppList after saving, so the new app takes
                        // the place that list gives it and not simply the end.
                        appPager.setApps(VpnUtils.getAppList(MainActivity.this));
                    }
                })
                .show();
    }
}
