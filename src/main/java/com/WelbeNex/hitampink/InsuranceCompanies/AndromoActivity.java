/*
 * Gives the app's screens a shared setup in which subclasses answer abstract questions (layout,
 * toolbar use, reachable parent screens) and the base acts on them. onCreate calls the
 * setContentView() hook first and only then looks up the toolbar, so the hook must install a
 * layout before any toolbar can be found. Up navigation later reads the parent class names that
 * the same screen supplies.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays the screen out through the setContentView() hook,
 * installs its toolbar as the action bar and offers Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the app runs under a named theme. */
    public static class ThemeHelper {
        /**
         * Compares the theme name with the app_theme string exactly, so any difference in case or
         * spacing counts as another theme.
         */
        public boolean isThemeEnabled(Context context, String theme) {
            return theme.equals(context.getString(R.string.app_theme));
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, since the toolbar view only exists once the subclass's
        // layout is in place.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A screen without an R.id.toolbar view, or one that turns the toolbar off, gets no
        // toolbar action bar and no Up arrow from here.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because setSupportActionBar has just installed
            // the toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar shows no image to take a palette from, so neither swatch color is found.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called with the toolbar's vibrant and muted colors; -1 means the color was not found. */
    protected void onToolbarSwatchReady(int rgbVibrant, int rgbMuted) {
    }

    /** Called when the ad service is ready after a delayed start; screens then load their ads. */
    public void onDelayedAdLoad() {
    }

    /** Ends a screen's onCreateOptionsMenu after it has inflated its own items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up always goes to the first class name in the array, resolved by name within this
            // app's package.
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the parent in the task and
            // closes the screens above it, and finish removes this screen even when no such
            // instance exists.
            startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
