package seesaw.shadowpuppet.co.seesaw.activity.callbackInterfaces;

//interface to update the private notes count of an item
public interface UpdateItemPrivateNotesCallback {
    /**
     * Called with the ID of the item whose private notes count changed.
     */
    void updateItemPrivateNotesCount(int itemID);
}
