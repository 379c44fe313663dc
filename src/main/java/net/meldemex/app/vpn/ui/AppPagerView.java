/*
 * Shows a list of app items as a swipeable grid: a ViewPager fills most of the height and a
 * RadioGroup of page indicators sits below it. onLayout derives the column count and icon size
 * from the view's width the first time a usable size is known. AppPagerAdapter then derives rows
 * from the pager height and splits the list into pages of rows × columns, each an AppGridPage
 * filled with cells from AppAdapter. A list given before the layout is ready is kept and applied
 * once setLayout runs. One shared touch listener animates presses and reports a tapped item
 * through OnAppClickListener.
 */
package net.meldemex.app.vpn.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import net.meldemex.app.vpn.server.ListItem;
import net.meldemex.app.zerovpn.R;
import net.meldemex.lib.io.DeviceUtils;

public class AppPagerView extends LinearLayout {

    /**
     * In dp; onLayout treats twice this value as the minimum column width, so 48 gives 96 dp
     * columns.
     */
    private int iconSize = 48;
    private int textSize = 12;
    /**
     * In dp; setLayout adds it, in pixels, to the icon size to get the height of one grid row.
     */
    private int cellHeight = 48;

    private int unselectedTextColor = Color.GRAY;
    private int selectedTextColor = Color.WHITE;

    private ViewPager viewPager;
    private AppPagerAdapter pagerAdapter;
    private RadioGroup indicatorGroup;

    private AppTouchListener touchListener;

    private OnAppClickListener onClickAppListener;

    /**
     * Drawable resource for the indicator buttons, read in createRadioButton each time pages are
     * rebuilt, so it must be set before the apps are.
     */
    private int pagerIndicator;

    /**
     * Drawn as the foreground image of items that are neither installed nor pinned; it stays 0
     * unless setNotInstalledAppDrawableRes is called.
     */
    private int notInstalledDrawableRes;

    /**
     * Attached as the tag of each cell, so the touch listener can find the cell's item.
     */
    private class ViewHolder {
        ListItem app;
        ImageView icon;
        TextView label;
    }

    public static interface OnAppClickListener {
        public void onAppClick(ListItem app);
    }

    public AppPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // In the layout editor no child views or adapters are created; onLayout checks
        // pagerAdapter for null because of this.
        if (isInEditMode()) {
            return;
        }

        touchListener = new AppTouchListener();
        pagerAdapter = new AppPagerAdapter();

        viewPager = new ViewPager(context);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Zero height with weight 100 lets the pager take all the height the indicator row leaves.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 100;
        addView(viewPager, layoutParams);

        indicatorGroup = new RadioGroup(context);
        indicatorGroup.setGravity(Gravity.CENTER);
        indicatorGroup.setOrientation(RadioGroup.HORIZONTAL);
        // Disabled so the indicators only reflect the current page and cannot be tapped to change
        // it.
        indicatorGroup.setEnabled(false);
        addView(indicatorGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTextColors(int selectedTextColor, int unselectedTextColor) {
        this.unselectedTextColor = unselectedTextColor;
        this.selectedTextColor = selectedTextColor;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Indicator ids are page index + 1, matching createRadioButton(i + 1), so page 0
            // checks id 1.
            indicatorGroup.check(position + 1);
        }
    };

    private class AppAdapter extends BaseAdapter {
        private List<ListItem> apps;
        /**
         * In pixels, copied from the pager adapter before any cell is built.
         */
        private int iconSize = 0;

        public AppAdapter(List<ListItem> apps) {
            this.apps = apps;
        }

