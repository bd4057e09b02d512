/*
 * Requests runtime permissions and, once the system answers, shows either a rationale dialog or a
 * permission-disabled dialog. checkPermission asks for a permission only when it is missing on API
 * 23 or later. The static handlePermissionResult takes the arrays from a permission result and
 * picks a dialog for each denied permission. Message text is chosen per permission, and
 * findPermissionGroup scans the package manager's groups to add the group name to the disabled
 * message. Request code 2 asks again only when a rationale may be shown and never leads to the
 * disabled dialog.
 */
package uk.co.tellefen.listengine;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;

import java.util.Iterator;
import java.util.List;

public class PermissionHelper {
	
	/**
	 * Below API 23 permissions are granted at install time, so every check here reports them as
	 * granted.
	 */
	static boolean requiresRuntimePermissions = (Build.VERSION.SDK_INT >= 23);
	
	/**
	 * When set, WRITE_EXTERNAL_STORAGE checks are skipped and reported as granted.
	 */
	boolean writeStorageBlocked = false;
	
	boolean isWriteStorageBlocked(String permission) {
		return ((writeStorageBlocked) && (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)));
	}
	
	boolean isPermissionGranted(FragmentActivity source, String permission) {
		return ((!requiresRuntimePermissions) ? true : PackageManager.PERMISSION_GRANTED == source.checkSelfPermission(permission));
	}
	
	boolean checkPermission(FragmentActivity source, String permission, int requestCode) {
		// Skips the check when write storage is flagged as blocked
		if (isWriteStorageBlocked(permission)) {
			return true;
		}
		boolean result = true;
		
		// True means the caller may go ahead. False means a request was sent and the answer
		// arrives in the activity's permission result callback.
		if ((requiresRuntimePermissions) && (source.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {
			if (requestCode == 2) {
				
				/* With this request code, only ask again when a rationale may be shown. */
				if (source.shouldShowRequestPermissionRationale(permission)) {
					source.requestPermissions(new String[]{permission}, requestCode);
				} else {
					// Here the permission is still missing, yet true is returned and no request is
					// made.
					return result;
				}

			} else {
				source.requestPermissions(new String[]{permission}, requestCode);
			}
			result = false;
		}
		
		return result;						
	}	

	void showRationaleDialog(FragmentActivity source, String permission) {
		
		ConfirmDialogBase rationaleDialog; 
		
		// The activity becomes the dialog's listener only if it implements ConfirmListener;
		// otherwise the listener is null.
		rationaleDialog = new ConfirmDialogBase(
				source.getResources().getString(R.string.mab_permission_rationale_title),
				getRationaleMessage(source, permission),
				((source instanceof ConfirmDialogBase.ConfirmListener) ? (ConfirmDialogBase.ConfirmListener) source : null),
				17,
				0,
				false
				);
		
		Bundle bundleArgs = new Bundle();
		bundleArgs.putBoolean("CNCL", false);
		rationaleDialog.setArguments(bundleArgs);
		
		FragmentTransaction ft = source.getSupportFragmentManager().beginTransaction();
		ft.add(rationaleDialog, "PERM_RAT");
		// Committing with state loss allowed lets this run from a permission result callback,
		// which may come after the activity has saved its state.
		ft.commitAllowingStateLoss();
	}
	
	void showPermissionDisabledDialog(FragmentActivity source, String permission) {
		
		PermissionDeniedDialog permDisabledDialog;
		
		permDisabledDialog = new PermissionDeniedDialog(
				 permission, 
				 ((source instanceof ConfirmDialogBase.ConfirmListener) ? (ConfirmDialogBase.ConfirmListener) source : null)
				 );
		
		Bundle bundleArgs = new Bundle();
		
		if (AppUtils.isNewPermissionModel(source)) {
			// New permission model 
			if (permission.equals(Manifest.permission.GET_ACCOUNTS)  || permission.equals(Manifest.permission.READ_CONTACTS)) {
			} else  {
				bundleArgs.putBoolean("CNCL", false);
			}
		} else {
			bundleArgs.putBoolean("CNCL", false);
		}
		permDisabledDialog.setArguments(bundleArgs);
		
		FragmentTransaction ft = source.getSupportFragmentManager().beginTransaction();
		ft.add(permDisabledDialog, "PERM_DISABLED");
		ft.commitAllowingStateLoss();
	}
	
	private String getRationaleMessage(FragmentActivity activity, String permission) {
		
		String rationaleMsg;
		
		if (permission.equals(Manifest.permission.GET_ACCOUNTS)) {
			rationaleMsg = activity.getResources().getString(R.string.mab_permission_rationale_get_accts);
		} else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			rationaleMsg = activity.getResources().getString(
					((MMManageAttachments.useScopedStorage) ? R.string.mab_permission_rationale_wrt_ext_strg_new : R.string.mab_permission_rationale_wrt_ext_strg));
		} else if (permission.equals(Manifest.permission.READ_CONTACTS)) {
			rationaleMsg = activity.getResources().getString(
					((AppUtils.isNewPermissionModel(activity)) ? R.string.mab_permission_rationale_read_contacts_new: R.string.mab_permission_rationale_read_contacts));
		} else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
			rationaleMsg = activity.getResources().getString(R.string.mab_permission_rationale_location);
		} else if (permission.equals(Manifest.permission.CAMERA)) {
			rationaleMsg = activity.getResources().getString(R.string.mab_permission_rationale_camera);
		} else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
			rationaleMsg = activity.getResources().getString(R.string.mab_permission_rationale_microphone);
		} else {
			// Permissions without their own string fall back to this fixed text.
			rationaleMsg = "Rationale not provided...";
		}
		
		return rationaleMsg;
	}
	
	/**
	 * <p>Returns a generic message which explains the effect of disabling the relevant permission</p>
	 * 
	 * @param source
	 * @param permission
	 * @return String
	 */
	public String getDisabledMessage(FragmentActivity source, String permission) {
		
		String disabledMessage = "";

		if (permission.equals(Manifest.permission.GET_ACCOUNTS)) {
			disabledMessage = source.getResources().getString(R.string.mab_permission_disabled_get_accts);
		} else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			disabledMessage = source.getResources().getString(R.string.mab_permission_disabled_wrt_ext_strg);
		} else if (permission.equals(Manifest.permission.READ_CONTACTS)) {
			disabledMessage = source.getResources().getString(R.string.mab_permission_disabled_read_contacts);
		} else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
			disabledMessage = source.getResources().getString(R.string.mab_permission_disabled_location);
		} else if (permission.equals(Manifest.permission.CAMERA)) {
			disabledMessage = source.getResources().getString(R.string.mab_permission_disabled_camera);
		} else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
			disabledMessage = source.getResources().getString(R.string.mab_permission_disabled_microphone);
		}
		
		String permissionGroup = findPermissionGroup(source, permission);
		// The group name is appended with no separator. The fallback text is used only when
		// neither a message nor a group was found.
		if ((disabledMessage +=  (permissionGroup != null ? permissionGroup : "")).equals("")) {
			disabledMessage = "Disabled permission explanation not currently available...";
		}
		
		return disabledMessage;
		
	}

	public static boolean handlePermissionResult(FragmentActivity fa, int requestCode, String[] permissions, int[] grantResults) {
		
		boolean permissionGranted = true;
		
		// Empty or mismatched arrays, as when a request is interrupted, count as not granted.
		if (
				grantResults.length == 0
				|| permissions.length == 0
				|| (grantResults.length != permissions.length)
			) {
			return false;
		}

		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

				// Example: for CAMERA and RECORD_AUDIO with only the second denied, one dialog is
				// shown for RECORD_AUDIO and the result is false.
				if (fa.shouldShowRequestPermissionRationale(permission)) {
					new PermissionHelper().showRationaleDialog(fa, permission);		
				} else {
		   			// With request code 2, a denial for which no rationale should be shown gets no
		   			// dialog at all.
		   			if (!(requestCode == 2)) {					
		   				new PermissionHelper().showPermissionDisabledDialog(fa, permission);
		   			}					
				}
				
				// The loop keeps going, so each denied permission gets its own dialog.
				permissionGranted = false;
	            
			}
	   }
		
		return permissionGranted;
		
	}
	
	public static String findPermissionGroup(Activity activity, String permission) {
		String permissionGroup = null;

		PackageManager packageManager = activity.getPackageManager();
		List<PermissionGroupInfo> permissionGroups = null;
		if (packageManager != null) {
			/* Get available permissions groups for search list */
			permissionGroups = packageManager.getAllPermissionGroups(0);
		} else {
			return permissionGroup;
		}
		
		if (permissionGroups == null) {
			return permissionGroup;
		}
		Iterator<PermissionGroupInfo> groupIter = permissionGroups.iterator();
		
		while (groupIter.hasNext()) {
			List<PermissionInfo> list = null;
			PermissionGroupInfo group = groupIter.next();
			String groupName = group.name;
			if (groupName != null) {
				try {
					// A group that cannot be resolved is logged and skipped.
					list = packageManager.queryPermissionsByGroup(groupName, PackageManager.GET_META_DATA);
					
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

				if (list != null) {
					for (PermissionInfo permInfo : list) {
						String testPermission = permInfo.name;
						if (testPermission != null) {
							if (!testPermission.isEmpty()) {
								if (testPermission.equals(permission)) {
									permissionGroup = groupName;
									// The first group containing the permission wins, and the
									// outer loop stops once it is found. Returns null if no group
									// lists the permission or no package manager is available.
									break;
								}
							}
						}
					}
					if (permissionGroup != null) {
						break;
					}
				}
			}
		}
				
		return permissionGroup;
	}

}
