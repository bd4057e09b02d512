package uk.co.tellefen.listengine;

public abstract class ListItemEditFragment extends ItemEditFragment {
}
