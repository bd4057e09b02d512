/*
 * Adds a title and body text to a TimedItem. The constructor takes body before title, so
 * positional callers must keep that order.
 */
package uk.co.tellefen.listengine;

class NoteItem extends TimedItem {
	private String title = "";
	private String body = "";

	public NoteItem(long timestamp, int type, String body, String title) {
		super(timestamp, type);
		this.body = body;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
