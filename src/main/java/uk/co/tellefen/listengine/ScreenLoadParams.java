/*
 * launchFragment passes a stored set of launch arguments to AppUtils.launchScreen in one call. The
 * package-private constructor fills each field once. launchFragment reads the fields in
 * constructor order and appends fixed trailing values, returning whatever launchScreen returns.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Holds the arguments passed on to {@link AppUtils#launchScreen}.
 */
public class ScreenLoadParams {

    FragmentActivity activity;
    String responsePath;
    String title;
    long mabId;
    int startScreenId;
    int screenId;
    String tagName;
    int requestCode;
    int resultCode;
    boolean addToBackStack;
    int enterAnimation;
    int exitAnimation;
    int popAnimation;
    long tabGroupId;
    long parentScreenId;
    Bundle extras;
    boolean showTitle;
    String iconSource;
    boolean hideToolbar;
    boolean hideActionBar;
    boolean ignoreState;
    boolean trackView;
    boolean enableBack;

    /**
     * Parameters follow the same order as the fields, and each is copied as given without any
     * checks.
     */
    ScreenLoadParams(FragmentActivity activity,
                     String responsePath,
                     String title,
                     long mabId,
                     int startScreenId,
                     int screenId,
                     String tagName,
                     int requestCode,
                     int resultCode,
                     boolean addToBackStack,
                     int enterAnimation,
                     int exitAnimation,
                     int popAnimation,
                     long tabGroupId,
                     long parentScreenId,
                     Bundle extras,
                     boolean showTitle,
                     String iconSource,
                     boolean hideToolbar,
                     boolean hideActionBar,
                     boolean ignoreState,
                     boolean trackView,
                     boolean enableBack) {
        this.activity = activity;
        this.responsePath = responsePath;
        this.title = title;
        this.mabId = mabId;
        this.startScreenId = startScreenId;
        this.screenId = screenId;
        this.tagName = tagName;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.addToBackStack = addToBackStack;
        this.enterAnimation = enterAnimation;
        this.exitAnimation = exitAnimation;
        this.popAnimation = popAnimation;
        this.tabGroupId = tabGroupId;
        this.parentScreenId = parentScreenId;
        this.extras = extras;
        this.showTitle = showTitle;
        this.iconSource = iconSource;
        this.hideToolbar = hideToolbar;
        this.hideActionBar = hideActionBar;
        this.ignoreState = ignoreState;
        this.trackView = trackView;
        this.enableBack = enableBack;
    }

    /**
     * After trackView come -1L and four false values, which launchScreen receives for every launch
     * made this way.
     */
    static boolean launchFragment(ScreenLoadParams params) {
        return AppUtils.launchScreen(params.activity,
            params.responsePath,
            params.title,
            params.mabId,
            params.startScreenId,
            params.screenId,
            params.tagName,
            params.requestCode,
            params.resultCode,
            params.addToBackStack,
            params.enterAnimation,
            params.exitAnimation,
            params.popAnimation,
            params.tabGroupId,
            params.parentScreenId,
            params.extras,
            params.showTitle,
            params.iconSource,
            params.hideToolbar,
            params.hideActionBar,
            params.ignoreState,
            params.trackView, -1L, false, false, false, false);
    }

}
