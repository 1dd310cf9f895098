/*
 * Extends the name-and-image summary with an id and a count.
 */
package seesaw.shadowpuppet.co.seesaw.model;

public interface AbstractPerson extends AbstractPersonSummary {

    int ap_getCount();

    String ap_getId();
}
