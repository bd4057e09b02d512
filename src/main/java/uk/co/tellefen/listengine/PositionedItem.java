/*
 * Pairs a ListItem with an int position in one mutable holder; both values are set at construction
 * and can be replaced later through the setters without any checking.
 */
package uk.co.tellefen.listengine;

  public class PositionedItem {

        private ListItem item;
        private int position;

        public PositionedItem(ListItem item, int position) {
            this.item = item;
            this.position = position;
        }

        public ListItem getItem() {
            return item;
        }

        public void setItem(ListItem item) {
            this.item = item;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
