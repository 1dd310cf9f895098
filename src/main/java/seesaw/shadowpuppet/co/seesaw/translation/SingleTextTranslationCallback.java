/*
 * Receives the translated string once a single-text translation request succeeds.
 */
package seesaw.shadowpuppet.co.seesaw.translation;

public interface SingleTextTranslationCallback {
    void onTranslated(String translatedText);
}
