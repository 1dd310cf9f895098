/*
 * Integer ids 0 to 4 for IFD kinds; TYPE_IFD_COUNT, 5, is one past the last id.
 */
package seesaw.shadowpuppet.co.seesaw.utils.exif;

public interface IfdId {
  static final int TYPE_IFD_0 = 0;
  static final int TYPE_IFD_1 = 1;
  static final int TYPE_IFD_EXIF = 2;
  static final int TYPE_IFD_INTEROPERABILITY = 3;
  static final int TYPE_IFD_GPS = 4;
  static final int TYPE_IFD_COUNT = 5;
}
