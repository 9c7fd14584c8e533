package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the section screens. onCreate sets the subclass's layout through the setContentView()
 * hook and makes its @id/toolbar the action bar, with Up to the first parent class when that
 * parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private boolean adLoadPosted;

    /**
     * Held in a static field, one per activity class; the answer never changes, so it is kept.
     */
    public static class ParentChecker {
        private Boolean reachable;

        /**
         * True when the activity's first parent class is another activity of this app. The Up
         * style only names how the button is drawn, which the toolbar does.
         */
        public boolean isReachable(Activity activity, String upStyle) {
            if (reachable == null) {
                String[] parents = activity instanceof AndromoActivity
                        ? ((AndromoActivity) activity).getParentClassNamesArray() : null;
                boolean found = false;

                if ((parents != null) && (parents.length > 0) && !parents[0].equals(activity.getClass().getName())) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                        found = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        found = false;
                    }
                }

                reachable = found;
            }

            return reachable;
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the screen colours the window itself rather than leaving it to the theme. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the screen's views exist, with the toolbar's background (-1 = none) and
     * foreground (-1 = take it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int previewColor, int finalColor) {
    }

    /** Called once, after the first start, when the screen may fill its ad container. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();

            if ((actionBar != null) && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** The subclass has built its views in onCreate by now. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int color = ThemeUtil.getThemeColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(color == 0 ? -1 : color, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!adLoadPosted) {
            adLoadPosted = true;
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /** Adds nothing of its own; with hideWhenEmpty a menu without visible items is not shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideWhenEmpty) {
        return super.onCreateOptionsMenu(menu) && !(hideWhenEmpty && !menu.hasVisibleItems());
    }

    /** Up opens the first parent class, bringing back its instance when the task holds one. */
    @Override
    public boolean onSupportNavigateUp() {
        String[] parents = getParentClassNamesArray();

        if ((parents == null) || (parents.length == 0)) {
            return super.onSupportNavigateUp();
        }

        startActivity(new Intent().setClassName(this, parents[0])
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();

        return true;
    }
}
