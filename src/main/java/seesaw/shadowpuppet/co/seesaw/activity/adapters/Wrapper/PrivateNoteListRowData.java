/*
 * One row of a private note list: a banner, an item or a private note, each made by a static
 * factory that sets type and its one payload.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.PrivateNote;

public class PrivateNoteListRowData {

	/**
	 * The banner row has no payload, so item and privateNote stay null.
	 */
	public static PrivateNoteListRowData getBannerRow() {
		PrivateNoteListRowData row = new PrivateNoteListRowData();
		row.type = Type.BANNER;
		return row;
	}

	public static PrivateNoteListRowData getItemRow(Item item) {
		PrivateNoteListRowData row = new PrivateNoteListRowData();
		row.item = item;
		row.type = Type.ITEM;
		return row;
	}

	public static PrivateNoteListRowData getPrivateNoteRow(PrivateNote privateNote) {
		PrivateNoteListRowData row = new PrivateNoteListRowData();
		row.privateNote = privateNote;
		row.type = Type.PRIVATE_NOTE;
		return row;
	}

	public static enum Type { ITEM, BANNER, PRIVATE_NOTE }

	public Type type;
	public Item item;
	public PrivateNote privateNote;

}
