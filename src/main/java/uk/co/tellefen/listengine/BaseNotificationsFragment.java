package uk.co.tellefen.listengine;

public abstract class BaseNotificationsFragment extends BaseFragment {
}
