package uk.co.tellefen.listengine;

/**
 * Told when a module's media list changes; ModuleListFragment hands the list adapter one through
 * bs(), and calls a(null, current) when the list is rebuilt.
 */
public interface MediaListener {
    void a(Object source, Object current);
}
