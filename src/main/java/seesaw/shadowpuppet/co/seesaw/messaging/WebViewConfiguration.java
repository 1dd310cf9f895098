/*
 * Gson model for the web view config asset. build_mode chooses between a server on the local
 * network and the embedded server, and unbundled_url_port is read only in the local-network mode.
 * Field initializers supply the values for keys missing from the JSON.
 */
package seesaw.shadowpuppet.co.seesaw.messaging;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class WebViewConfiguration implements Serializable {
   /**
    * Compared in ServerBridgeWebView.configure against the one value that selects the
    * local-network server.
    */
   @SerializedName("build_mode")
   private String buildMode = "";
   @SerializedName("unbundled_url_port")
   private int unbundledUrlPort = -1;

   public final String getBuildMode() {
      return this.buildMode;
   }

   public final void setBuildMode(String buildMode) {
      // Throws on null, so a value set through this setter cannot make the equals check in
      // configure fail with a NullPointerException.
      Intrinsics.checkNotNullParameter(buildMode, "<set-?>");
      this.buildMode = buildMode;
   }

   public final int getUnbundledUrlPort() {
      return this.unbundledUrlPort;
   }

   public final void setUnbundledUrlPort(int unbundledUrlPort) {
      this.unbundledUrlPort = unbundledUrlPort;
   }
}
