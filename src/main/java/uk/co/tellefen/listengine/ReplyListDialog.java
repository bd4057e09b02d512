package uk.co.tellefen.listengine;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog fragment used to display the list of replies to an item.
 */
public class ReplyListDialog extends DialogFragment
								implements OnItemClickListener,
										   LoaderCallbacks<MabListAdapter> {
	
	/**
	 * Values restored from the argument bundle in onCreate(Bundle). The constructor defaults stay in
	 * place when the fragment has no arguments.
	 */
	private int parentId;
	private String threadTitle;
	private long configId;
	private long accountId;
	private String addLabel;
	private String repliesLabel;
	private TextView titleView;
	private TextView replyCountView;
	private ListView replyList;
	private ProgressBar progressBar;
	private TextView fullTextView;
	private ScrollView fullTextScroll;
	private LinearLayout treeLayout;
	private LinearLayout treeContainer;
	private TextView showAllView;
	private Button addButton;
	private Button closeAllButton;
	private Button cancelButton;
	private MabListAdapter adapter;
	
	private ListItemActionListener listener;
	
	/**
	 * Default constructor. Clients should never use this directly.
	 */
	public ReplyListDialog() {
		// A configId and accountId of -1 mark "not supplied". The empty labels make the add button
		// and the reply count fall back to string resources.
		parentId = 0;
		threadTitle = "";
		configId = -1;
		accountId = -1;
		addLabel = "";
		repliesLabel = "";
	}
	
	/**
	 * AsyncTaskLoader class for loading the replies in the background.
	 */
    private static class ReplyListLoader extends AsyncTaskLoader<MabListAdapter> {
    	private final ReplyListDialog dialog;
    	
    	public ReplyListLoader(ReplyListDialog dialog) {
			super(dialog.getActivity());
			this.dialog = dialog;
		}

		    @Override
		    protected void onStartLoading() {
		        // Show progress bar
		        if (dialog.progressBar != null)
		        	dialog.progressBar.setVisibility(View.VISIBLE);
		        forceLoad();
		    }

		    @Override
		    public MabListAdapter loadInBackground() {
		        // Any failure while loading gives a null result. onLoadFinished ignores null, so
		        // the list keeps whatever adapter it already showed.
		        try {
		    		// Load list items			
		    		List<ListItem> itemList = DialogUtils.loadListItems(dialog.getActivity(), dialog.parentId, false, -1, false, -1, false, false, false, null, 
		    																3,
										    									null, null, false, null, -1, -1,
										    									1, 1);
		    		
		    		// Create the custom adapter to bind the data (list items) to the layout objects
		    		MabListAdapter adapter = 
		    							new MabListAdapter(dialog.getActivity(), R.layout.mab_item_list_row_new, 
														        			R.id.tl_row_id, (ArrayList<ListItem>) itemList,
														        			false, false, false,
														        			dialog.listener);
		    		// Configure how the adapter shows the replies
		    		adapter.setHiddenFields(256);				
		    		// The replies are shown read-only and compact, with no actions. Taps still
		    		// reach onItemClick, which forwards them to the listener.
		    		adapter.setReplyMode(true);
		    		adapter.setReadOnly(true);
		    		adapter.setCompactMode(true);
		    		adapter.setHideActions(true);
		    		
		    		return adapter;
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		return null;
		    	}
		    }
    }

    @Override
    public Loader<MabListAdapter> onCreateLoader(int id, Bundle args) {
        Loader<MabListAdapter> loader = new ReplyListLoader(this);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<MabListAdapter> loader, MabListAdapter data) {
    	// Hide progress bar
        if (progressBar != null)
        	progressBar.setVisibility(View.GONE);
        // A null result, or a view that is not built yet, only hides the progress bar.
        if ((replyList != null) && (data != null)) {
            adapter = data;
        	replyList.setAdapter(adapter);
        	// Update reply count view
        	updateReplyCount();
        	// Go to bottom of list
        	replyList.setSelection(replyList.getAdapter().getCount() - 1);
        }
    }

    @Override
    public void onLoaderReset(Loader<MabListAdapter> arg0) {
    	// Hide progress bar
        if (progressBar != null)
        	progressBar.setVisibility(View.GONE);
    }
    
    /**
     * Start loading replies.
     */
    void loadReplies() {

    	// Extra user parameters
		Bundle bundle = new Bundle();
		// These keys are the same ones newInstance uses, so a loader sees the same values as the
		// fragment.
		bundle.putInt("PID", parentId);
		bundle.putString("PTTL", threadTitle);
		bundle.putLong("ICFG", configId);
		bundle.putLong("AID", accountId);
		
		// Hide progress bar
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);

		// The loader id is parentId, so each thread has its own loader. An existing loader is
		// restarted rather than reused, so a reload, for example after deleteReply, fetches fresh
		// data instead of returning the cached result.
		LoaderManager m = getActivity().getSupportLoaderManager();
		if (m.getLoader(parentId) == null)  // Not already loading for this thread
			m.initLoader(parentId, bundle, this);  // Create new loader
		else
			m.restartLoader(parentId, bundle, this);  // Re-start existing loader
	}
    
    @Override
    public void onResume() {
        super.onResume();
    	// Adjust the dialog when shown as one
    	if (getShowsDialog())
    		AppUtils.adjustDialog(getDialog());
    }
	

	/**
	 * Create a new instance of the dialog, providing the parent id and thread title.
	 * 
	 * It also defines the labels to use with the Add new and N replies labels.
	 */
    public static ReplyListDialog newInstance(int parentId, String threadTitle, 
    								   long configId, long accountId, 
    								   String addLabel, String repliesLabel) {
    	ReplyListDialog f = new ReplyListDialog();

        // Supply main input arguments as an argument.
        Bundle args = new Bundle();
        args.putInt("PID", parentId);
        args.putString("PTTL", threadTitle);
        args.putLong("ICFG", configId);
        args.putLong("AID", accountId);
        args.putString("REPT", addLabel);
        args.putString("NREP", repliesLabel);
        // Arguments survive fragment recreation and are read back in onCreate(Bundle). Fields set
        // directly would be lost.
        f.setArguments(args);

        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // With no arguments, the constructor defaults remain, for example parentId 0.
        if (getArguments() != null) {
        	// Recover the values sent as arguments in newInstance() 
        	parentId = getArguments().getInt("PID");
        	threadTitle = getArguments().getString("PTTL");
        	configId = getArguments().getLong("ICFG");
        	accountId = getArguments().getLong("AID");
        	addLabel = getArguments().getString("REPT");
        	repliesLabel = getArguments().getString("NREP");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View mainView = inflater.inflate(R.layout.mab_item_list_fragment, container, false);
    	
    	addButton = (Button)mainView.findViewById(R.id.btn_if_add_new);
    	closeAllButton = (Button)mainView.findViewById(R.id.btn_if_close_all);
    	// Only offer the add button if the listener allows it
    	if ((listener != null) && (listener.canSelectAll() == true)) {
	    	// Use either "add" or "reply" depending on the label values sent
	    	addButton.setText(((addLabel != null) && (! addLabel.equals("")))? addLabel : getString(R.string.mab_general_add));
	    	addButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onItemUpdated(parentId, threadTitle, configId, ListConfigActivity.NEW_ITEM_ID, false);
				}});
    	} else {
    		addButton.setVisibility(View.GONE);
    	}
    	closeAllButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onSelectionCleared();
			}});
    	titleView = (TextView)mainView.findViewById(R.id.tv_if_list_title);
    	
    	// Hierarchy
    	treeLayout = (LinearLayout) mainView.findViewById(R.id.ll_if_tree);
    	treeContainer = (LinearLayout) mainView.findViewById(R.id.ll_if_tree_container);
    	// Build the tree
    	ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, null, null);
		// Walks upward from parentId and collects ancestor titles, nearest first.
		int itemId = parentId;
		ArrayList<String> tree = new ArrayList<String>();
		String buffer = "";
		int index = 0;
		// The 1000-step cap bounds the walk even if parent links never reach a top-level item.
		while (true && (index < 1000)) {
			// Get the item's parent.
			itemId = db.findParentItemId(itemId);
			// Stop when reached one of the top level items.
			if ((db.findModuleIdByListItem(itemId) != 0) ||
				(itemId == ListConfigActivity.ROOT_ID)) 
				break;
			buffer = db.getItemTitleOrEmpty(itemId);
			// Hide the rest of the thread title
			String[] bits = buffer.split(AppUtils.LINE_BREAK);
			if (bits.length > 0) 
				buffer = bits[0];
			// At most three ancestor titles are kept. The fourth level becomes ".." and ends the
			// walk. Five ancestors give [p1, p2, p3, ".."].
			if (index > 2) {
				// Use ellipsis to hide other levels
				tree.add("..");
				break;
			}
			// Add to the list of parents, then move upwards
			tree.add(buffer);
			index ++;
		}
		db.closeDatabase();
		int size = tree.size();
		// Reversed so the topmost ancestor is drawn first and the nearest parent last.
		Collections.reverse(tree);
		// Inflate and apply parent thread titles
		String prefix = "";
		String leader = getString(R.string.mab_general_tree_arrow) + " ";
		index = 0;
		String space = "";
		for (String item : tree) {
			// Inflate a new text view from the tree item layout
			TextView treeItemView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.mab_item_list_tree, null);
			
			// Add prefix to simulate a tree-like view (with arrows)
			treeItemView.setText((index == 0)?
										  (leader + item) 
											: 
									      (space + leader + item));
			// Arrow indent grows by two spaces per level. The title prefix grows alternately by
			// one and two spaces, so three levels give a four-space prefix.
			treeLayout.addView(treeItemView);
			
			// Shift arrow one space to the right each level
			space += "  ";
			
			// Indent the title to line up under the tree
			prefix += (((index & 1) == 0)? " " : "  ");
			index ++;
		}
		// The thread's own title goes under the tree. The tree container is shown only when at
		// least one ancestor was found.
		String item = threadTitle;
		titleView.setText(prefix + getString(R.string.mab_general_tree_arrow) + " " + item);
		// Hide tree container if we don't have parents (main threads)
		treeContainer.setVisibility((size != 0)? View.VISIBLE : View.GONE);
    	replyCountView = (TextView)mainView.findViewById(R.id.tv_if_num_replies);
    	fullTextScroll = (ScrollView)mainView.findViewById(R.id.sv_if_all_text);
    	fullTextView = (TextView)mainView.findViewById(R.id.tv_if_all_text);
    	showAllView = (TextView)mainView.findViewById(R.id.tv_if_show_all);
    	
    	showAllView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A hidden tree means a top-level thread, so its body text is appended after the
				// title. Otherwise only the title is shown.
				if (treeContainer.getVisibility() == View.GONE) {
					// Show it as if it were a reply too
			    	ListDatabase db = new ListDatabase(getActivity());
					AppUtils.openDatabase(db, null, null);
					fullTextView.setText(threadTitle + AppUtils.LINE_BREAK + 
							AppUtils.toPlainText(Html.fromHtml(db.getItemNotes(parentId))));
					db.closeDatabase();
				} else
					fullTextView.setText(threadTitle);
				// Toggles the full text. The label is then chosen from the new visibility: "more"
				// when hidden, "less" when shown.
				fullTextScroll.setVisibility((fullTextScroll.getVisibility() == View.GONE)? View.VISIBLE : View.GONE);
				showAllView.setText((fullTextScroll.getVisibility() == View.GONE)? getString(R.string.mab_general_more) : getString(R.string.mab_general_less));
				
			}});
    	
    	// Button to cancel/close the popup 
    	cancelButton = (Button)mainView.findViewById(R.id.ib_if_cancel);
    	cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shown as a dialog, it is dismissed. Embedded, the fragment is removed through a
				// transaction instead.
				if (getShowsDialog())
					getDialog().dismiss();
				else {
					// Close & delete the fragment
					getParentFragment().getChildFragmentManager().beginTransaction().remove(ReplyListDialog.this).commitAllowingStateLoss();
				}
			}});
		
		// Replies list
    	replyList = (ListView) mainView.findViewById(R.id.lv_ma_mod_aggregator);
    	// Disable fast scroll when shown as a dialog
    	if (getShowsDialog())
    		replyList.setFastScrollEnabled(false);
    	replyList.setOnItemClickListener(this);
		
		// Show progress bar while loading a large list.
		progressBar = (ProgressBar) mainView.findViewById(R.id.mab_agg_prog_bar);

		// Load replies in a background thread
		loadReplies();
		
		if (getShowsDialog())
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
    	return mainView;
    }
      
    @Override
    public void onAttach(Context activity) {
    	super.onAttach(activity);

    	// Get the action listener
    	Fragment parent = getParentFragment();
    	// Only a parent fragment implementing ListItemActionListener becomes the listener.
    	// Otherwise it stays null and the callbacks do nothing.
    	if ((parent != null) && (parent instanceof ListItemActionListener))
			listener = (ListItemActionListener)parent;
    };
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	// Cleared on detach so later clicks or loads do not call into a departed parent.
    	listener = null;
    };

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListItem item = (ListItem) parent.getAdapter().getItem(position);

		// Forward event to parent, used in case we want to show or edit a reply
		if ((listener != null) && 
			(listener.isItemSelectable(item))) {
			// Opening an existing reply passes 0 as the config id, while adding a new one passes
			// configId.
			listener.onItemUpdated(parentId, threadTitle, 0L, item.getId(), false);
		}
	}
	
	/**
	 * Returns true if the reply is part of the list.
	 */
	public boolean containsReply(long replyId) {
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i ++) {
				ListItem listItem = adapter.getItem(i);
				if ((listItem != null) && 
					(listItem.getId() == replyId))
					return true;
			}
	    }
		return false;
	}
	
	public void deleteReply(long replyId) {
		// Update the reply's status and reload the list
		DialogUtils.updateQueuedItemStatus((int) replyId, 3);
		// The list is reloaded so it reflects the changed status.
		loadReplies();
	}
	
	/**
	 * Update the text view with the number of replies.
	 */
	public void updateReplyCount() {
		// The count comes from the loaded adapter. An empty repliesLabel falls back to the generic
		// replies string.
		if ((replyCountView != null) && 
			(replyList.getAdapter() != null))
			replyCountView.setText(adapter.getCount() + " " + ((repliesLabel.equals(""))? getString(R.string.mab_general_replies) : repliesLabel));
	}
    
    @Override
    public void onStart() {
        super.onStart();
        // Make the dialog fill the screen
        Dialog dialog = getDialog();
        if (dialog != null) {
        	// Full screen is set in both directions each time the dialog starts.
        	dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
    
    @Override
    public void onDestroyView() {
    	Dialog dialog = getDialog();
    	// Clears the dismiss message when getRetainInstance() is true, before super tears the view down.
    	if ((dialog != null) && 
    		(getRetainInstance())) {
    		// Clear the dismiss message before the view goes away
    		dialog.setDismissMessage(null);
    	}
    	super.onDestroyView();
    }

}
