/*
 * Base activity that holds the pseudo configuration ids and two id lists shared by the tabs it
 * hosts.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The activity that hosts list tabs (ListTabActivity) and holds the ids of the items ticked and
 * unticked in them, so every tab filters alike. Its static ids are the pseudo list configurations
 * "all items" and "all to-do lists", which no stored configuration uses (stored ids start at 1).
 */
public abstract class ListFilterIds extends Activity {

    public static final int ALL_ITEMS_ID = 0;
    public static final int ALL_TODO_LISTS_ID = -2;

    /**
     * Created empty with the activity and filled by package code; nothing here clears them.
     */
    ArrayList<Integer> checkedIds = new ArrayList<Integer>();
    ArrayList<Integer> uncheckedIds = new ArrayList<Integer>();
}
