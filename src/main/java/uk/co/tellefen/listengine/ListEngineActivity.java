package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.os.Bundle;

/**
 * Only calls the BaseActivity setup; the annotation marks it as targeting API 11.
 */
@TargetApi(11)
public class ListEngineActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
	}
}
