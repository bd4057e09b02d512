/*
 * Reuses ModuleOptionsDialog unchanged except for the property, 218, which also selects the
 * options array shown.
 */
package uk.co.tellefen.listengine;

/**
 * The option of a list of screens: the order of the screens (property 218).
 */
public class ScreenOptionsDialog extends ModuleOptionsDialog {

	public ScreenOptionsDialog() {
	}

	public ScreenOptionsDialog(long moduleId, long miniAppId, String activityTag) {
		super(moduleId, miniAppId, activityTag);
	}

	@Override
	int getPropertyId() {
		return 218;
	}
}
