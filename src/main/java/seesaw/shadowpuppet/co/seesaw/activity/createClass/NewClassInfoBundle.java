/*
 * Serializable carrier for the class-creation flow. The teacher and token are set at construction,
 * and the class name and grade level are filled in as the screens run.
 */
package seesaw.shadowpuppet.co.seesaw.activity.createClass;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.model.Person;

public class NewClassInfoBundle implements Serializable {
  public String gradeLevel;
  public String className;
  public Person teacher;
  public String token;

  public NewClassInfoBundle(Person teacher, String token) {
    this.teacher = teacher;
    this.token = token;
  }
}
