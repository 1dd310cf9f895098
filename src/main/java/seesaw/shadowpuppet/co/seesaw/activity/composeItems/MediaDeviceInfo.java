package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import k.b0.d.h_2;

/**
 * Holds one media device's id, group id, kind and label as strings.
 */
public final class MediaDeviceInfo {
   private String mDeviceId;
   private String mGroupId;
   private String mKind;
   private String mLabel;

   public MediaDeviceInfo(String deviceId, String kind, String label) {
      h_2.c(deviceId, "deviceId");
      // Each constructor argument goes through h_2.c with its parameter name before any field is
      // set.
      h_2.c(kind, "kind");
      h_2.c(label, "label");
      this.mDeviceId = "";
      this.mGroupId = deviceId;
      this.mKind = kind;
      this.mLabel = label;
   }
}
