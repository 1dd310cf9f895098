/*
 * One row of TagStudentAdapter: a student, a titled section header or the everyone row, set by the
 * constructor used.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import seesaw.shadowpuppet.co.seesaw.model.Person;

public class TagStudentAdapterRowData {

	public static enum Type { SECTION, PERSON, EVERYONE };

	public Type type;
	public String title;
	public Person person;

	public TagStudentAdapterRowData(Person person) {
		type = Type.PERSON;
		this.person = person;
	}

	public TagStudentAdapterRowData(String title) {
		type = Type.SECTION;
		this.title = title;
	}

	/**
	 * Carries neither title nor person; TagStudentAdapter builds this row's label from the
	 * session's class.
	 */
	public TagStudentAdapterRowData() {
		type = Type.EVERYONE;
	}
}
