package uk.co.tellefen.listengine;

  /**
   * Pairs a ListItem2 with its position so both can be passed and updated together.
   */
  public class PositionedItem {

        private ListItem2 item;
        private int position;

        public PositionedItem(ListItem2 item, int position) {
            this.item = item;
            this.position = position;
        }

        public ListItem2 getItem() {
            return item;
        }

        public void setItem(ListItem2 item) {
            this.item = item;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
