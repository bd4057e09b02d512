/*
 * Reuses ModuleOptionsDialog's option list, storage and hand-over to the module, changing only the
 * property to 93 and with it the options array.
 */
package uk.co.tellefen.listengine;

/**
 * The option of a presenter of screens as pages: the page animation (property 93).
 */
public class PresenterOptionsDialog extends ModuleOptionsDialog {

	public PresenterOptionsDialog() {
	}

	public PresenterOptionsDialog(long moduleId, long miniAppId, String activityTag) {
		super(moduleId, miniAppId, activityTag);
	}

	@Override
	int getPropertyId() {
		return 93;
	}
}
