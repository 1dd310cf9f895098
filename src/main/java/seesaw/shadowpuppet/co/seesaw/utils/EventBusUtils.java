/*
 * Posts refresh requests on the app-wide event bus from AppConfig; each request carries one of the
 * reason constants so subscribers can tell why a refresh was asked for.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

public class EventBusUtils {

  public static final int REQUEST_REASON_ADD_CHILD      = 1;
  public static final int REQUEST_REASON_TAB_RESELECTED = 2;

  public static class DataRefreshRequest {
    /**
     * The -1 default is always overwritten by the only constructor.
     */
    int requestReason = -1;

    public DataRefreshRequest(int requestReason) {
      this.requestReason = requestReason;
    }

    public int getRequestReason() {
      return requestReason;
    }
  }

  public static void pushRefreshDataRequest(int requestReason) {
    AppConfig.getInstance().getEventBus().post(new DataRefreshRequest(requestReason));
  }
}
