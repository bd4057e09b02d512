/*
 * An empty Activity subclass that adds nothing to Android's default Activity behaviour.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;

public class IAPSampleMainActivity extends Activity {
}
