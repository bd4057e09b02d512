/*
 * Adds a public locked flag and protected checked flag to BaseActivity.
 */
package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CheckableItem extends BaseActivity
{
    public boolean locked;

    protected boolean checked;
}
