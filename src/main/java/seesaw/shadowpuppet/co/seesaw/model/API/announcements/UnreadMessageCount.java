/*
 * Plain holder pairing a conversation id with its unread count.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements;

public class UnreadMessageCount {
    String conversationId;
    int unreadCount;
}
