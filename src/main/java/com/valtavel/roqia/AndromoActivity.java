/*
 * Gives every screen the same start-up. onCreate calls super, then the subclass's setContentView
 * hook, then installs the layout's toolbar as the support action bar when isToolbarEnabled allows
 * it. After the subclass's own onCreate has run, onPostCreate reads the toolbar's background and
 * title colours and passes them to onToolbarSwatchReady. The other hooks return defaults for
 * subclasses to override, and ThemeHelper checks whether a word appears in the theme's resource
 * name.
 */
package com.valtavel.roqia;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Base of the app's screens. It sets the content view through a hook and, when the screen wants
 * one, makes the layout's toolbar (id toolbar) the action bar.
 */
abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Checked in both onCreate and onPostCreate. A subclass that returns false gets neither the
     * action bar nor the swatch callback, and the two checks assume it gives the same answer each
     * time.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names, relative to the package, of the screens this one may go up to.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called when an ad may be loaded later than onCreate; the base has nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Receives the toolbar's background and title text colours, -1 for each one that is not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup, because findViewById finds nothing until a layout is
        // set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout with no view of id toolbar keeps whatever action bar the theme provides.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /**
     * The swatch is handed over here rather than in onCreate: only now has the subclass finished
     * its onCreate, so the views it colours (inflated from stubs there) exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Each colour is read on its own; e.g. a toolbar with a gradient background and a
                // visible title reports -1 for the background and the title view's colour for the
                // text.
                onToolbarSwatchReady(getBackgroundColor(toolbar), getTitleTextColor(toolbar));
            }
        }
    }

    /**
     * Does nothing when there is no support action bar, e.g. when isToolbarEnabled returned false,
     * or when the layout has no toolbar and the theme has no action bar.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Lets a subclass that inflated its own items decide, through showMenu, whether the menu is
     * shown at all.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // An overload, not an override, so it runs only when a subclass calls it. The menu is
        // shown only when both the framework's answer and showMenu are true.
        boolean shown = super.onCreateOptionsMenu(menu);
        return shown && showMenu;
    }

    /**
     * Only a plain colour background has a colour to report.
     */
    private static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        // Gradients, shapes and bitmaps are not ColorDrawables, so they fall through to -1.
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        }
        return -1;
    }

    /**
     * The toolbar has no getter for its title colour, so it is read from the child that shows the
     * title.
     */
    private static int getTitleTextColor(Toolbar toolbar) {
        CharSequence title = toolbar.getTitle();
        // An empty or null title has no child to match, so the scan is skipped.
        if (!TextUtils.isEmpty(title)) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                // Children are scanned in order, and the first TextView whose text equals the
                // title is taken as the title view.
                if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), title)) {
                    return ((TextView) child).getCurrentTextColor();
                }
            }
        }
        return -1;
    }

    /**
     * Holds no state, so each call looks the theme up again.
     */
    static class ThemeHelper {

        /**
         * True when the name of the theme resource of the context (the activity's own theme, else
         * the application's) contains the given word, ignoring case.
         */
        boolean isThemeStyle(Context context, String style) {
            // Starts from the application's theme, which is the answer for contexts that are not
            // activities and for activities the package manager cannot find.
            int themeResId = context.getApplicationInfo().theme;
            if (context instanceof android.app.Activity) {
                try {
                    // Flags 0 are enough because only the theme is read, and getThemeResource
                    // already returns the application's theme when the activity declares none.
                    ActivityInfo info = context.getPackageManager().getActivityInfo(
                            ((android.app.Activity) context).getComponentName(), 0);
                    themeResId = info.getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in the manifest: the application's theme applies.
                }
            }
            // Zero means no theme is set, and getResourceEntryName would throw
            // Resources.NotFoundException for it.
            if (themeResId == 0) {
                return false;
            }
            String name = context.getResources().getResourceEntryName(themeResId);
            // Locale.ROOT keeps case folding the same in every locale; e.g. a theme named
            // AppTheme.Dark matches the style "dark".
            return name.toLowerCase(Locale.ROOT).contains(style.toLowerCase(Locale.ROOT));
        }
    }
}
