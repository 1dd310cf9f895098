package seesaw.shadowpuppet.co.seesaw.activity.callbackInterfaces;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Comment;

//interface to pass an item's updated comments
public interface UpdateItemCommentsCallback {
    /**
     * Passes an item's updated comment list with the ID of the item it belongs to.
     */
    void updateItemComments(APIObjectList<Comment> comments, int itemID);
}
