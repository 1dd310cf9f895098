/*
 * A generic list row holding an item of type T, or a section, loading or error row carrying
 * optional text and description.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

public class SectionListRowData<T> {

    public static enum Type { SECTION, ITEM, LOADING, ERROR};

    public Type type;
    public T item;
    public String text;
    public String description;

    public SectionListRowData(T item) {
        type = Type.ITEM;
        this.item = item;

    }
    /**
     * Leaves item, text and description null.
     */
    public SectionListRowData(Type type) {
        this.type = type;
    }

    public SectionListRowData(Type type, String text, String description) {
        this.type = type;
        this.text = text;
        this.description = description;

    }
}
