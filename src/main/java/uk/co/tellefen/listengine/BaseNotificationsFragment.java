/*
 * Turns the item editor into a notification form. readArguments also takes the app id from an
 * "EX_MAID" argument, bindViews adds the message field, and the item binding hooks do nothing
 * here. The title and HTML text come from the editor's getTitle2 and getTextHtml.
 * dispatchNotification pushes data that is already prepared, and sendEmailNotification mails the
 * text plus the message to one address.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.widget.EditText;

import com.catalistapp.mab.R;

import java.util.ArrayList;

/**
 * Base of the notification editors: the item is the notification (its title and text come from
 * the item editor, its extra message from messageInput), and saving it sends it to its
 * recipients by push (dispatchNotification) or by email (sendEmailNotification). It can be
 * sent again from its form, so it allows restore.
 */
public abstract class BaseNotificationsFragment extends ItemEditFragment {

	protected EditText messageInput;

	@Override
	void readArguments() {
		super.readArguments();
		// Started from an activity, the app comes as that activity's "EX_MAID" extra.
		if (getArguments() != null && getArguments().containsKey("EX_MAID")) {
			// The base app id is replaced only when this key is present.
			miniAppId = getArguments().getLong("EX_MAID", miniAppId);
		}
	}

	@Override
	int getLayoutId() {
		return R.layout.mab_module_notifications;
	}

	@Override
	public void bindViews() {
		// The base editor's views are bound first; the message field comes from the same layout.
		super.bindViews();
		messageInput = (EditText) findView(R.id.et_mab_notifs_message);
	}

	@Override
	void bindItem(ListDatabase dbHelper, long itemId) {
	}

	@Override
	void onItemsLoaded(ListItem item) {
	}

	@Override
	boolean allowsRestore() {
		return true;
	}

	String getNotifTitle() {
		return getTitle2();
	}

	/** The notification's text, as HTML. */
	String getNotifSummary() {
		return getTextHtml();
	}

	/** Sends the push notification that bundle holds ("ARG_FCM"); offline there is none to send. */
	void dispatchNotification(Bundle bundle, ListDatabase database) {
		// No bundle, or no "ARG_FCM" entry in it, means nothing is sent.
		MabFCMData data = bundle == null ? null : (MabFCMData) bundle.getSerializable("ARG_FCM");
		if (data != null) {
			CatalistApi.sendFcmNotifsAsync(data, null, 1);
		}
	}

	/** Emails notification id to one recipient. */
	void sendEmailNotification(String toUserEmail, long id) {
		ArrayList<String> recipients = new ArrayList<String>();
		recipients.add(toUserEmail);
		// The HTML summary is turned into plain text, and a non-empty message follows after
		// AppUtils.LINE_BREAK. Example: summary "<b>Hi</b>" and message "See you" give "Hi", then
		// LINE_BREAK, then "See you".
		String text = android.text.Html.fromHtml(getNotifSummary()).toString();
		if (messageInput != null && !messageInput.getText().toString().equals("")) {
			text += AppUtils.LINE_BREAK + messageInput.getText().toString();
		}
		AppUtils.sendNotifEmail(getActivity(), getNotifTitle(), text, recipients, null);
	}
}
