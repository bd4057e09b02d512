/*
 * Confirmation dialog for the product id in the "PID" argument. The title and message come from
 * ProductCatalog for the normalized id. Confirming passes the raw argument to the callback, if one
 * is set, and always closes with success.
 */
package uk.co.tellefen.listengine;

public class PidConfirmDialog extends ConfirmDialogBase { 

	PidSelectListener callback = null; 
	
	public interface PidSelectListener {
		void onPidSelected(String productId);
	}

	@Override
	boolean saveInput(ListDatabase db) {
		if(callback != null) {
			// The callback gets the id as given, not the normalized form.
			callback.onPidSelected(getArguments().getString("PID"));
		}
		return true;
	}

	@Override
	String getDialogTitle() {
		return ProductCatalog.getProductTitle(getHostActivity(), ProductCatalog.normalizePid(getArguments().getString("PID")));
	}

	@Override
	String getMessage2() {
		return ProductCatalog.getMessage(getHostActivity(), ProductCatalog.normalizePid(getArguments().getString("PID")));
	}

	@Override
	public void readArguments() {
		super.readArguments();
	}

	public void setCallback(PidSelectListener listener) {
		callback = listener;
	}

}
