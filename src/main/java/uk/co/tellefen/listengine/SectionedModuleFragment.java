/*
 * Adds to BaseFragment a package-visible section title, which stays empty until set.
 */
package uk.co.tellefen.listengine;

/**
 * A module whose content is split into titled sections; sectionTitle is the title of the section
 * it shows, which the sections editor starts from.
 */
public abstract class SectionedModuleFragment extends BaseFragment {

    String sectionTitle = "";
}
