package net.meldemex.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.meldemex.app.vpn.ui.AppPagerView;
import net.meldemex.app.vpn.ui.SwipeRefreshLayoutEx;
import net.meldemex.app.zerovpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithPagerAndRefreshLayoutThroughAppContext() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppContext);
        Offline.pointApi(app);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app, AppContext.getContext());
        assertTrue(activity.findViewById(R.id.refresh) instanceof SwipeRefreshLayoutEx);
        assertTrue(activity.findViewById(R.id.app_pager) instanceof AppPagerView);
    }
}
