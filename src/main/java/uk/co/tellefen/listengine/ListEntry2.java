/*
 * Pairs a Long id with the text shown for one list entry.
 */
package uk.co.tellefen.listengine;

public class ListEntry2 {
    Long id;
    String text;
    public ListEntry2(Long itemId, String listName) {
        id = itemId;
        text = listName;
    }
}