        public void setIconSize(int iconSize) {
            this.iconSize = iconSize;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; the grid page reads items only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // fillAdapter always passes a null convertView, so a new cell is built per item; the
            // else branch only reuses the holder stored in the tag.
            if (convertView == null) {
                LinearLayout rootView = new LinearLayout(getContext());
                convertView = rootView;
                rootView.setGravity(Gravity.CENTER);
                rootView.setOrientation(LinearLayout.VERTICAL);

                LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
                ImageView iconView = new ImageView(getContext());
                iconView.setLayoutParams(iconParams);
                iconView.setScaleType(ImageView.ScaleType.FIT_XY);
                rootView.addView(iconView);

                // Label height is three times the text size in dp, 36 dp for size 12.
                int labelHeight = DeviceUtils.dipToPx(getContext(), textSize * 3);
                LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, labelHeight);
                labelParams.topMargin = DeviceUtils.dipToPx(getContext(), 4);

                TextView labelText = new TextView(getContext());
                labelText.setTextSize(textSize);
                labelText.setGravity(Gravity.CENTER_HORIZONTAL);
                labelText.setLayoutParams(labelParams);
                rootView.addView(labelText);

                if (touchListener != null) {
                    rootView.setOnTouchListener(touchListener);
                }
                viewHolder = new ViewHolder();
                viewHolder.icon = iconView;
                viewHolder.label = labelText;

                rootView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.app = apps.get(position);

            Drawable iconDrawable = null;
            try {
                // The item key is looked up as a package name; when it is installed its icon
                // becomes the background and the foreground is cleared to transparent.
                iconDrawable = getContext().getPackageManager().getApplicationIcon(viewHolder.app.key);
                viewHolder.icon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (PackageManager.NameNotFoundException x) {
                if (viewHolder.app.iconUrl.startsWith("assets://")) {
                    try {
                        String fileName = viewHolder.app.iconUrl.substring(9);
                        iconDrawable = DeviceUtils.loadAssetDrawable(getContext(), fileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    iconDrawable = getContext().getResources().getDrawable(R.drawable.ic_not_install);
                }

                // Pinned items keep only the background icon; other uninstalled items get the
                // not-installed image drawn over it.
                if (!viewHolder.app.pinned) {
                    viewHolder.icon.setImageResource(notInstalledDrawableRes);
                }
            }
            viewHolder.icon.setBackgroundDrawable(iconDrawable);

            viewHolder.label.setText(viewHolder.app.title);
            viewHolder.label.setTextColor(viewHolder.app.pinned ? selectedTextColor : unselectedTextColor);
            return convertView;
        }
    }

    private class AppPagerAdapter extends PagerAdapter {

        /**
         * Created with the constructing thread's looper and used to defer list refreshes and
         * indicator checks.
         */
        private Handler handler = new Handler();
        private int columns = 0;
        private int rows = 0;
        private int iconSize = 0;
        private int pageCount = 0;
        private int appsPerPage = 0;

        private List<ListItem> apps;

        private boolean appsPending;

        /**
         * Re-applies the stored list, so the pages rebuild once setLayout has made the layout
         * ready.
         */
        private Runnable refreshRunnable = new Runnable() {

            @Override
            public void run() {
                setApps(apps);
            }
        };

        private View createRadioButton(int id) {
            RadioButton view = new RadioButton(getContext());
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setButtonDrawable(pagerIndicator);
            view.setId(id);
            return view;
        }

        private View createPage(List<ListItem> apps) {
            AppAdapter adapter = new AppAdapter(apps);
            adapter.setIconSize(iconSize);
            AppGridPage view = new AppGridPage(getContext());
            view.setGravity(Gravity.CENTER);
            view.setColumns(columns);
            view.setRows(rows);
            view.fillAdapter(adapter);
            return view;
        }

        private void refreshPages() {
            // Ceiling division: 25 apps at 12 per page give 2 + 1 = 3 pages. appsPerPage is
            // positive here because refreshPages only runs when rows and columns are both above
            // zero.
            pageCount = apps.size() / appsPerPage + (apps.size() % appsPerPage > 0 ? 1 : 0);

            // The checked id equals the previous page number, or -1 when none is checked, which
            // the clamps below turn into page 1; a previous page 3 with only 2 pages now becomes
            // 2.
            int selectedPage = indicatorGroup.getCheckedRadioButtonId();
            indicatorGroup.removeAllViews();

            for (int i = 0; i < pageCount; i++) {
                View v = createRadioButton(i + 1);
                indicatorGroup.addView(v);
            }

            if (pageCount > 0) {
                if (selectedPage > pageCount) {
                    selectedPage = pageCount;
                }
                if (selectedPage <= 0) {
                    selectedPage = 1;
                }
                // The indicator is checked after a 300 ms delay through CheckRadioRunnable, not
                // right away.
                handler.postDelayed(new CheckRadioRunnable(selectedPage), 300);
            }
            // INVISIBLE hides the indicator for one page or none but keeps its row's space.
            indicatorGroup.setVisibility(pageCount <= 1 ? View.INVISIBLE : View.VISIBLE);
            notifyDataSetChanged();
        }

        private class CheckRadioRunnable implements Runnable {
            private int pageIndex;

            public CheckRadioRunnable(int pageIndex) {
                this.pageIndex = pageIndex;
            }

            @Override
            public void run() {
                if (indicatorGroup != null) {
                    // RadioGroup.check ignores an id that is already recorded as checked, so
                    // clearing to -1 first makes the new buttons, which reuse the old ids, show
                    // the check.
                    indicatorGroup.check(-1);
                    indicatorGroup.check(pageIndex);
                }
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild each
            // page from the current list and layout.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Page slice by index: page 2 at 12 per page starts at 24, and with 30 apps the end of
            // 36 is clamped to 30.
            int start = position * appsPerPage;
            int end = start + appsPerPage;
            View v = createPage(apps.subList(start, end > apps.size() ? apps.size() : end));
            container.addView(v);
            return v;
        }

        public void setLayout(int columns, int iconSize) {
            this.columns = columns;
            this.iconSize = iconSize;
            int heightPx = viewPager.getHeight();
            int cellHeightPx = DeviceUtils.dipToPx(getContext(), cellHeight);
            // Rows fit in the pager height: 800 px with a 48 dp cell at density 2 (96 px) and 120
            // px icons gives 800 / 216 = 3 rows. A pager height of 0 gives 0 rows, so the layout
            // stays not ready.
            rows = heightPx / (cellHeightPx + iconSize);
            appsPerPage = rows * this.columns;

            // appsPending holds whether apps arrived before the layout was ready; if so they are
            // applied now.
            if (appsPending) {
                handler.post(refreshRunnable);
            }
        }

        public void setApps(List<ListItem> apps) {
            this.apps = apps;
            if (isLayoutReady()) {
                refreshPages();
                appsPending = false;
            } else {
                appsPending = true;
            }
        }

        public boolean isLayoutReady() {
            // All three values must be positive; onLayout keeps recomputing the grid on later size
            // changes until this returns true.
            return rows > 0 && columns > 0 && iconSize > 0;
        }
    }

    private class AppGridPage extends LinearLayout {
        private int rows;
        private int columns;

        public AppGridPage(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        private void setRows(int rows) {
            this.rows = rows;
        }

        private void setColumns(int columns) {
            this.columns = columns;
        }

        /**
         * Builds rows × columns cells; positions past the item count get empty views, so a short
         * last page keeps the same column widths. Zero sizes with weight 1 give every column and
         * row an equal share.
         */
        private void fillAdapter(BaseAdapter adapter) {
            removeAllViews();
            for (int row = 0; row < rows; row++) {
                LinearLayout rowView = new LinearLayout(getContext());
                rowView.setOrientation(HORIZONTAL);
                rowView.setGravity(Gravity.CENTER);
                for (int col = 0; col < columns; col++) {
                    int pos = row * columns + col;
                    View v = null;
                    if (pos >= adapter.getCount()) {
                        v = new View(getContext());
                    } else {
                        v = adapter.getView(pos, null, null);
                    }
                    LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                    params.weight = 1;
                    rowView.addView(v, params);
                }
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
                params.weight = 1;
                addView(rowView, params);
            }
        }
    }

    private class AppTouchListener implements OnTouchListener {
        /**
         * One listener serves every cell, so the pressed state and the down point are shared
         * across cells.
         */
        private boolean pressed = false;
        private float downX = 0;
        private float downY = 0;
        /**
         * 5 dp converted to pixels; moving further than this cancels the press.
         */
        private float touchSlop = DeviceUtils.dipToPx(getContext(), 5);

        /**
         * Returns true for every event, so the cell receives the rest of the gesture after
         * ACTION_DOWN.
         */
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!pressed) {
                    downX = event.getX();
                    downY = event.getY();
                    v.startAnimation(getAppPressAni());
                    pressed = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed) {
                    float x = event.getX();
                    float y = event.getY();
                    if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                        v.startAnimation(getAppReleaseAni());
                        pressed = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    v.startAnimation(getAppReleaseAni());
                    v.performClick();
                    pressed = false;
                    if (onClickAppListener != null) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        onClickAppListener.onAppClick(holder.app);
                    }
                }
                break;
            // Other actions, such as ACTION_CANCEL, undo an active press without reporting a
            // click.
            default:
                if (pressed) {
                    v.startAnimation(getAppReleaseAni());
                    pressed = false;
                }
                break;
            }
            return true;
        }
    }

