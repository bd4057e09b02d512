/*
 * Base for the app's form dialogs: it reads a shared set of arguments, builds an AlertDialog
 * around a subclass layout or message, and runs a validate-then-save cycle on the OK button.
 * onCreate reads the arguments and makes the dialog non-cancelable. onCreateDialog inflates
 * getLayoutId(), calls initViews(), and then buildContent opens a ListDatabase just long enough
 * for bindFields. After the dialog is shown, the stock button handlers are replaced so OK
 * dismisses only when validateInput and saveInput both return true. Subclasses fill in the
 * abstract hooks and may override the no-op ones such as isActivityAware, shouldDisableOk or
 * onButtonClicked.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.catalistapp.mab.R;

public abstract class BaseDialogFragment extends DialogFragment implements TransactionListener {
	@Override
	public String getSku() {
		return "";
	}
	/**
	 * Only decides whether the Cancel button dismisses the dialog.
	 */
	public boolean shouldRefreshOnSave() {
		return true;
	}

	protected boolean autoDismiss = false;
	protected long masterAccountId = -1;
	protected long moduleId = -1;
	protected long itemId = -1;
	protected int inputPosition = -1;
	protected boolean showPositive = true;
	protected boolean showNegative = true;
	protected boolean showNeutral = false;
	protected boolean dismissOverridden;
	private String helpText = "";
	private String customTitle = "";
	protected String mainName = "";
	protected int type;
	protected int importType;
	protected int shortcutType = 0;
	protected boolean multiUser = false;
	protected boolean useRecentOnly = false;
	protected boolean saveAndDismiss;
	protected int buttonType = OptionTable.GROUP_EMPTY;
	/** The host's theme: ListEngineConfig.MODE_FIRST for the light theme, else MODE_SECOND. */
	protected int targetType = ListEngineConfig.MODE_SECOND;
	public static interface DialogCallback {
		public void onNameIdSelected(String name, long id);
		public void onIdSelected(long id);
	}

	private String positiveLabel;
	private String negativeLabel;
	String uuid = "";

	/**
	 * With no bundle the field defaults stand. With a bundle, absent keys take the Bundle
	 * defaults, so a bundle without "MODID" sets moduleId to 0, not -1, and a missing "PTX" leaves
	 * positiveLabel null so the stock OK text is used. AdUnitDetailsDialog calls this first and
	 * then reads its own keys.
	 */
	public void readArguments() {
		Bundle args = getArguments();
		if (args != null) {
			useRecentOnly = args.getBoolean("UMRO", false);
			masterAccountId = args.getLong("MAID");
			showPositive = args.getBoolean("OK", true);
			showNegative = args.getBoolean("CNCL", true);
			showNeutral = args.getBoolean("NEU", false);
			dismissOverridden = args.getBoolean("OVRDIS", false);
			moduleId = args.getLong("MODID");
			fromWizard = args.getBoolean("FW", false);
			saveAndDismiss = args.getBoolean("SADS", false);
			inputPosition = args.getInt("IP");
			itemId = args.getLong("IID");
			type = args.getInt("TP");
			mainName = args.getString("MN");
			importType = args.getInt("IMPT");
			shortcutType = args.getInt("SHRT");
			// These read getArguments() again instead of args; both are the same arguments bundle.
			multiUser = getArguments().getBoolean("MU", false);
			buttonType = getArguments().getInt("BTYP");
			positiveLabel = getArguments().getString("PTX");
			negativeLabel = getArguments().getString("NTX");
			uuid = getArguments().getString("UUID");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readArguments();
		if (getActivity() instanceof MabDriveRootSherlockActivity) {
			targetType = ((MabDriveRootSherlockActivity)getActivity()).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND;
		}
		// A dialog whose dismissal is overridden is not retained across configuration changes;
		// setCancelable(false) stops back presses and outside taps from closing it, so only the
		// buttons do.
		this.setRetainInstance(!dismissOverridden);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only a read-only dialog, and only before AppContextProvider is initialized, reports
		// itself to a FilterProvider host.
		if (!AppContextProvider.initialized) {
			if (this.isReadOnly()) {
				registerWithActivity();
			}
		}
		// When embedded rather than shown as a dialog, the layout is inflated and bound here; the
		// dialog path builds its content in onCreateDialog instead.
		if (getShowsDialog()) {
			return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			contentView = inflater.inflate(this.getLayoutId(), container, false);
			return buildContent(inflater, contentView, savedInstanceState);
		}
	}
	
	private void registerWithActivity() {
		if (this.getActivity() instanceof FilterProvider) {
			((FilterProvider)this.getActivity()).matches(this);
		}
	}
	protected Button positiveButton;
	protected Button negativeButton;
	protected Button neutralButton;
	private View contentView;
	boolean fromWizard;
	AlertDialog dialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (getActivity() == null) {
			return null;
		}
		if (isActivityAware()) {
			this.notifyActivityStarting();
		}
		LayoutInflater factory = getActivity().getLayoutInflater();
		// A layout id of 0 means a plain message dialog: nothing is inflated, onRestoreExtras gets
		// the saved state and getMessage2 supplies the text.
		boolean customLayout = getLayoutId() != 0;
		if (customLayout) {
			int checkboxLayout = getLayoutId();
			contentView = factory.inflate(checkboxLayout, null);
			// initViews must run before buildContent, because bindFields writes into the views it
			// looks up.
			this.initViews();
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		if (customLayout) {
			buildContent(factory, contentView, savedInstanceState);
			alert.setView(contentView);
		} else {
			onRestoreExtras(savedInstanceState);
			alert.setMessage(this.getMessage2());
		}
		alert.setTitle(getDialogTitle());

		if (showPositive) {
			// These empty listeners only make the builder create the buttons; the real handlers
			// set on the Button views after show() replace them, which also stops the AlertDialog
			// from dismissing itself on each click.
			alert.setPositiveButton(getPositiveText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}
			});
		}
		if (showNeutral) {
			alert.setNeutralButton(getNeutralText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}
			});
		}

		if (showNegative) {
			alert.setNegativeButton(getNegativeText(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}
			});
		}
		// show() must come before getButton, which has no button to return until the dialog's
		// views exist.
		final AlertDialog dialog = alert.show();
		if (showPositive) {
			Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			this.positiveButton = positiveButton;
			if (this.shouldDisableOk()) {
				positiveButton.setEnabled(false);
			}
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each OK press opens its own database and closes it at the end, also after an
					// exception, which is printed and keeps the dialog open. The keyboard is
					// hidden whenever validation passes, even if saveInput returns false and the
					// dialog stays.
					ListDatabase db = new ListDatabase(getActivity());
					AppUtils.openDatabase(db, null, null);
					try {
						if (validateInput(db)) {
							if (saveInput(db)) {
								BaseDialogFragment.this.dismissAllowingStateLoss();
								if (BaseDialogFragment.this.isActivityAware()) {
									BaseDialogFragment.this.notifyActivityDone();
								}
							}
							InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					db.closeDatabase();
				}
			});
		}
		if (showNeutral) {
			neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			neutralButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (isActivityAware()) {
							notifyActivityDone();
						}
						// The neutral button never dismisses by itself; onButtonClicked is the
						// subclass hook for it.
						onButtonClicked((Button)v);
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		if (showNegative) {
			negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					try {
						if (isActivityAware()) {
							notifyActivityDone();
						}
						// With shouldRefreshOnSave false, Cancel notifies the activity but leaves
						// the dialog open; exceptions in this handler are dropped without output.
						if (shouldRefreshOnSave()) {
							dismissAllowingStateLoss();
						}
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} catch (Exception e) {
					}
				}
			});
		}
		// Wizard styling and the onDialogShown hook exclude each other; onAfterShow runs in both
		// cases.
		if (fromWizard) {
			AppUtils.styleDialog(dialog);
		} else if (this.isPersistent()) {
			onDialogShown(dialog);
		}
		this.onAfterShow();
		return dialog;
	}

	void onDialogShown(AlertDialog dialog) {

	}
	abstract int getLayoutId();
	abstract void initViews();
	void onAfterShow() {

	}
	boolean isActivityAware() {
		return false;
	}
	abstract void bindFields(ListDatabase db, Bundle savedInstanceState);
	boolean shouldDisableOk() {
		return false;
	}
	abstract boolean validateInput(ListDatabase db);

	abstract String getDialogTitle();
	abstract String getMessage2();
	abstract boolean saveInput(ListDatabase db);
	boolean isReadOnly() {
		return false;
	}
	/**
	 * Both activity notifications act only when the host is a MabDriveRootSherlockActivity and do
	 * nothing otherwise.
	 */
	void notifyActivityDone() {
		if (this.getActivity() != null && this.getActivity() instanceof MabDriveRootSherlockActivity) {
			((MabDriveRootSherlockActivity)this.getActivity()).launchRequestIntent();
		}
	}
	private void notifyActivityStarting() {
		if (this.getActivity() != null && this.getActivity() instanceof MabDriveRootSherlockActivity) {
			((MabDriveRootSherlockActivity)this.getActivity()).launchDefaultIntent();
		}
	}
	public void onButtonClicked(Button view) {
	}
	CharSequence getPositiveText() {
		if (positiveLabel != null) {
			return positiveLabel;
		}
		return getResources().getString(R.string.general_ok);
	}
	CharSequence getNegativeText() {
		if (negativeLabel != null) {
			return negativeLabel;
		}
		return getResources().getString(R.string.general_cancel);
	}
	CharSequence getNeutralText() {
		return "";
	}

	boolean isPersistent() {
		return false;
	}

	/**
	 * checkboxLayout is the whole content view and is returned unchanged. args is the saved
	 * instance state, and a saved "customTitle" replaces the current title, with "" when the key
	 * is absent.
	 */
	private View buildContent(LayoutInflater factory, View checkboxLayout, Bundle args) {
		if (args != null) {
			customTitle = args.getString("customTitle", "");
		}
		ListDatabase db = new ListDatabase(getActivity());
		this.applyHelpText(db);
		bindFields(db, args);
		db.closeDatabase();
		return checkboxLayout;
	}
	/**
	 * The help text and true reach openDatabase only when the help text is non-empty.
	 */
	protected void applyHelpText(ListDatabase db) {
		if (getHelpText().equals("")) {
			AppUtils.openDatabase(db, null, null);
		} else {
			AppUtils.openDatabase(db, getHelpText(), true);
		}
	}
	@Override
	public void onDestroyView() {
		// For a retained instance, clears the dialog's dismiss message so destroying the view does
		// not send a dismiss for the dialog being kept.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
	void onRestoreExtras(Bundle args) {
	}
	@Override
	public void onDetach() {
		super.onDetach();
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	public View getContentView() {
		return contentView;
	}
	FragmentActivity getHostActivity() {
		return getActivity();
	}
	Context getResourcesContext() {
		return getActivity();
	}
	String getStringRes(int resId) {
		return getString(resId);
	}
	/**
	 * Call only after onCreateDialog has run, since each shown button's field is assigned there.
	 */
	protected void setButtonsEnabled(boolean enable) {
		if (showPositive) {
			positiveButton.setEnabled(enable);
		}
		if (showNegative) {
			negativeButton.setEnabled(enable);
		}
		if (showNeutral) {
			neutralButton.setEnabled(enable);
		}
	}

	public String getHelpText() {
		return helpText;
	}

	public String getCustomTitle() {
		return customTitle;
	}
	public void setCustomTitle(String customTitle) {
		this.customTitle = customTitle;
	}
	protected void openAttachments(String currentUri, int attachmentType, boolean multiUser) {
		Intent i = new Intent(getActivity(), MabActivityAttachments.class);
		i.putExtra("EX_MU", multiUser);
		i.putExtra("EXAT", attachmentType);
		i.putExtra("EXTRAATTACHTYPE", 1);
		// moduleId is narrowed to int for "ROWID"; the result returns to this fragment under
		// request code 1002.
		i.putExtra("ROWID", (int)moduleId);
		i.putExtra("MINIAPPID", masterAccountId);
		// getActivity() must be a MabDriveRootSherlockActivity or this cast throws ClassCastException.
		i.putExtra("EX_LT_THM_OVRIDE", ((MabDriveRootSherlockActivity)getActivity()).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);
		i.putExtra("SAVEONEXIT", false);
		String itemTitle = this.getString(R.string.mab_general_select_image);
		i.putExtra("IMAGEURI", currentUri);
		i.putExtra("ITEMTITLE", itemTitle);
		startActivityForResult(i, 1002);
		getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onPurchase(String sku, MabIABTransactionDetails record) {

	}
}
