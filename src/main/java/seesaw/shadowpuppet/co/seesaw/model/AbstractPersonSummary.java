/*
 * Minimal person data: an image URL and a display name.
 */
package seesaw.shadowpuppet.co.seesaw.model;

public interface AbstractPersonSummary {

    String ap_getImageUrl();

    String ap_getName();
}
