/*
 * Abstract fragment for a mini app's group chat: the user picks the all-users group or a user
 * group they have joined, reads its messages and posts new ones, optionally with an attachment.
 * The messages list is shared with a ChatAdapter. A Timer calls loadMessages, which fetches new
 * messages from CatalistApi on an AsyncTask, appends them, and lengthens the polling interval
 * while nothing new arrives. Sending adds a local message with id -1 at once and posts it on a
 * second AsyncTask; the next load removes that entry if it is still last. Group choice, latest
 * message time, the attachment and the messages survive restarts through saveState and
 * restoreDisplayState, and onHostStop stores per-chat progress through ChatMessage. With the
 * shared database off nothing is fetched, and a sample reply is shown after each send.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GroupChatFragment extends BaseFragment
{

	@Override
	int getLayoutId()
	{
		return R.layout.mab_module_group_chat;
	}

	/**
	 * Polling periods in milliseconds: 60000 is one minute, 3000000 is fifty minutes and 300000 is
	 * five minutes. The default period is the one every reset returns to.
	 */
	private static long shortRefreshMillis = 60000L;
	private static long longRefreshMillis = 3000000L;
	private static long defaultRefreshMillis = 300000L;
	/**
	 * Equal to longRefreshMillis, so getRefreshDelay doubles its step only once the interval has
	 * reached the cap.
	 */
	private static long longRefreshThreshold = longRefreshMillis;
	private TimerTask refreshTask;
	private Timer refreshTimer;
	private ToneGenerator toneGenerator;
	private Ringtone ringtone;
	private TextView debugText;
	private ProgressBar loadingBar;
	private ImageView attachImage;
	private LinearLayout attachLayout;
	private ProgressBar attachProgress;
	TimerTask pendingTask;
	protected ImageButton openGroupButton;
	protected LinearLayout selectGroupLayout;
	protected ImageButton selectGroupToggle;
	protected Button openChatButton;
	private Button joinGroupButton;

	protected ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
	protected ChatAdapter chatAdapter;
	private Spinner groupSpinner;
	private EditText messageInput;
	private TextView selectedGroupText;
	private ImageButton clearAttachButton;
	private ImageButton attachButton;
	private ListView chatListView;
	private Button sendButton;
	private ImageButton refreshButton;
	private LinearLayout groupSelectLayoutOpen;
	/**
	 * Timestamp of the newest loaded message, sent with each fetch; 0 means nothing has been
	 * loaded for the current group yet.
	 */
	private long latestMessageTime = 0;
	/**
	 * Current polling period; startRefreshTimer derives both its period and its first delay from
	 * this value.
	 */
	private long refreshInterval = defaultRefreshMillis;
	private boolean loadingInProgress = false;
	private int bubbleTextColor = 0;
	private int bubbleTextSize = 0;
	private int bubblePadding = 0;
	private int leftBubbleColor = 0;
	private int rightBubbleColor = 0;
	private boolean firstLoad = true;
	protected boolean chatOpen = true;
	/**
	 * Group whose messages are shown; 0 means none is chosen, and both send and loadMessages
	 * refuse to act then.
	 */
	protected long selectedGroupId = 0;
	private ArrayList<String> itemStrings;
	private boolean serviceUnavailable = false;
	private boolean syncRequired = false;
	private boolean selectionMade = false;
	/**
	 * When set, the next group open keeps the running timer instead of resetting it, and the flag
	 * clears itself.
	 */
	boolean skipNextRefresh = false;

	/**
	 * Fixed group given by setting 263. While it is anything other than the all-users id, the
	 * spinner is locked to that group.
	 */
	private long preselectedGroupId = MabActivityUserManagement.ALL_USERS_GROUP_ID;
	public Uri attachmentUri = null;
	public String attachmentPath = "";
	private boolean pendingFlag = false;
	private int requestCount = 0;
	private String mabexResId = "";
	/** The view laid over the chat while it is closed; it takes the taps then. */
	protected View flObscurer;
	/** Set while the chat must keep what it shows rather than take a saved state. */
	boolean skipRestore = false;


	/**
	 * Hook called from the send task's background thread after each post, so overrides must not
	 * touch views directly.
	 */
	public void onGroupChanged(long userGroupId, String mabexResId, String lastMsg)
	{
	}

	@Override
	public boolean supportsBackNavigation() {
		return false;
	}

	@Override
	public void bindViews()
	{
		openChatButton = (Button) findView(R.id.btn_open_chat);
		loadingBar = (ProgressBar) findView(R.id.pb_chat_loading);
		openGroupButton = (ImageButton) findView(R.id.ib_chat_open_group);
		groupSelectLayoutOpen = (LinearLayout) findView(R.id.ll_chat_select_group);
		selectGroupToggle = (ImageButton) findView(R.id.ib_open_select_group);
		selectGroupLayout = (LinearLayout) findView(R.id.ll_open_select_group);
		groupSpinner = (Spinner) findView(R.id.sp_chat_select_group);
		selectedGroupText = (TextView) findView(R.id.tv_open_selected_group);
		debugText = (TextView) findView(R.id.tv_debug);
		chatListView = (ListView) findView(R.id.lv_chat);
		sendButton = (Button) findView(R.id.btn_chat_send);
		messageInput = (EditText) findView(R.id.et_chat_new_text);
		foregroundColorLayout = (LinearLayout) findView(R.id.ll_foreground_color);
		joinGroupButton = (Button) findView(R.id.btn_join_chat_group);
		refreshButton = (ImageButton) findView(R.id.ib_chat_refresh);
		attachButton = (ImageButton) findView(R.id.ib_chat_img_attach);
		// The attach button opens a context menu instead of a picker; its items are built by
		// buildContextMenu and handled in onMenuItemSelected.
		registerForContextMenu(attachButton);
		attachImage = (ImageView) findView(R.id.iv_chat_img_attach);
		attachProgress = (ProgressBar) findView(R.id.pb_chat_img_attach);
		attachLayout = (LinearLayout) findView(R.id.ll_chat_attach);
		clearAttachButton = (ImageButton) findView(R.id.ib_chat_img_clear);
	}

	/**
	 * Marks the chat as open, removes the obscurer's click handler and hides the open button. It
	 * also reads the shared-database id for the app.
	 */
	protected void collapseChat()
	{
		// Coming from the closed state, polling restarts at the default period, which fires a load
		// at once.
		if (!chatOpen)
			resetRefreshInterval();
		chatOpen = true;
		if (flObscurer != null)
			flObscurer.setOnClickListener(null);
		else
			AuditLog.logItem(2, 0, "flObscurer is null trying to open", true);
		if (openChatButton != null)
			openChatButton.setVisibility(8);
		ListDatabase database = new ListDatabase(getActivity());
		AppUtils.openDatabase(database, null, null);
		if (AppContextProvider.getInstance().isSharedDbEnabled())
		{
			mabexResId = database.getSharedDbResId(miniAppId);
		}
		Cursor usersCursor = database.getUserGroupsByApp(miniAppId, true);
		// A user with no joined groups can only use the all-users group, so it is selected and
		// named here.
		if (usersCursor.getCount() <= 0)
		{
			selectedGroupId = MabActivityUserManagement.ALL_USERS_GROUP_ID.longValue();
			selectedGroupText.setText(getResources().getString(R.string.mab_all_users_group_heading));
		}
		usersCursor.close();
		database.closeDatabase();
		messageInput.requestFocus();
	}

	/**
	 * Marks the chat as closed and makes the obscurer swallow taps with an empty listener. While
	 * closed, scheduleNextRefresh jumps straight to the long period, and new messages give a short
	 * beep instead of the notification sound.
	 */
	protected void expandChat()
	{
		chatOpen = false;
		hideLoading();
		if (flObscurer != null)
			flObscurer.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
				}
			});
		if (openChatButton != null)
			openChatButton.setVisibility(0);
	}

	/**
	 * Rebuilds the group list as the all-users entry followed by each joined group. It then
	 * decides which group is selected and whether the join button shows.
	 */
	private void populateGroupSpinner()
	{
		if (groupSpinner != null)
		{
			final List<ListItem5> groups = new ArrayList<ListItem5>();
			ListDatabase tempDb = new ListDatabase(getActivity());
			AppUtils.openDatabase(tempDb, null, null);
			// Index 0 is always the all-users entry; the member search below starts at 1 because
			// of this.
			groups.add(new ListItem5(getResources().getString(R.string.mab_all_users_group_heading), MabActivityUserManagement.ALL_USERS_GROUP_ID.longValue(), false));

			//Add the user groups that the user has joined
			long appId = miniAppId;
			// Only groups the user has joined are listed, so a preselected group the user is not
			// in never appears in the spinner.
			boolean filterMembersOnly = true;
			Cursor groupCursor = tempDb.getUserGroupsByApp(appId, filterMembersOnly);
			for (groupCursor.moveToFirst(); !groupCursor.isAfterLast(); groupCursor.moveToNext())
			{
				String groupName = groupCursor.getString(groupCursor.getColumnIndex("mapp_ug_name"));
				long remoteId = groupCursor.getLong(groupCursor.getColumnIndex("_id"));
				boolean inviteOnly = groupCursor.getInt(groupCursor.getColumnIndex("mapp_ug_inv_only")) == 1;
				groups.add(new ListItem5(groupName, remoteId, inviteOnly));
			}
			groupCursor.close();
			ArrayAdapter<ListItem5> adapter = new ArrayAdapter<ListItem5>(getActivity(), android.R.layout.simple_spinner_item, groups);
			adapter.setDropDownViewResource(R.layout.mab_simple_spinner_dropdown_item);
			groupSpinner.setAdapter(adapter);
			groupSpinner.setFocusable(true);
			groupSpinner.setFocusableInTouchMode(false);
			groupSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					selectedGroupText.setText(groups.get(position).name);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterview)
				{
				}
			});
			// Selection logic runs only when at least one real group exists. Otherwise the spinner
			// simply shows the all-users entry.
			if (groups.size() > 1)
			{
				String mabexResId = "0";
				if (AppContextProvider.getInstance().isSharedDbEnabled())
					mabexResId = AppContextProvider.getInstance().getCurrentUserId();
				// With no fixed group, the group last opened for this item is restored and the
				// user may change it.
				if (preselectedGroupId == MabActivityUserManagement.ALL_USERS_GROUP_ID.longValue())
				{
					selectedGroupId = ChatMessage.loadLastChat(mabexResId, itemId);
					groupSpinner.setEnabled(true);
					openGroupButton.setVisibility(View.VISIBLE);
				}
				else
				{
					// A fixed group locks the spinner and hides the open button, so that group is
					// the only one reachable.
					selectedGroupId = preselectedGroupId;
					groupSpinner.setEnabled(false);
					openGroupButton.setVisibility(8);
				}
				if (selectedGroupId == MabActivityUserManagement.ALL_USERS_GROUP_ID.longValue())
					joinGroupButton.setVisibility(8);
				else
				{
					// If membership fails, the chat falls back to all-users. For a fixed group,
					// the join button is shown, tagged with the group id for the join handler, and
					// disabled when the group is invite-only.
					boolean isMember = isGroupMember(tempDb);
					if (!isMember)
					{
						selectedGroupId = MabActivityUserManagement.ALL_USERS_GROUP_ID.longValue();
						if (preselectedGroupId != MabActivityUserManagement.ALL_USERS_GROUP_ID.longValue())
						{
							Cursor userGroupCursor = tempDb.getUserGroup(preselectedGroupId);
							if (userGroupCursor.moveToFirst())
							{
								boolean isInviteOnly = userGroupCursor.getInt(userGroupCursor.getColumnIndex("mapp_ug_inv_only")) == 1;
								String groupName = userGroupCursor.getString(userGroupCursor.getColumnIndex("mapp_ug_name"));
								String buttonText = isInviteOnly ? groupName + " - " + getString(R.string.mab_user_group_invite_only) : getString(R.string.mab_general_join_group) + " " + groupName;
								
								joinGroupButton.setText(buttonText);
								joinGroupButton.setTag(Long.valueOf(preselectedGroupId));
								if (isInviteOnly)
								{
									joinGroupButton.setEnabled(false);
								}
							}
							userGroupCursor.close();
							joinGroupButton.setVisibility(View.VISIBLE);
						} else
						{
							joinGroupButton.setVisibility(8);
						}
					} else
					{
						joinGroupButton.setVisibility(8);
					}
					if (isMember)
					{
						// If the chosen group is missing from the list, index stays 0 and the
						// spinner shows all-users.
						int index = 0;
						for (int i = 1; i < groups.size(); i++)
							if (groups.get(i).getId() == selectedGroupId)
							{
								index = i;
								break;
							}

						groupSpinner.setSelection(index);
					}
				}
			}
			// The temporary database is closed after the selection logic.
			tempDb.closeDatabase();
		}
	}

	/** Asks the host to sync the shared database: it offers the sync to the user. */
	void requestSync(Bundle args, ListDatabase db)
	{
		if (getActivity() instanceof MabActivity)
			((MabActivity) getActivity()).handleNotification(null, MabBaseActivity.actionSyncSuggest, -1);
	}

	@Override
	void buildContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		createAttachMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item)
	{
		// Every attach-menu choice is forwarded by item id alone, with no target view.
		onAttachMenuItem(null, item.getItemId(), true);
		return true;
	}

	/**
	 * Request code 1023 reads the PDF extra and any other code reads the image extra. A null URI
	 * clears the attachment.
	 */
	private void onAttachmentResult(int requestCode, int resultCode, Intent data)
	{
		String titlePropName = requestCode == 1023 ? "ATTACHEDPDFURI" : "ATTACHEDIMAGEURI";
		attachmentUri = (Uri) data.getParcelableExtra(titlePropName);
		if (attachmentUri != null)
		{
			showAttachmentPreview();
			data.getStringExtra("ATTACHEDIMAGETITLE");
			// Drive ids are kept as the path unchanged. Other URIs are resolved to a data path,
			// which the preview loads at size 256.
			if (DialogUtils.isDriveId(attachmentUri.toString()))
				attachmentPath = attachmentUri.toString();
			else
				attachmentPath = AttachmentHelper.resolveDataPath(getActivity(), attachmentUri);
		}
		else
			clearAttachment();
		if (!attachmentPath.equals("") && attachImage != null)
		{
			AppUtils.loadImage(getActivity(), null, attachmentPath, 256, attachImage, null, attachProgress, null, false, null, false, -1, true, null, false);
		}
	}

	private void showAttachmentPreview()
	{
		attachLayout.setVisibility(0);
		attachImage.setVisibility(0);
		clearAttachButton.setVisibility(0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// -1 is Activity.RESULT_OK. The row id check ignores results meant for another list item.
		if (resultCode == -1
				&& requestCode == 1002
				&& data != null) {
			int resultRowId = data.getIntExtra("ROWID", -1);
			if (resultRowId == itemId)
			{
				onAttachmentResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void bindListeners()
	{
		setupScrollListener();
		clearAttachButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				clearAttachment();
			}
		});
		attachButton.setOnCreateContextMenuListener(this);

		attachButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view)
			{
				view.showContextMenu();
			}
		});
		openGroupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				// The third ListItem5 constructor argument holds the invite-only flag, and
				// isSelected() reads it back here.
				selectedGroupId = ((ListItem5) groupSpinner.getSelectedItem()).getId();
				boolean inviteOnly = ((ListItem5) groupSpinner.getSelectedItem()).isSelected();
				String groupName = ((ListItem5) groupSpinner.getSelectedItem()).name;
				ListDatabase tempDb = new ListDatabase(getActivity());
				AppUtils.openDatabase(tempDb, null, null);
				if (isGroupMember(tempDb))
				{
					// The sync check can stop the open with a dialog. In that case the previous
					// messages stay shown and the send button is disabled.
					if (checkGroupSync(tempDb))
					{
						if (isGroupSelectable() )
						{
							groupSelectLayoutOpen.setVisibility(8);
							selectGroupLayout.setVisibility(0);
						}
						// The send button's tag records membership for the send handler: false
						// allows sending, and true or no tag shows the not-member toast.
						sendButton.setTag(Boolean.valueOf(false));
						messages.clear();
						// Clearing the list and the timestamp makes the next fetch start from 0
						// for the new group. Passing null to restoreDisplayState only rebuilds the
						// adapter over the empty list.
						latestMessageTime = 0;
						restoreDisplayState(null);
						if (!skipNextRefresh)
							resetRefreshInterval();
						else
							skipNextRefresh = false;
						selectionMade = true;
						joinGroupButton.setVisibility(8);
					}
				} else
				{
					sendButton.setTag(Boolean.valueOf(true));
					DialogUtils.showLongToast(getActivity(), ((ListItem5) groupSpinner.getSelectedItem()).getName() + ": " + getActivity().getString(R.string.mab_chat_not_member));
					if (inviteOnly)
					{
						DialogUtils.showLongToast(getActivity(), ((ListItem5) groupSpinner.getSelectedItem()).getName() + ": " + getActivity().getString(R.string.mab_chat_grp_invite_only_msg));
						joinGroupButton.setVisibility(8);
					} else
					{
						String msgBase = getString(R.string.mab_general_join_group);
						String buttonText = msgBase + " " + groupName;
						joinGroupButton.setText(buttonText);
						joinGroupButton.setTag(Long.valueOf(selectedGroupId));
						joinGroupButton.setVisibility(0);
					}
				}
				tempDb.closeDatabase();
			}

		});
		messageInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean flag)
			{
			}
		});
		joinGroupButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View view)
			{
				// The tag is the group id set when the join button was configured; a button
				// without a tag does nothing.
				Long tagId = (Long) view.getTag();
				if (tagId != null && getActivity() instanceof MabBaseActivity)
					((MabBaseActivity)getActivity()).openNotificationsTab(2, tagId.longValue());
			}
		});
		refreshButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Leaving the no-service state re-enables the input and clears the notice, then
				// the timer reset triggers an immediate fetch.
				if (serviceUnavailable)
				{
					setChatEnabled(false);
					serviceUnavailable = false;
				}
				resetRefreshInterval();
			}
		});
		sendButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View view)
			{
				// A missing tag counts as not a member, so sending is blocked until a group has
				// been opened successfully.
				boolean flag = view.getTag() == null ? true : ((Boolean) view.getTag()).booleanValue();
				if (!serviceUnavailable)
					if (flag)
						DialogUtils.showLongToast(getActivity(), ((ListItem5) groupSpinner.getSelectedItem()).getName() + ": " + getActivity().getString(R.string.mab_chat_not_member));
					else
					{
						// Checks run in order: empty text, no group, then a pending
						// shared-database sync (which shows a toast and offers the sync). Only
						// after all three pass is the message posted.
						if (messageInput.getText().toString().trim().equals(""))
						{
							DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getString(R.string.mab_general_please_enter_text));
						} else
						if (selectedGroupId == 0)
						{
							DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getString(R.string.mab_general_please_select_group));
						} else
						if (AppContextProvider.getInstance().isSharedDbEnabled() && AppContextProvider.getInstance().isSyncRequested(mabexResId))
						{
							DialogUtils.showShortToast(getActivity(), getString(R.string.mab_chat_sync_required));
							requestSync((Bundle) null, (ListDatabase) null);
						} else
						{
							MabUser user = AppContextProvider.getInstance().getCurrentUser();
							if (user != null)
							{
							long mappUserRecId = user.getRemoteId();
							String message = messageInput.getText().toString();
							String mabexResId2 = "0";
							if (AppContextProvider.getInstance().isSharedDbEnabled())
							{
								mabexResId2 = AppContextProvider.getInstance().getCurrentUserId();
							}
							// The input is cleared before posting, so a failed post does not leave
							// the text for a retry.
							messageInput.setText("");
							sendMessage(mappUserRecId, selectedGroupId, message, mabexResId2, attachmentPath);
							// Resets polling to the default period; its first delay of 0 fetches
							// at once.
							refreshChat();
							}
						}
					}
			}

		});
	}

	/**
	 * Returns false when the group was created in a newer shared-database version than the app's
	 * last sync, for example created_version 12 against last sync 10. It then offers to publish
	 * and reopen. With the shared database off it returns true and leaves the send button alone.
	 */
	private boolean checkGroupSync(ListDatabase tempDb)
	{
		boolean syncOk = true;
		if (AppContextProvider.getInstance().isSharedDbEnabled())
		{
			Cursor miniAppCursor = tempDb.queryMiniApp(Long.valueOf(miniAppId));
			if (miniAppCursor.moveToFirst())
			{
				long lastSync = miniAppCursor.getLong(miniAppCursor.getColumnIndex("mapp_shared_db_last_sync_v"));
				Cursor groupCursor = tempDb.getUserGroup(selectedGroupId);
				if (groupCursor.moveToFirst() && groupCursor.getInt(groupCursor.getColumnIndex("created_version")) > lastSync)
				{
					String groupName = groupCursor.getString(groupCursor.getColumnIndex("mapp_ug_name"));
					String messageBase = getString(R.string.mab_general_user_group);
					DialogUtils.showConfirmDialog(messageBase + " " + groupName + ":" + AppUtils.LINE_BREAK + AppUtils.LINE_BREAK + getString(R.string.mab_chat_ug_sync_required), getActivity(), true,
							new ConfirmDialogBase.ConfirmListener() {

								@Override
								public void onPositive(String s1, int i1, long l1)
								{
									if (getActivity() != null && !getActivity().isFinishing() && (getActivity() instanceof MabActivity))
										((MabActivity) getActivity()).publishAndOpen(1, true);
								}

								@Override
								public void onNegative(String s1, int i1, long l1)
								{
								}

							}
							, true);
					syncOk = false;
				}
			}
			miniAppCursor.close();
			// The send button follows the result, so an unsynced group cannot be posted to.
			sendButton.setEnabled(syncOk);
		}
		return syncOk;
	}

	/**
	 * Returns true unless the shared database is on, flag 226 is set and a real group is chosen.
	 * In that case the database decides. A null argument makes the method open and close its own
	 * database.
	 */
	private boolean isGroupMember(ListDatabase tempDb)
	{
		boolean isMember = true;
		boolean closeDb = tempDb == null;
		if (AppContextProvider.getInstance().isSharedDbEnabled())
		{
			if (closeDb)
				tempDb = new ListDatabase(getActivity());
			if (closeDb)
				AppUtils.openDatabase(tempDb, null, null);
			if (syncRequired)
			{
				MabUser user = AppContextProvider.getInstance().getCurrentUser();
				if (selectedGroupId != MabActivityUserManagement.ALL_USERS_GROUP_ID.longValue())
					isMember = tempDb.isUserInGroup(user.getRemoteId(), selectedGroupId);
			}
			if (closeDb)
				tempDb.closeDatabase();
		}
		return isMember;
	}

	/**
	 * Resets polling to the default period, which starts an immediate fetch.
	 */
	void refreshChat()
	{
		resetRefreshInterval();
	}


	/**
	 * Returns to the closed group picker and marks the user as not a member until a group is
	 * opened. It also stores the current chat time for the group.
	 */
	protected void resetGroupSelection()
	{
		populateGroupSpinner();
		groupSelectLayoutOpen.setVisibility(View.VISIBLE);
		selectGroupLayout.setVisibility(View.GONE);
		sendButton.setTag(true);
		syncMessages();
	}

	@Override
	public void restoreDisplayState(Bundle state)
	{
		// While skipRestore is set, neither state nor adapter is touched, so the chat keeps what
		// it shows.
		if (skipRestore)
			return;
		if (state != null)
		{
			attachmentPath = state.getString("changedPath");
			selectionMade = state.getBoolean("mUserSelectionMade");
			mabexResId = state.getString("mMabexResId");
			selectedGroupId = state.getLong("mSelectedUserGroupId", 0);
			String selectedGroupString = state.getString("selectedGroupString");
			if (selectedGroupString != null)
				selectedGroupText.setText(selectedGroupString);
			// Restored messages are appended to the existing list, so callers that want a fresh
			// list clear it first, as the open-group handler does.
			chatOpen = state.getBoolean("mChatOpen");
			latestMessageTime = state.getLong("latestMsgTime", 0);
			itemStrings = state.getStringArrayList("itemsStringList");
			if (itemStrings != null)
			{
				for (String itemString : itemStrings)
				{
					try
					{
						ChatMessage chatMessage = ChatMessage.fromJson(new JSONObject(itemString));
						messages.add(chatMessage);
					} catch (JSONException e)
					{
						// A message whose JSON cannot be parsed is skipped; the rest are still
						// restored.
						e.printStackTrace();
					}
				}
				itemStrings.clear();
			}
		}
		// A new adapter is built every time, applying the bubble colours, text colour, size and
		// padding received earlier through onResult.
		chatAdapter = new ChatAdapter(getActivity(), R.layout.mab_chat_bubble_left, messages, AppUtils.linkifyChatEmails(getActivity()), AppUtils.linkifyChatWeb(getActivity()), AppUtils.linkifyChatPhones(getActivity()));
		chatAdapter.setBubbleColors(leftBubbleColor, rightBubbleColor);
		chatAdapter.setTextColors(bubbleTextColor, bubbleTextSize, bubblePadding);
		chatListView.setAdapter(chatAdapter);
		int sdkVersion = Build.VERSION.SDK_INT;
		// The saved open flag decides which of the two view states is applied.
		if (chatOpen)
			collapseChat();
		else
			expandChat();
		if (!attachmentPath.equals("") && attachImage != null)
		{
			AppUtils.loadImage(getActivity(), null, attachmentPath, 256, attachImage, null, attachProgress, null, false, null, false, -1, true, null, false);
			showAttachmentPreview();
		}
	}

	/**
	 * Fetches messages newer than latestMessageTime for the selected group and merges them on the
	 * UI thread. It is called from the refresh Timer's thread. Without the shared database it only
	 * reports a data change.
	 */
	void loadMessages()
	{
		if (!AppContextProvider.getInstance().isSharedDbEnabled())
		{
			onDataChanged();
			return;
		}
		// && binds tighter than ||, so the load stops if no group is chosen, if the activity is
		// finishing, or if the host is in designMode2.
		if (selectedGroupId == 0 || getActivity() != null && getActivity().isFinishing() || (getActivity() instanceof MabActivity) && ((MabActivity) getActivity()).designMode2)
			return;
		if (serviceUnavailable)
			return;
		if (!AppUtils.isFeatureEnabled("28"))
			return;
		// Only one fetch runs at a time; a timer tick during a running fetch is dropped, not
		// queued.
		if (loadingInProgress)
			return;
		(new AsyncTask() {
			private ArrayList<ChatMessage> loadedMessages = new ArrayList<ChatMessage>();
			ArrayList<String> sentIds = new ArrayList<String>();
			String response = "";

			@Override
			protected Object doInBackground(Object aobj[])
			{
				Void avoid[] = (Void[]) aobj;
				return loadMessagesInBackground(avoid);
			}

			@Override
			protected void onPostExecute(Object obj)
			{
				Boolean boolean1 = (Boolean) obj;
				showLoadResult((Boolean) boolean1);
			}

			protected Boolean loadMessagesInBackground(Void avoid[])
			{
				if (messages == null)
					return Boolean.valueOf(false);
				ListDatabase miniApDB = new ListDatabase(AppContextProvider.getAppContext());
				AppUtils.openDatabase(miniApDB, null, null);
				// On the first load, names for messages already in the list are resolved in the
				// background. They are applied by index once the task returns.
				if (firstLoad){
					for (ChatMessage chatMessage : messages){
						String sentName = chatMessage.resolveUserName(miniApDB);
						sentIds.add(sentName);
					}
				}
				String userId = "0";
				if (AppContextProvider.getInstance().isSharedDbEnabled())
					userId = AppContextProvider.getInstance().getCurrentUserId();
				response = CatalistApi.getNewChatMessages(userId, selectedGroupId, latestMessageTime);
				requestCount++;
				if (!response.equals(""))
				{
					// "noservice" stops further loads until the refresh button clears
					// serviceUnavailable. An empty response counts as success with no messages.
					if (response.equals("noservice")){
						serviceUnavailable = true;
					}
					else {
						JSONArray jsonArray;
						try {
							jsonArray = new JSONArray(response);
							int responseLength = jsonArray.length();
							// Reverse the array in place
							for (int i = 0; i < responseLength/2; i++) {
								// For 5 items the loop swaps 0 with 4 and 1 with 3 and leaves
								// index 2 in place. The messages are then appended in this
								// reversed order.
								JSONObject current = jsonArray.getJSONObject(i);
								int j = (responseLength - 1) - i;
								JSONObject rev = jsonArray.getJSONObject(j);
								jsonArray.put(i, rev);
								jsonArray.put(j, current);
							}
							if (responseLength > 0){
								for (int i = 0; i < responseLength; i++) {
									ChatMessage newMsg = ChatMessage.fromJson(jsonArray.getJSONObject(i));
									newMsg.updateUserName(miniApDB);
									newMsg.updateTimeAgo();
									loadedMessages.add(newMsg);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// On a parse error the database is left open and the result is false,
							// so the list and timer are not updated.
							return Boolean.valueOf(false);
						}
					}
				}
				miniApDB.closeDatabase();
				return Boolean.valueOf(true);
			}

			protected void showLoadResult(Boolean boolean1)
			{
				super.onPostExecute(boolean1);
				// The progress bar is shown only for the first load after a resume, so background
				// polls stay silent.
				if (firstLoad)
					hideLoading();
				if (boolean1.booleanValue())
				{
					// When the service is missing, the input is disabled and shows the no-service
					// notice.
					if (serviceUnavailable){
						if (messageInput != null)
							setChatEnabled(true);
					} else if (chatAdapter != null && messages != null){
						int oldMsgCount = messages.size();
						// Applies the background-resolved names, stopping at whichever of the name
						// list or message list is shorter.
						if (firstLoad){
							for (int i = 0; i < sentIds.size() && i < oldMsgCount; i++){
								messages.get(i).setUserName(sentIds.get(i));
							}
						}
						// Drop the locally added message, which has no server id yet
						if (oldMsgCount > 0 && messages.get(oldMsgCount-1).getId() == -1){
							messages.remove(oldMsgCount-1);
						}
						messages.addAll(loadedMessages);
						for (ChatMessage chatMessage : messages){
							chatMessage.updateTimeAgo();
						}
						if (loadedMessages.size() > 0){
							// The newest timestamp becomes the start of the next fetch.
							latestMessageTime = messages.get(messages.size() - 1).getTimestamp();
							// New messages after the first load return polling to the default
							// period. They also play the notification sound when the chat is open,
							// or a beep when it is closed.
							if (!firstLoad){
								resetRefreshInterval();
								if (chatOpen)
									playNotificationSound();
								else
									playToneBeep();
							}
						} else {
							// With nothing new, polling backs off (see scheduleNextRefresh).
							scheduleNextRefresh();
						}
						chatAdapter.notifyDataSetChanged();
					}
				}
				// These are cleared even when the fetch failed, so the next tick can try again.
				loadingInProgress = false;
				firstLoad = false;
				onDataChanged();
			}



			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				if (firstLoad)
					showLoading();
				loadingInProgress = true;
			}

		}
		).execute(new Void[0]);
	}
	/**
	 * Backs polling off when a fetch brings nothing. A closed chat goes straight to 3000000 ms. An
	 * open chat grows by 60000 ms per empty fetch, for example 300000, 360000, 420000, until it
	 * reaches the 3000000 cap.
	 */
	void scheduleNextRefresh(){
		if (!chatOpen)
			setRefreshInterval(longRefreshMillis);
		else
			setRefreshInterval(Math.min(longRefreshMillis, refreshInterval + getRefreshDelay()));
	}



	/**
	 * Called with true when the service is unavailable, which disables the input and shows the
	 * no-service text. Called with false from the refresh button, which clears the text and
	 * enables the input.
	 */
	private void setChatEnabled(boolean allowNewMsg)
	{
		if (allowNewMsg)
		{
			messageInput.setEnabled(false);
			messageInput.setText(AppContextProvider.getAppContext().getString(R.string.mab_chat_no_svc_msg));
		} else
		{
			messageInput.setText("");
			messageInput.setEnabled(true);
		}
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	protected void hideLoading()
	{
		if (getActivity() != null && loadingBar != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingBar.setVisibility(View.GONE);
				}
			});
	}

	protected void showLoading() {
		if (getActivity() != null && loadingBar != null)
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					loadingBar.setVisibility(View.VISIBLE);
				}
			});
	}

	/**
	 * The message is shown at once with id -1, before the server has it. The network post happens
	 * only when the shared database and feature flag 30 are both on.
	 */
	private void sendMessage(final long remoteUserId, final long groupId, final String message, final String appContextId, final String attachmentPath)
	{
		messages.add(new ChatMessage(-1, remoteUserId, groupId, appContextId, message, System.currentTimeMillis(), "", attachmentPath));
		if (!AppContextProvider.getInstance().isSharedDbEnabled())
		{
			String samplePass = getActivity().getString(R.string.mab_chat_sample_in);
			// Without the shared database, a sample reply dated 120000 ms (two minutes) earlier is
			// inserted just before the user's message, and the attachment is cleared.
			ChatMessage chatMessage = new ChatMessage(-1, -1, groupId, appContextId, samplePass, System.currentTimeMillis()-120000, "", attachmentPath);
			chatMessage.resetUserName();
			chatMessage.updateTimeAgo();
			messages.add(messages.size()-1,chatMessage);
			DialogUtils.showLongToast(getActivity(), getActivity().getString(R.string.mab_chat_studio_msg));
			clearAttachment();
		}
		if (chatAdapter != null)
		{
			chatAdapter.notifyDataSetChanged();
			chatListView.smoothScrollToPosition(messages.size());
		}
		if (!AppContextProvider.getInstance().isSharedDbEnabled() || !AppUtils.isFeatureEnabled("30"))
			return;
		(new AsyncTask() {
			@Override
			protected Object doInBackground(Object aobj[])
			{
				Void avoid[] = (Void[]) aobj;
				return sendInBackground(avoid);
			}

			@Override
			protected void onPostExecute(Object obj)
			{
				String s1 = (String) obj;
				showSendResult((String) s1);
			}

			protected String sendInBackground(Void avoid[])
			{
				String result = CatalistApi.insertChatMessage(remoteUserId, appContextId, groupId, message, attachmentPath);
				onGroupChanged(groupId, appContextId, message);
				return result;
			}

			protected void showSendResult(String result)
			{
				super.onPostExecute(result);
				// The attachment is kept on "fail" or "noservice", and cleared on any other
				// result.
				if (result.equals("fail"))
				{
					DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getString(R.string.mab_chat_error_msg));
				} else
				if (result.equals("noservice"))
				{
					DialogUtils.showShortToast(AppContextProvider.getAppContext(), AppContextProvider.getAppContext().getString(R.string.mab_chat_no_svc_msg));
				}else
					clearAttachment();
			}

		}
		).execute(new Void[0]);
	}

	/**
	 * Resets both the URI and the path to empty. Send and the preview check use that empty path to
	 * mean no attachment.
	 */
	private void clearAttachment(){
		attachmentUri = null;
		attachmentPath = "";
		attachImage.setImageBitmap(null);
		attachImage.setVisibility(View.GONE);
		attachLayout.setVisibility(View.INVISIBLE);
		attachProgress.setVisibility(View.GONE);
		clearAttachButton.setVisibility(View.GONE);
	}


	/**
	 * The keys written here are the ones restoreDisplayState reads. Messages are stored as one
	 * JSON string each.
	 */
	@Override
	public void saveState(Bundle state)
	{
		super.saveState(state);
		state.putString("changedPath", attachmentPath);
		state.putBoolean("mUserSelectionMade", selectionMade);
		state.putString("mMabexResId", mabexResId);
		state.putString("selectedGroupString", selectedGroupText.getText().toString());
		state.putLong("mSelectedUserGroupId", selectedGroupId);
		state.putLong("latestMsgTime", latestMessageTime);
		try
		{
			if (messages != null)
			{
				ArrayList<String> messageStrings = new ArrayList<String>();
				for (ChatMessage chatMessage : messages)
				{
					JSONObject msgJson = ChatMessage.toJson(chatMessage);
					messageStrings.add(msgJson.toString());
				}
				state.putStringArrayList("itemsStringList", messageStrings);
			}
		} catch (JSONException jsonexception)
		{
			jsonexception.printStackTrace();
		}
		state.putBoolean("mChatOpen", chatOpen);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume counts as a first load: the progress bar shows, and names are resolved again
		// for messages already listed.
		firstLoad = true;
		resetRefreshInterval();
		populateGroupSpinner();
	}

	@Override
	public boolean isPagingEnabled()
	{
		return false;
	}



	/**
	 * The first fetch is delayed by the amount the interval exceeds the default, and later fetches
	 * repeat at the interval. At 300000 the delay is 0; at 420000 it is 120000; at 3000000 it is
	 * 2700000.
	 */
	private void startRefreshTimer(){
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				loadMessages();
			}
		};
		final long timeShift = refreshInterval == defaultRefreshMillis ? 0 : refreshInterval - defaultRefreshMillis;
		refreshTimer = new Timer();
		// A new Timer is created on every call; cancelTimers cancels it together with its task.
		refreshTimer.scheduleAtFixedRate(refreshTask, timeShift, refreshInterval);
	}



	/**
	 * Any running timer and task are cancelled first, so only one schedule is ever active after
	 * this call.
	 */
	void setRefreshInterval(long refreshInterval){
		cancelTimers();
		this.refreshInterval = refreshInterval;
		startRefreshTimer();
	}

	protected void resetRefreshInterval(){
		setRefreshInterval(defaultRefreshMillis);
	}


	@Override
	public void onPause()
	{
		super.onPause();
		cancelTimers();
	}

	/**
	 * Cancels the refresh task, the pending task and the timer, then nulls them. onPause uses this
	 * to stop polling.
	 */
	private void cancelTimers() {
		if (refreshTask != null)
		{
			refreshTask.cancel();
			refreshTask = null;
		}
		if (pendingTask != null)
		{
			pendingTask.cancel();
			pendingTask = null;
		}
		if (refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}


	/**
	 * Returns 60000 ms, or 120000 ms once the interval has reached the 3000000 ms threshold.
	 */
	private long getRefreshDelay(){
		if (refreshInterval >= longRefreshThreshold)
			return shortRefreshMillis * 2;
		return shortRefreshMillis;
	}




	@Override
	public void onHostStop()
	{
		super.onHostStop();

		// Stores the latest message time for the current group, and the chosen group if the user
		// opened one, before pending adapter work is cancelled.
		syncMessages();
		saveSelectedGroup();
		if (chatAdapter != null)
			chatAdapter.cancelAll();
	}

	@Override
	public void onHide()
	{
	}

	/**
	 * Saved only after the user opened a group. populateGroupSpinner reads it back through
	 * loadLastChat when no group is fixed.
	 */
	private void saveSelectedGroup()
	{
		if (selectionMade)
		{
			String appContextId = "0";
			if (AppContextProvider.getInstance().isSharedDbEnabled())
				appContextId = AppContextProvider.getInstance().getCurrentUserId();
			ChatMessage.storeLastChat(appContextId, itemId, selectedGroupId);
		}
	}

	private void syncMessages()
	{
		// A group id of -1 is not stored.
		if (selectedGroupId != -1)
		{
			String appContextId = "0";
			if (AppContextProvider.getInstance().isSharedDbEnabled())
				appContextId = AppContextProvider.getInstance().getCurrentUserId();
			ChatMessage.storeChatTime(appContextId, selectedGroupId, latestMessageTime);
		}
	}

	@Override
	public void onResult(int key, String value2)
	{
		super.onResult(key, value2);
		// Keys 221 to 225 set the left and right bubble colours, the text colour, the text size
		// and the padding. They take effect when restoreDisplayState builds the adapter.
		switch (key)
		{
		case 221:
			leftBubbleColor = AppUtils.resolveSetting(getActivity(), miniAppId, value2, AppUtils.themeVariant(themeIndex));
			break;
		case 222:
			rightBubbleColor = AppUtils.resolveSetting(getActivity(), miniAppId, value2, AppUtils.themeVariant(themeIndex));
			break;
		case 223:
			bubbleTextColor = AppUtils.resolveSetting(getActivity(), miniAppId, value2, AppUtils.themeVariant(themeIndex));
			break;
		case 224:
			bubbleTextSize = AppUtils.resolveSetting(getActivity(), miniAppId, value2, AppUtils.themeVariant(themeIndex));
			break;
		case 225:
			bubblePadding = AppUtils.resolveSetting(getActivity(), miniAppId, value2, AppUtils.themeVariant(themeIndex));
			break;
		}
	}


	public void playNotificationSound() {
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			ringtone = RingtoneManager.getRingtone(AppContextProvider.getAppContext(), notification); 
			ringtone.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	void playToneBeep() {
		try {
			if (toneGenerator == null)
				toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50);
			// Plays for 200 ms, then the generator is released on the main looper after the same
			// delay. The next beep creates a new one.
			toneGenerator.startTone(27, 200);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (toneGenerator != null) {
						toneGenerator.release();
						toneGenerator = null;
					}
				}
			}, 200);
		} catch (Exception e) {
			// Failures are logged; a toast is shown only in dev mode.
			if (AppUtils.isDevMode(AppContextProvider.getAppContext())){
				DialogUtils.showShortToast(AppContextProvider.getAppContext(), "Tone generator Exception");
			}
			Log.d("ToneGenerator", "Exception while playing sound:" + e);
		}
	}

	@Override
	public void onNumberResult(int key, int value)
	{
		super.onNumberResult(key, value);
		// Only positive values fix a group; 0 or negative leaves the all-users default.
		if (key == 263 && value > 0)
			preselectedGroupId = value;
	}

	@Override
	public boolean isChatEnabled() {
		return true;
	}

	@Override
	public boolean isScrollable() {
		return true;
	}

	@Override
	public void onFlagResult(int key, boolean value)
	{
		super.onFlagResult(key, value);
		// Flag 226 turns on the database membership check in isGroupMember.
		if (key == 226)
			syncRequired = value;
	}

	boolean isGroupSelectable()
	{
		return true;
	}

	@Override
	public void onPrepareView() {
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		activity.getWindow().setSoftInputMode(34);
	}

	@Override
	void releaseViews()
	{
		super.releaseViews();
		if (chatAdapter != null)
		{
			chatAdapter.cancelAll();
			chatAdapter = null;
		}
	}

	private void setupScrollListener() {
		chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				ChatAdapter chatBubbleAdapter = (ChatAdapter) chatListView.getAdapter();
				// A fling sets skipImageCache. When scrolling stops after a fling, the flag is
				// cleared and the list redraws once; a touch scroll only clears the flag.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Fast scrolling
					chatBubbleAdapter.skipImageCache = true;
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					// Manual scrolling
					chatBubbleAdapter.skipImageCache = false;
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (chatBubbleAdapter.skipImageCache) {
						chatBubbleAdapter.skipImageCache = false;
						chatBubbleAdapter.notifyDataSetChanged();
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}
}
