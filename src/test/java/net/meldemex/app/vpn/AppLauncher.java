package net.meldemex.app.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.vpn.task.PingService;

import net.meldemex.app.zerovpn.R;
import net.meldemex.lib.openvpn.OpenVpnService;
import net.meldemex.lib.openvpn.PingUtils;
import net.meldemex.stub.ApiServer;
import net.meldemex.stub.OpenVpnStandIn;
import net.meldemex.stub.ProbePeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (see README): opens the app under Robolectric as Android would and prints
 * what its main screen shows. Not a test; surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * One runner for the whole run, so a service it created stays in its map across waits and gets
     * further start commands instead of being rebuilt.
     */
    private final ServiceRunner services = new ServiceRunner();
    /**
     * Replaced by every open(); the previous activity is destroyed before each reopen so only one
     * is alive at a time.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Written by open() and its TextWatcher, and read by the connect wait's condition.
     */
    private String lastStatus;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's API is the stand-in, reached through the app's own online-config setting
        ApiServer api = new ApiServer(0, new File("src/test/resources/api"));
        api.pointApp(app);
        System.out.println("API stand-in: " + api.getUrl());
        // The licence check stays: only this call of the start command's own gives the new account time
        api.grantSeconds(30L * 24 * 3600);
        System.out.println("told the account stand-in to grant new accounts 30 days");

        // Runs to completion before MainActivity exists, so its printed results come ahead of any
        // status line.
        probePorts(app);

        open();
        // Waits up to 20 s for the ping service to stop and a best server to be chosen; runFor
        // does not fail on timeout, so the run goes on with whatever state was reached.
        runFor(20000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !PingService.isRunning() && VpnUtils.pickBestServer() != null;
            }
        });
        printScreen();

        // Connect: OpenVPN is the stand-in, and the VPN permission dialog is answered as a user would
        OpenVpnStandIn.install(app);
        controller.get().findViewById(R.id.connect).performClick();
        // Null when the click started no activity for a result; then no answer is sent.
        ShadowActivity.IntentForResult ask = shadowOf(controller.get()).getNextStartedActivityForResult();
        if (ask != null) {
            System.out.println("VPN permission asked: the user agrees");
            // Delivers RESULT_OK to the activity as the answer to the permission request it
            // started.
            shadowOf(controller.get()).receiveResult(ask.intent, Activity.RESULT_OK, null);
        }
        // Only the exact status text "CONNECTED", as seen by the watcher, ends this wait.
        runFor(30000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return "CONNECTED".equals(lastStatus);
            }
        });
        System.out.println("disconnecting");
        // A second click on the same button disconnects; the wait then lasts until OpenVpnService
        // no longer reports connecting.
        controller.get().findViewById(R.id.connect).performClick();
        runFor(5000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !OpenVpnService.isConnecting();
            }
        });

        // One app is clicked, and its place after a restart shows the click count at work
        View cell = findCell(controller.get().findViewById(R.id.app_pager), "Twitter");
        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes downTime, eventTime, action, x, y, metaState; a DOWN then UP at
        // (1, 1) with no time between them is a tap on the cell.
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        System.out.println("clicked: Twitter");
        // The activity is destroyed before open() builds a new one, so the second printScreen
        // shows the list as laid out after the click.
        controller.pause().stop().destroy();
        open();
        // A null condition makes runFor pump for the full second.
        runFor(1000, null);
        printScreen();
        // Waits up to 3 s for replies.json to appear in the app's data path before popReply prints
        // it.
        runFor(3000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return new File(AppContext.getDataPath(), "replies.json").exists();
            }
        });
        System.out.println("support reply: " + VpnUtils.popReply());
        controller.pause().stop().destroy();
        runFor(500, null);
        api.close();
    }

    /**
     * Depth-first search that returns the parent of the first TextView whose whole text equals
     * title, taking that parent to be the cell that receives touches; returns null when nothing
     * matches.
     */
    private static View findCell(View view, String title) {
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View cell = findCell(((ViewGroup) view).getChildAt(i), title);
                if (cell != null) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * Probes the probe peer stand-in's ports with PingUtils and prints what its broadcasts report.
     */
    private void probePorts(Context app) throws Exception {
        // Prints the three broadcast kinds told apart by the status extra; any other status is
        // ignored.
        BroadcastReceiver printer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra("status", 0);
                if (status == PingUtils.PING_PORT_DONE) {
                    System.out.println("probe " + intent.getStringExtra("host") + " " + intent.getStringExtra("proto") + ":"
                            + intent.getIntExtra("port", 0) + " success " + intent.getIntExtra("success", 0) + "% ping "
                            + intent.getIntExtra("ping", 0) + " ms");
                } else if (status == PingUtils.PING_HOST_DONE) {
                    System.out.println("probe " + intent.getStringExtra("host") + " best: success "
                            + intent.getIntExtra("success", 0) + "% ping " + intent.getIntExtra("ping", 0) + " ms");
                } else if (status == PingUtils.PING_FINISH) {
                    System.out.println("probe finished");
                }
            }
        };
        app.registerReceiver(printer, new IntentFilter(PingUtils.BROADCAST_PING));
        // A UDP socket is bound only to obtain a free local port and then closed, so one probed
        // port has no listener behind it.
        int silent;
        try (DatagramSocket socket = new DatagramSocket()) {
            silent = socket.getLocalPort();
        }
        // The peer closes when this block ends, right after startPing returns.
        try (ProbePeer peer = new ProbePeer()) {
            PingUtils.PingHost host = new PingUtils.PingHost("127.0.0.1");
            // Three peer ports: a UDP port with no payload, a UDP port with "probe" and true, and
            // a TCP port with "probe".
            host.addUdpPort(peer.udpPort(null, false), null, false);
            host.addUdpPort(peer.udpPort("probe", true), "probe", true);
            host.addTcpPort(peer.tcpPort("probe"), "probe");
            host.addUdpPort(silent, null, false);
            PingUtils ping = new PingUtils(app);
            ping.addHost(host);
            ping.startPing();
        }
        // Idling delivers broadcasts queued on the main looper; unregistering first would drop
        // them unprinted.
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(printer);
    }

    /**
     * Runs the main looper and the services for a while, or until done says so.
     */
    private void runFor(long millis, BooleanSupplier done) throws InterruptedException {
        // A null done becomes a condition that is never true, so runUntil then pumps for the whole
        // of millis.
        services.runUntil(millis, done != null ? done : new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return false;
            }
        });
    }

    /**
     * Opens MainActivity and prints each status text it shows.
     */
    private void open() {
        // Only create() runs here so the watcher is attached before start and resume, and status
        // changes made during those calls are printed too.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        TextView status = (TextView) controller.get().findViewById(R.id.status);
        lastStatus = status.getText().toString();
        System.out.println("status: " + lastStatus);
        status.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                lastStatus = s.toString();
                System.out.println("status: " + lastStatus);
            }
        });
        // postCreate gets null because there is no saved state.
        controller.start().postCreate(null).resume().visible();
    }

    private void printScreen() {
        MainActivity activity = controller.get();
        System.out.println("screen status: " + ((TextView) activity.findViewById(R.id.status)).getText());
        List<String> titles = new ArrayList<>();
        collectTitles(activity.findViewById(R.id.app_pager), titles);
        System.out.println("screen apps: " + titles);
        // If the decor view has zero width or height, createBitmap throws; the catch prints the
        // reason instead of ending the run.
        View root = activity.getWindow().getDecorView();
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The same path is overwritten on every call, so the file holds the last screen
            // printed.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no screenshot: " + e);
        }
    }

    /**
     * Appends the text of every non-empty TextView in depth-first order; empty TextViews are
     * skipped and everything else that is not a ViewGroup is ignored.
     */
    private static void collectTitles(View view, List<String> titles) {
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTitles(group.getChildAt(i), titles);
            }
        }
    }
}
