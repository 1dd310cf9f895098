/*
 * Checked exception that carries only a descriptive message.
 */
package seesaw.shadowpuppet.co.seesaw.utils.exif;

public class ExifInvalidFormatException extends Exception {
  public ExifInvalidFormatException(String message) {
    super(message);
  }
}
