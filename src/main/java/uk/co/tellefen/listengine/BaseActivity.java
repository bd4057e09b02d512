/*
 * Empty abstract Activity subclass with no members of its own.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;

public abstract class BaseActivity extends Activity {
}
