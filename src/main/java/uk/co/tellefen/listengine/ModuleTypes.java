package uk.co.tellefen.listengine;

/**
 * Module type numbers that the code names, and the module list's group positions.
 */
public class ModuleTypes {

    /**
     * The group chat module (GroupChatFragment), whose modules MabProjectVersionNotifsService looks
     * for; ModuleLayoutTable shows it with GroupMessageFragment.
     */
    public static final int CHAT = 58;

    /** The tab position of each module group, in the order of R.array.mab_module_group_names. */
    public static final int[] listPositions = {0, 1, 2, 3, 4, 5, 6};
}
