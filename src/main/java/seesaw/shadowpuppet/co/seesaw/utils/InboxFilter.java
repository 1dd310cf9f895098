/*
 * Stores a thread preview, its index and its unread count, all fixed when the object is built. The
 * nested event class carries one filter, to be delivered when the inbox filter changes.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;

public class InboxFilter {
  private ThreadPreview mThreadPreview;
  private int mThreadIndex, mUnreadCount;

  /**
   * Wraps the new filter so a receiver can read it back through getFilter.
   */
  public static class InboxFilterDidChangeEvent {
    private InboxFilter mFilter;
    public InboxFilterDidChangeEvent(final InboxFilter inboxFilter) {
      mFilter = inboxFilter;
    }
    public InboxFilter getFilter() {
      return mFilter;
    }
  }

  public InboxFilter(final ThreadPreview preview, final int index, final int unreadCount) {
    mThreadPreview = preview;
    mThreadIndex = index;
    mUnreadCount = unreadCount;
  }

  public int getThreadIndex() {
    return mThreadIndex;
  }

  public ThreadPreview getThreadPreview() {
    return mThreadPreview;
  }

  public int getUnreadCount() {
    return mUnreadCount;
  }
}
