/*
 * Generic list row set by its constructor as either a named section header or an item of type T.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

public class ListRowData<T> {

    public static enum Type { SECTION, ITEM };

    public Type type;
    public String sectionName;
    public T item;

    public ListRowData(String s) {
        type = Type.SECTION;
        sectionName = s;
    }

    public ListRowData(T item) {
        type = Type.ITEM;
        this.item = item;
    }
}
