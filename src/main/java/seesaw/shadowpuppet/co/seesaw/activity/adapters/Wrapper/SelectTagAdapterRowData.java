/*
 * A row of a tag picker: a tag, a titled section header or a row that clears the selection.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import seesaw.shadowpuppet.co.seesaw.model.Tag;

public class SelectTagAdapterRowData {

    public static enum Type { SECTION, TAG, CLEAR_SELECTION };

    public Type type;
    public String title;
    public Tag tag;

    public SelectTagAdapterRowData(Tag tag) {
        type = Type.TAG;
        this.tag = tag;
    }

    public SelectTagAdapterRowData(String title) {
        type = Type.SECTION;
        this.title = title;
    }

    /**
     * The clear-selection row has no title or tag.
     */
    public SelectTagAdapterRowData() {
        type = Type.CLEAR_SELECTION;
    }
}
