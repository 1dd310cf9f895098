package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds one media device's id, group id, kind and label as strings.
 */
public final class MediaDeviceInfo {
   private String mDeviceId;
   private String mGroupId;
   private String mKind;
   private String mLabel;

   public MediaDeviceInfo(String deviceId, String kind, String label) {
      Intrinsics.checkNotNullParameter(deviceId, "deviceId");
      // Each constructor argument goes through Intrinsics.c with its parameter name before any field is
      // set.
      Intrinsics.checkNotNullParameter(kind, "kind");
      Intrinsics.checkNotNullParameter(label, "label");
      this.mDeviceId = deviceId;
      this.mGroupId = "";
      this.mKind = kind;
      this.mLabel = label;
   }
}
