/*
 * Holds shared list-screen state on an AppCompatActivity: two sentinel position codes, two null
 * key constants, and mutable lists of selected and pending positions open to subclasses.
 */
package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/*
 * Base activity for lists.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BaseListActivity2 extends androidx.appcompat.app.AppCompatActivity
{
    public static int NO_SELECTION=-1, INVALID_SELECTION=-2;

    public final static String KEY_POINTS=null;
    public final static String KEY_ID=null;

    public List<Integer> selectedPositions =new ArrayList<>();
    public List<Integer> pendingPositions =new ArrayList<>();

}
