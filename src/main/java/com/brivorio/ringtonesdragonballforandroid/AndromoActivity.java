/*
 * Gives every screen one start-up path. onCreate sets the subclass's layout and makes the toolbar
 * the action bar when the subclass enables it and one exists. On a fresh start only, it posts ad
 * loading to run after onCreate returns. onPostCreate then passes the theme's primary color to the
 * toolbar hook. Up navigation asks ParentChecker for the first parent class name that the package
 * manager resolves, starts that screen with the screens above it cleared, and finishes this one.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen, makes its toolbar the action bar, tells the
 * screen the toolbar's color once its views are built, loads ads once start-up is over and navigates up to the first
 * parent screen the app declares.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds which of a screen's parent screens the app declares.
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent classes is declared in the manifest.
         */
        public boolean check(AndromoActivity activity, String theme) {
            return findParent(activity) != null;
        }

        ComponentName findParent(AndromoActivity activity) {
            // Names are tried in array order and the first that resolves wins; an empty array, or
            // none resolving, yields null.
            for (String className : activity.getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, className);
                try {
                    // Called only for its exception: it throws NameNotFoundException when the
                    // manifest does not declare the class.
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared, try the next one
                }
            }
            return null;
        }
    }

    /**
     * Created on the thread running field initialisation, the main thread, so posted work runs
     * there after onCreate returns.
     */
    private final Handler handler = new Handler();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A screen with the toolbar turned off, or with no toolbar view, keeps the action bar its
        // theme gives, and no up arrow is set here.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // After a configuration change or a restore the saved state is non-null, so ads are not
        // loaded again from here.
        if (savedInstanceState == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the load if the screen was closed before the posted task ran.
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /**
     * The screen has built its views: it gets the toolbar's colors now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 tells the hook to keep the theme's text color.
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Called with the toolbar's background color, and its text color or -1 for the theme's.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called once the screen has started, for ads that wait until then.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends the screen's menu set-up.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addedItems) {
        // The result comes from the platform's handling of the menu alone.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = new ParentChecker().findParent(this);
            if (parent != null) {
                // When the parent is already in this task, the screens above it are closed rather
                // than a second copy being stacked on top.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                // Finishing keeps this screen off the back stack even when the parent was not
                // already in the task.
                finish();
                return true;
            }
        }
        // Home with no resolvable parent, and every other item, fall through to the platform's
        // handling.
        return super.onOptionsItemSelected(item);
    }
}
