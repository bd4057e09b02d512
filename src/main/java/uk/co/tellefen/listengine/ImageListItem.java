package uk.co.tellefen.listengine;

public abstract class ImageListItem extends ModuleListFragment {
}
