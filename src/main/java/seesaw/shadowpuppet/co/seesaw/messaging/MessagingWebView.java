/*
 * Web view for the messaging screen, built on ServerBridgeWebView. It supplies the three values
 * the base class asks for: a user-agent name, the page path and the config asset name. configure
 * builds the five messaging JavaScript handlers and hands them to the base configure, which adds
 * an initializer handler, registers them all and loads the page. The constructor also turns off
 * forced dark rendering where the WebView supports it.
 */
package seesaw.shadowpuppet.co.seesaw.messaging;

import android.content.Context;
import android.util.AttributeSet;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import seesaw.shadowpuppet.co.seesaw.messaging.handlers.AppConfigJavascriptHandler;
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.AppDelegateJavascriptHandler;
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.AppDelegateJavascriptHandlerCallback;
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.AppEntryPointJavascriptHandler;
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.AuthJavascriptHandler;
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.JavascriptHandler;
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.MessageAttachmentJavascriptHandler;
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.MessageAttachmentJavascriptHandlerCallback;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;

public final class MessagingWebView extends ServerBridgeWebView {
   public MessagingWebView(Context context, AttributeSet attrs) {
      super(context, attrs);
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(attrs, "attrs");
      if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
         // 0 is WebSettingsCompat.FORCE_DARK_OFF, so the page keeps its own colours even in system
         // dark mode.
         WebSettingsCompat.setForceDark(this.getSettings(), 0);
      }

   }

   /**
    * Called from the base constructor before this class's constructor body runs, so it must not
    * use fields of this class; it reads only the AppConfig singleton.
    */
   protected String getUserAgentName() {
      AppConfig appConfig = AppConfig.getInstance();
      Intrinsics.checkNotNullExpressionValue(appConfig, "AppConfig.getInstance()");
      // Picks one of two fixed names depending on whether AppConfig reports the classroom app; the
      // base constructor appends the name to the default user agent.
      return appConfig.isClassroomApp() ? "SeesawReloadedClass" : "SeesawReloadedFamily";
   }

   protected String getMainResourceUrlPath() {
      // Appended as the page path to whichever server URL the base configure chooses.
      return "conversations";
   }

   protected String getConfigurationFileName() {
      // Asset read by the base configure; if it cannot be read, configure throws a
      // RuntimeException.
      return "messaging_config.json";
   }

   /**
    * Neither sessionUrlParams nor initialMessagingConversationId is null-checked; both go straight
    * to the entry-point handler. After a first successful call, later calls still build new
    * handlers, but the base configure ignores them.
    */
   public final void configure(AppDelegateJavascriptHandlerCallback appDelegateCallback, MessageAttachmentJavascriptHandlerCallback messageAttachmentCallback, Map<String, String> sessionUrlParams, String initialMessagingConversationId) {
      Intrinsics.checkNotNullParameter(appDelegateCallback, "appDelegateCallback");
      Intrinsics.checkNotNullParameter(messageAttachmentCallback, "messageAttachmentCallback");
      // The base configure passes this same array to the InitializerJavascriptHandler it appends,
      // and registers each handler under its namespace name.
      super.configure(new JavascriptHandler[]{new AppDelegateJavascriptHandler(this, appDelegateCallback), new AppConfigJavascriptHandler(this), new AppEntryPointJavascriptHandler(this, sessionUrlParams, initialMessagingConversationId), new AuthJavascriptHandler(this), new MessageAttachmentJavascriptHandler(this, messageAttachmentCallback)});
   }
}
