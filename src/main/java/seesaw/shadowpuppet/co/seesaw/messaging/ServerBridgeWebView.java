/*
 * Abstract WebView that loads a web front end and exchanges messages with it. The constructor
 * enables JavaScript and DOM storage and extends the user agent with a name supplied by the
 * subclass. configure runs only once: it reads a JSON config asset and picks the page URL, either
 * a server on the local network or an embedded JavascriptWebServer it starts on a port from
 * getRandomizedPort. It then registers the JavaScript handlers and loads the page. Native code
 * answers the page through the respondToAction overloads and the broadcast method, which all call
 * window.nativeBridgeMessageHandler. onDestroy stops the embedded server.
 */
package seesaw.shadowpuppet.co.seesaw.messaging;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.InitializerJavascriptHandler;
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.JavascriptHandler;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public abstract class ServerBridgeWebView extends WebView {
   /**
    * Set only as configure's last step, so if any earlier step throws it stays false and the next
    * configure call starts over.
    */
   private boolean isConfigured;
   /**
    * Stays null until the embedded server starts; onDestroy stops whatever it holds.
    */
   private JavascriptWebServer webServer;
   private static final ServerBridgeWebView.Companion Companion = new ServerBridgeWebView.Companion((DefaultConstructorMarker)null);

   protected abstract String getConfigurationFileName();

   protected abstract String getMainResourceUrlPath();

   protected abstract String getUserAgentName();

   /**
    * Must be called before the page can reach any handler, because registration and loadUrl both
    * happen here.
    */
   public final void configure(JavascriptHandler<?, ?>[] handlers) {
      Intrinsics.checkNotNullParameter(handlers, "handlers");
      // A second call after success does nothing, so the page is never loaded twice and no handler
      // is registered twice.
      if (!this.isConfigured) {
         String configurationFileName = this.getConfigurationFileName();
         String[] configStrings = new String[]{FileUtils.readJSONStringFromAsset(this.getContext(), configurationFileName)};
         boolean configLoaded = true;
         for (String configString : configStrings) {
            if (configString == null) {
               configLoaded = false;
               break;
            }
         }
         // A null asset string means the config could not be read, and nothing can be set up
         // without it.
         if (!configLoaded) {
            throw new RuntimeException("Could not load configuration file");
         } else {
            String messagingConfigString = ArraysKt.filterNotNull(configStrings).get(0);
            Intrinsics.checkNotNullExpressionValue(messagingConfigString, "messagingConfigString");
            // Keys missing from the JSON keep WebViewConfiguration's field initializers; an
            // explicit null build_mode would make the equals call below throw
            // NullPointerException.
            WebViewConfiguration configuration = new Gson().fromJson(messagingConfigString, WebViewConfiguration.class);
            String viewUrl;
            // Only this exact build_mode string uses the local-network server; any other value
            // starts the embedded server.
            if (configuration.getBuildMode().equals("serveFromLocalNetwork")) {
               int port = configuration.getUnbundledUrlPort();
               String origin = this.getContext().getString(R.string.api_endpoint);
               Intrinsics.checkNotNullExpressionValue(origin, "context.getString(R.string.api_endpoint)");
               if (!StringsKt.startsWith(origin, "", false)) {
                  throw new RuntimeException("Cannot access messaging frontend unless gradle api endpoint is pointing at the local server");
               }

               // Built from the api_endpoint string, the configured port, a slash and the subclass
               // path; with port 3000 and path "conversations" the URL ends in
               // "3000/conversations".
               viewUrl = StringsKt.removeSuffix(origin, "") + port + "/" + this.getMainResourceUrlPath();
            } else {
               int maxAttempts = 2;

               // attempts runs 0, 1 and 2, so there are at most three tries, and the loop stops
               // early once a server is held. Each try builds a server on a new port from
               // getRandomizedPort, and a try whose start fails gives null.
               for(int attempts = 0; attempts <= maxAttempts && this.webServer == null; ++attempts) {
                  Context context = this.getContext();
                  Intrinsics.checkNotNullExpressionValue(context, "context");
                  this.webServer = Companion.createWebServer(context);
               }

               JavascriptWebServer[] servers = new JavascriptWebServer[]{this.webServer};
               boolean serverStarted = true;
               for (JavascriptWebServer server : servers) {
                  if (server == null) {
                     serverStarted = false;
                     break;
                  }
               }
               // Reached only when all three tries failed to start a server.
               if (!serverStarted) {
                  throw new RuntimeException("Could not configure web server");
               }

               JavascriptWebServer server = ArraysKt.filterNotNull(servers).get(0);
               viewUrl = server.createServerUrlWithPath(this.getMainResourceUrlPath());
            }

            // The initializer is given the caller's array without itself, and is registered after
            // all of them.
            this.addJavascriptHandlers(ArraysKt.plus(handlers, new InitializerJavascriptHandler(this, handlers)));
            this.loadUrl(viewUrl);
            // Marked only after loadUrl, so every earlier failure leaves the view unconfigured.
            this.isConfigured = true;
         }
      }
   }

   public final void onDestroy() {
      JavascriptWebServer server = this.webServer;
      if (server != null) {
         // Does nothing if configure took the local-network path or never ran, because no server
         // was started.
         server.stop();
      }

   }

   public final void respondToAction(String messageId) {
      Intrinsics.checkNotNullParameter(messageId, "messageId");
      // JSONObject.quote escapes quotes and backslashes so the id forms a valid JavaScript string
      // literal. The result is sent as the quoted text from JavascriptSuccessEmptyResult.
      this.evaluateJavascript("window.nativeBridgeMessageHandler.respond(" + JSONObject.quote(messageId) + ", \"" + JavascriptSuccessEmptyResult.Companion.getRESULT_MESSAGE() + "\");", null);
   }

   public final void respondToAction(String messageId, String result) {
      Intrinsics.checkNotNullParameter(messageId, "messageId");
      Intrinsics.checkNotNullParameter(result, "result");
      // The result also goes through quote, so the page receives it as a string even when it holds
      // JSON text.
      this.evaluateJavascript("window.nativeBridgeMessageHandler.respond(" + JSONObject.quote(messageId) + ", " + JSONObject.quote(result) + ");", null);
   }

   public final void respondToAction(String messageId, JSONObject result) {
      Intrinsics.checkNotNullParameter(messageId, "messageId");
      Intrinsics.checkNotNullParameter(result, "result");
      // The object's toString output is placed in the script as-is, so the page receives an object
      // literal, not a string.
      this.evaluateJavascript("window.nativeBridgeMessageHandler.respond(" + JSONObject.quote(messageId) + ", " + result + ");", null);
   }

   public final void respondToAction(String messageId, JavascriptMessagePayload result) {
      try {
         Intrinsics.checkNotNullParameter(messageId, "messageId");
         Intrinsics.checkNotNullParameter(result, "result");
         // Gson serialises the payload's fields; parsing that text into a JSONObject can throw the
         // checked JSONException, which the catch rethrows unchecked.
         String json = (new Gson()).toJson(result);
         JSONObject withArguments = new JSONObject(json);
         this.respondToAction(messageId, withArguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public final void respondToAction(String messageId, Map<?, ?> result) {
      Intrinsics.checkNotNullParameter(messageId, "messageId");
      Intrinsics.checkNotNullParameter(result, "result");
      // Built from the map's entries, so the page receives them as one object literal.
      JSONObject withArguments = new JSONObject(result);
      this.evaluateJavascript("window.nativeBridgeMessageHandler.respond(" + JSONObject.quote(messageId) + ", " + withArguments + ");", null);
   }

   public final void broadcastMessage(String channelId, String type, Map<?, ?> params) {
      try {
         Intrinsics.checkNotNullParameter(channelId, "channel");
         Intrinsics.checkNotNullParameter(type, "type");
         Map<?, ?> paramsOrEmpty;
         if (params == null) {
            // A null params map becomes an empty object, so the page always receives at least the
            // type key.
            paramsOrEmpty = MapsKt.emptyMap();
         } else {
            paramsOrEmpty = params;
         }

         JSONObject payload = new JSONObject(paramsOrEmpty);
         // Put after the params are copied in, so it replaces any "type" entry in params: params
         // {"type":"a","x":1} with type "b" give {"x":1,"type":"b"}.
         payload.put("type", type);
         this.evaluateJavascript("window.nativeBridgeMessageHandler.broadcast(" + JSONObject.quote(channelId) + ", " + payload + ");", null);
      } catch (Throwable thrown) {
         // put declares the checked JSONException; rethrow passes it on without wrapping.
         throw rethrow(thrown);
      }
   }

   private final void addJavascriptHandlers(JavascriptHandler<?, ?>[] jsHandlers) {
      for (JavascriptHandler handler : jsHandlers) {
         // addJavascriptInterface exposes the handler's @JavascriptInterface methods to page
         // scripts under the namespace's name. Interfaces added after a page has loaded become
         // visible only on the next load, which is why configure calls this before loadUrl.
         this.addJavascriptInterface(handler, handler.getNamespace().createCompatibleJavascriptInterfaceName());
      }

   }

   /**
    * Calls the abstract getUserAgentName during construction, before any subclass constructor body
    * has run.
    */
   public ServerBridgeWebView(Context context, AttributeSet attrs) {
      super(context, attrs);
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(attrs, "attrs");
      Session session = Session.getInstance();
      Intrinsics.checkNotNullExpressionValue(session, "Session.getInstance()");
      SeesawApplication application = session.getApplication();
      WebSettings settings = this.getSettings();
      Intrinsics.checkNotNullExpressionValue(settings, "settings");
      // The web front end needs JavaScript and DOM storage; both are set before any URL is loaded.
      settings.setJavaScriptEnabled(true);
      settings = this.getSettings();
      Intrinsics.checkNotNullExpressionValue(settings, "settings");
      settings.setDomStorageEnabled(true);
      settings = this.getSettings();
      Intrinsics.checkNotNullExpressionValue(settings, "settings");
      String userAgentString = settings.getUserAgentString();
      String userAgentName = this.getUserAgentName();
      Intrinsics.checkNotNullExpressionValue(application, "application");
      // The user agent becomes the default agent followed by a space and
      // "name/versionName/buildNumber", with all three values taken from the subclass and the
      // application object.
      settings.setUserAgentString(userAgentString + " " + userAgentName + "/" + application.getVersionName() + "/" + application.getBuildNumber());
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static final class Companion {
      /**
       * Returns null instead of throwing when start fails with IOException, which lets configure's
       * loop retry on another port.
       */
      public final JavascriptWebServer createWebServer(Context context) {
         Intrinsics.checkNotNullParameter(context, "context");
         JavascriptWebServer server = new JavascriptWebServer(context, JavascriptWebServer.Companion.getRandomizedPort());
         try {
            server.start();
            return server;
         } catch (IOException e) {
            return null;
         }
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
