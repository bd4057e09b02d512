package uk.co.tellefen.listengine;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

/**
 * Base activity holding a Drive client that connects while the activity is resumed and disconnects
 * when it pauses.
 */
public abstract class BaseDriveActivity2 extends AppCompatActivity
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	protected GoogleApiClient apiClient;

    @Override
    protected void onResume() {
        super.onResume();
        // The client is built once and reused, so later resumes only reconnect it.
        if (apiClient == null) {
            // Create the API client and bind it to an instance variable.
            // We use this instance as the callback for connection and connection failures.
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi((Api) Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .build();
        }
        // Connect the client.
        apiClient.connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one passed to startResolutionForResult below. A cancelled
        // resolution leaves the client disconnected until the next resume.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
            	// This causes onConnected to be called again
                apiClient.connect();
            }
        }
    }

    @Override
    protected void onPause() {
        // Null if onResume never ran.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onPause();
    }

    /**
     * Called when {@code apiClient} is connected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    	AppUtils.onDriveConnected();
    }

    /**
     * Called when {@code apiClient} is disconnected.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Called when {@code apiClient} is trying to connect but failed.
     * Starts the resolution if there is one available.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!result.hasResolution()) {
            // show the localized error dialog.
        	android.app.Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0);
        	if (errorDialog != null) errorDialog.show();
            return;
        }
        // The failure has a resolution. Resolve it.
        // Called typically when the app is not yet authorized, and an
        // authorization dialog is displayed to the user.
        try {
            // The result returns through onActivityResult with request code 1.
            result.startResolutionForResult(this, 1);
        } catch (IntentSender.SendIntentException e) {
            Log.e("BaseDriveActivity", "Exception while starting resolution activity", e);
        }
    }
    
    public GoogleApiClient getApiClient() {
    	return apiClient;
    }
}
