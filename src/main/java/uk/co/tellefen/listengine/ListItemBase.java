package uk.co.tellefen.listengine;

public abstract class ListItemBase extends ModuleListFragment {
}
