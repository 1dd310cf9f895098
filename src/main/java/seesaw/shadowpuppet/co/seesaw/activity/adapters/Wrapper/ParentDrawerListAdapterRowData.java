/*
 * A parent drawer row: a person, a titled section header or the activity center entry, chosen by
 * which constructor is used.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import seesaw.shadowpuppet.co.seesaw.model.Person;

public class ParentDrawerListAdapterRowData {

    public static enum Type { SECTION, PERSON, ACTIVITY_CENTER };

    public Type type;
    public String title;
    public Person person;

    public ParentDrawerListAdapterRowData(Person person) {
        type = Type.PERSON;
        this.person = person;
    }

    public ParentDrawerListAdapterRowData(String title) {
        type = Type.SECTION;
        this.title = title;
    }

    /**
     * The activity center row carries no title or person.
     */
    public ParentDrawerListAdapterRowData() {
        type = Type.ACTIVITY_CENTER;
    }
}
