/*
 * Robolectric tests of the app grid on MainActivity. Each grid test builds the activity, reads the
 * cell labels from the pager in view order, clicks cells through touch events, and then destroys
 * and rebuilds the activity to check the order the grid returns in. The comparator test sorts
 * ListItems directly against a counts object to fix its ordering keys.
 */
package net.meldemex.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.meldemex.app.vpn.server.AppSession;
import net.meldemex.app.vpn.server.ListItem;
import net.meldemex.app.zerovpn.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppGridTest {
    private Context app;
    private String add;

    @Before
    public void pointApiAtClosedPort() {
        app = RuntimeEnvironment.getApplication();
        add = app.getString(R.string.dialog_app_add);
        // This runs before each test, after the add-cell label has been read from the resources so
        // the tests can find that cell by its title.
        Offline.pointApi(app);
    }

    @Test
    public void addCellAddsPickedAppThatComesBackAfterRestart() {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "org.example.notes";
        info.nonLocalizedLabel = "Notes";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = info.packageName;
        pkg.applicationInfo = info;
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = info.packageName;
        launcher.activityInfo.name = "org.example.notes.Main";
        launcher.activityInfo.applicationInfo = info;
        launcher.nonLocalizedLabel = "Notes";
        // The package is registered both as installed and as a launcher activity, so it appears in
        // the add dialog with the label Notes.
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);

        ActivityController<MainActivity> main = open();
        assertEquals(Arrays.asList("YouTube", "Facebook", "WhatsApp", "Instagram", "Twitter", add), titles(main));
        click(main, add);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> labels = new ArrayList<>();
        for (CharSequence label : dialog.getItems()) {
            labels.add(label.toString());
        }
        // The item is picked by its label, because the dialog can list other launcher apps as
        // well.
        dialog.clickOnItem(labels.indexOf("Notes"));
        idle();
        // Installed, so pinned ahead of the rest; the add cell stays last
        List<String> expected = Arrays.asList("Notes", "YouTube", "Facebook", "WhatsApp", "Instagram", "Twitter", add);
        assertEquals(expected, titles(main));

        main.pause().stop().destroy();
        // appList is cleared before reopening, so the expected order can only come from what the
        // dialog saved.
        AppSession.appList = new ArrayList<>();
        assertEquals(expected, titles(open()));
    }

    @Test
    public void clicksMoveAppsUpAfterRestart() {
        ActivityController<MainActivity> main = open();
        // Twitter gets two clicks and Instagram one, so they lead in that order, and the three
        // unclicked apps keep their first-run order behind them.
        click(main, "Twitter");
        click(main, "Instagram");
        click(main, "Twitter");
        main.pause().stop().destroy();
        assertEquals(Arrays.asList("Twitter", "Instagram", "YouTube", "Facebook", "WhatsApp", add), titles(open()));
    }

    @Test
    public void comparatorOrdersPinnedThenClicksThenRankThenTitle() throws Exception {
        List<ListItem> items = new ArrayList<>(Arrays.asList(
                item("n", 1, false), item("m", 1, false), item("r", 2, false), item("b", 0, false), item("p", 0, true)));
        // A non-numeric count, like a missing one, is 0
        Collections.sort(items, new ListItem.ItemComparator(new JSONObject("{\"b\": 3, \"p\": 0, \"n\": \"many\"}")));
        List<String> keys = new ArrayList<>();
        for (ListItem item : items) {
            keys.add(item.key);
        }
        assertEquals(Arrays.asList("p", "b", "r", "m", "n"), keys);
    }

    private static ListItem item(String key, int rank, boolean pinned) {
        ListItem item = new ListItem();
        item.key = key;
        item.title = key;
        item.rank = rank;
        item.pinned = pinned;
        return item;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> open() {
        // setup drives the activity through create, start and resume, and idle then runs the tasks
        // those steps posted to the main looper.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    private static void click(ActivityController<MainActivity> main, String title) {
        View cell = find(main.get().findViewById(R.id.app_pager), title, null);
        long now = SystemClock.uptimeMillis();
        // A down and an up event at the same spot make the cell perform a click, and idle then
        // runs whatever the click posted.
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static List<String> titles(ActivityController<MainActivity> main) {
        List<String> titles = new ArrayList<>();
        find(main.get().findViewById(R.id.app_pager), null, titles);
        return titles;
    }

    /** The cell labelled title, collecting every label into titles on the way. */
    private static View find(View view, String title, List<String> titles) {
        // A matching label returns its parent as the cell. When no title is given, nothing ever
        // matches, so every non-empty label is collected.
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (titles != null && !text.isEmpty()) {
                titles.add(text);
            }
            return text.equals(title) ? (View) view.getParent() : null;
        }
        View cell = null;
        // The loop stops at the first match, so when a title is given, collection also stops at
        // that cell.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && cell == null; i++) {
            cell = find(((ViewGroup) view).getChildAt(i), title, titles);
        }
        return cell;
    }
}
