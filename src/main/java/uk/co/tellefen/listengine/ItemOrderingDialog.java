/*
 * Shows the items of a source list fragment in a drag-sort list and writes a new order to the
 * database after each drop. The source is handed in through setSource, and setupView, run on every
 * resume, takes that fragment's item list, wraps it in a fresh adapter and attaches the drop
 * listener. Each drop moves one item, then rewrites the sequence number of every item as its
 * position plus one. The OK button reloads the host's module views, or recreates the activity, so
 * screens built from the stored order are redrawn.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.catalistapp.mab.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides user interface in which current container items can be ordered.
 */
public class ItemOrderingDialog extends DialogFragment {
    boolean loaded = false;
    boolean dismissible = true;
    List<ListItem> items;
    HierarchyListFragment source;
    DragSortListView dragList;
    private LabelledListAdapter adapter;
    LinearLayout progressContainer;
    ProgressBar progressBar;

    /**
     * Moves the dragged item and renumbers the whole list, opening and closing its own database
     * connection on each drop. For example, with A, B, C, dragging from 0 to 2 removes A and
     * inserts it at 2 to give B, C, A, then stores B=1, C=2, A=3.
     */
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override()
                public void drop(int from, int to) {
                    ListDatabase db = new ListDatabase(getActivity());
                    AppUtils.openDatabase(db, null, null);

                    // Get item at old position
                    ListItem itm = adapter.getItem(from);

                    // Remove and reinsert at new position (by position: list items loaded from the
                    // database all compare equal)
                    items.remove(from);
                    adapter.insert(itm, to);

                    // Renumber list
                    int nextSeq = 0;
                    // Every row is rewritten, not just the moved ones, so the stored numbers
                    // always run 1, 2, 3 and so on with no gaps, whatever they were before.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        nextSeq = i + 1;
                        itm = adapter.getItem(i);
                        db.setItemSeqnum(itm.getId(), nextSeq);
                    }
                    db.closeDatabase();

                }
            };

    long itemListId;

    String dialogTitle = "";

    View rootView;

    /**
     * Kept for the framework, which recreates fragments with no arguments; the list id and name
     * then stay at their defaults.
     */
    public ItemOrderingDialog() {}

    public ItemOrderingDialog(long listId, String listName) {
        itemListId = listId;
        dialogTitle = listName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the source fragment and the item list, which are held only in
        // fields, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When shown as a dialog, the content view is built in onCreateDialog instead.
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(R.layout.mab_dialog_item_list_ordering, container, false);

        return setupView(inflater, rootView, savedInstanceState);

    }

    String getOrderingTitle() {
        return getResources().getString(R.string.mab_item_ordering_dialog_title);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        rootView = getActivity().getLayoutInflater().inflate(R.layout.mab_dialog_item_list_ordering, null);
        dragList = (DragSortListView) rootView.findViewById(R.id.dslv_list_items);
        progressContainer = (LinearLayout) rootView.findViewById(R.id.ll_progbar);
        progressContainer.setVisibility(View.GONE);

        progressBar = (ProgressBar) rootView.findViewById(R.id.mab_agg_prog_bar);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The title reads as the list name, a colon, then the ordering caption.
        String dialogTitleText = dialogTitle + ": " + getOrderingTitle();
        builder.setTitle(dialogTitleText);

        builder.setView(rootView);

        builder.setPositiveButton(getResources().getString(R.string.general_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (getActivity() instanceof MabActivity) {
                            ((MabActivity) getActivity()).loadModuleViews(true);
                        } else {
                            getActivity().recreate();
                        }

                    }
                });

        // show() both displays the dialog and returns it, so the dialog is already visible when
        // the fragment receives it.
        return builder.show();

    }


    /**
     * Needs setSource to have been called and dragList to be bound first; otherwise source or
     * dragList is null here.
     */
    private View setupView(LayoutInflater inflator, View rootView, Bundle instanceState) {
        items = source.itemList;
        setupList();

        return rootView;
    }

    public void setSource(HierarchyListFragment callingList) {
        source = callingList;
    }

    public int getLayoutResId() {
        return R.layout.mab_list_mmitem_row_dslv;
    }

    /**
     * Clears the dialog's dismiss message before calling the base method.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            if (getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up the source's current item list; rootView is the one
        // inflated by onCreateDialog or onCreateView.
        setupView(getActivity().getLayoutInflater(), rootView, null);
    }

    /**
     * Binds the items to the drag-sort list.
     */
    private void setupList() {
        // The items list is cast to ArrayList, so the source must hold one.
        adapter = new LabelledListAdapter(getActivity(), getLayoutResId(), R.id.tl_row_id, (ArrayList) items, false, true, false, null);
        dragList.setAdapter(adapter);

        TextView emptyText = (TextView) rootView.findViewById(R.id.tv_fields_empty_itemlist);
        dragList.setEmptyView(emptyText);

        dragList.setDropListener(dropListener);
    }


}
