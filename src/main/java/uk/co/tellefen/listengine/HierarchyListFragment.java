/*
 * Holds a parent's child items in a package-visible list that other classes in the package can
 * reach.
 */
package uk.co.tellefen.listengine;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the items under one parent; ItemOrderingDialog orders its itemList.
 */
public class HierarchyListFragment extends Fragment {

	List<ListItem> itemList = new ArrayList<ListItem>();
}
