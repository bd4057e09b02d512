/*
 * Activity base that receives Google API client connection callbacks; its lifecycle overrides only
 * call the superclass. A connection is reported to AppUtils.onDriveConnected, and a suspension is
 * only logged. A failure either shows the Play services error dialog or starts the resolution
 * flow.
 */
package uk.co.tellefen.listengine;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseDriveActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Called when an activity is resumed
     */
    @Override
    protected void onResume() {

	super.onResume();
    }

    /**
     * Called when the activity returns
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when an activity is paused
     */
    @Override
    protected void onPause() {

	super.onPause();
    }

    @Override
    public void onConnected(Bundle arg0) {

	AppUtils.onDriveConnected();
    }

    @Override
    public void onConnectionSuspended(int cause) {
	// The connection has been interrupted.
	Log.i("BaseDriveSActivity", "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
	Log.i("BaseDriveSActivity", "GoogleApiClient connection failed: " + result.toString());

	// Without a resolution there is nothing to start, so the error dialog for the code is shown if
	// one exists and the method returns.
	if (!result.hasResolution()) {

	    android.app.Dialog errorDialog = com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0);
	    if (errorDialog != null) errorDialog.show();
	    return;
	}

	try {
	    // The resolution activity reports back through onActivityResult with request code 3; a
	    // failed send is only logged.
	    result.startResolutionForResult(
		    this, 3);
	}
	catch (IntentSender.SendIntentException e) {
	    Log.e("BaseDriveSActivity", "Exception while starting resolution activity", e);
	}
    }
}