    public Animation getAppPressAni() {
        // Shrinks to 70% about the centre over 100 ms; fill-after keeps the cell shrunk until the
        // release animation runs.
        ScaleAnimation scaleAni = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAni.setDuration(100);
        scaleAni.setFillAfter(true);
        return scaleAni;
    }

    public Animation getAppReleaseAni() {
        ScaleAnimation scaleAni = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAni.setDuration(100);
        scaleAni.setFillAfter(true);
        return scaleAni;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The grid is computed only until the adapter is ready; later size changes do not
        // recompute it.
        if (changed && pagerAdapter != null && !pagerAdapter.isLayoutReady()) {
            int width = r - l;
            int height = b - t;
            if (width > 0 && height > 0) {
                // Example: 1080 px at density 3 is 360 dp; with a 96 dp minimum that gives 3
                // columns and 72 dp left over. Views narrower than 96 dp get 0 columns and no
                // layout.
                int minWidth = iconSize * 2;
                int widthDp = (int) (width / getResources().getDisplayMetrics().density);
                int columns = widthDp / minWidth;
                if (columns != 0) {
                    int more = widthDp % minWidth;
                    // The leftover width is split across columns and halved: 48 + 72 / 3 / 2 = 60
                    // dp, then capped at 60 dp before conversion to pixels.
                    int cellSize = iconSize + (more / columns / 2);
                    pagerAdapter.setLayout(columns, DeviceUtils.dipToPx(getContext(), cellSize > 60 ? 60 : cellSize));
                }
            }
        }
    }

    /**
     * Forwards to the pager adapter, which holds the list until the layout is ready.
     */
    public void setApps(List<ListItem> apps) {
        pagerAdapter.setApps(apps);
    }

    public void setNotInstalledAppDrawableRes(int drawable) {
        notInstalledDrawableRes = drawable;
    }

    public void setOnClickAppListener(OnAppClickListener l) {
        onClickAppListener = l;
    }

    public void setPagerIndicator(int resId) {
        pagerIndicator = resId;
    }
}
