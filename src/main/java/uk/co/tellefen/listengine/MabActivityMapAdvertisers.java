/*
 * Shows one user's advert on a map and lets the owner send a chosen position back. onCreate reads
 * the user row named by the EX_USR_ID extra, parses its profile JSON into an AdUnit and hosts a
 * MapFragment tagged "MAP"; if the row, profile or AdUnit is missing, it shows a toast and closes.
 * The owner's menu offers accept and cancel; anyone else gets cancel only.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.catalistapp.mab.R;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class MabActivityMapAdvertisers extends MabBaseActivity {

	private long userId;
	private boolean isOwnAd = false;
	private LatLng position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mab_activity_map_advertisers);

		Intent callingIntent = getIntent();
		Bundle bundle = callingIntent.getExtras();
		userId = bundle.getLong("EX_USR_ID");

		// Decides both the menu shown and the fragment's ARG_L_A flag.
		isOwnAd = (userId == AppContextProvider.getInstance().getCurrentUser().getId());

		//// DB operations...
		boolean foundUserData = true;
		ListDatabase database = new ListDatabase(this);
		AppUtils.openDatabase(database, null, null);

		Cursor cursor = database.queryUserById(userId);
		if(cursor.moveToFirst()){
			String profileJsonStr = cursor.getString(cursor.getColumnIndex("mapp_user_profile"));
			String adTitle = cursor.getString(cursor.getColumnIndex("mapp_user_ad_title"));
			if(profileJsonStr != null) {
				JSONObject profileJson;
				AdUnit subscriptionData;

				try {
					profileJson = new JSONObject(profileJsonStr);
					subscriptionData = AdUnit.fromJson(profileJson);
					if(subscriptionData != null){
						position = new LatLng(subscriptionData.getLatitude(), subscriptionData.getLongitude());
						MapFragment mapFragment = new MapFragment();
						Bundle fragArgs = new Bundle();

						fragArgs.putInt("ARG_M_T", 2);
						fragArgs.putLong("ARG_M_ID", 0);
						// lastPurchaseId is an inherited field.
						fragArgs.putLong("ARG_A_ID", lastPurchaseId);
						fragArgs.putString("ARG_T_S", subscriptionData.getTitle());
						fragArgs.putString("ARG_S_T", adTitle);
						fragArgs.putBoolean("ARG_L_A", isOwnAd);

						// A position of (0, 0) counts as none set, so ARG_L_L is left out.
						if(position.latitude != 0 || position.longitude != 0){
							fragArgs.putParcelable("ARG_L_L", position);
						}

						mapFragment.setArguments(fragArgs);

						getSupportFragmentManager().beginTransaction().replace(R.id.ll_mab_adv_map_container, mapFragment, "MAP").commit();
					}
					else {
						foundUserData = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					foundUserData = false;
				}
			}
			else {
				foundUserData = false;
			}
		}
		else {
			foundUserData = false;
		}
		cursor.close();
		database.closeDatabase();

		// The database is already closed before the activity finishes.
		if(!foundUserData){
			DialogUtils.showShortToast(this, "Sorry - user not found!");

			this.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();

		if(isOwnAd) {
			inflater.inflate(R.menu.mab_ok_cancel_menu, menu);
		}
		else {
			inflater.inflate(R.menu.mab_cancel_only_menu, menu);
		}

		return(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.menu_mab_cancel:
				this.finish();

				// Returning true consumes the press; accept instead falls through to the
				// superclass.
				return true;
			case R.id.menu_mab_accept:
				onComplete();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onComplete(){
		// The accept item appears only in the owner's menu, and the fragment was added under the
		// "MAP" tag; its current LatLng goes back as EX_LAT_LNG with RESULT_OK.
		MapFragment mapFragment = (MapFragment)getSupportFragmentManager().findFragmentByTag("MAP");
		LatLng outputPosition = mapFragment.getLatLng();

		Intent returnIntent = new Intent();
		returnIntent.putExtra("EX_LAT_LNG", outputPosition);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}
}
