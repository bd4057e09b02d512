package uk.co.tellefen.listengine;

public abstract class DriveRegistrationDialog extends BaseDialogFragment {
}
