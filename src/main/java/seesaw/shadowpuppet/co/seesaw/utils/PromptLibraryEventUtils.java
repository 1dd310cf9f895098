/*
 * Defines event objects for bookmarking and collection changes, plus a handler that turns bookmark
 * results into events on the event bus from AppConfig. Subscribers match events by class, so the
 * empty classes carry meaning through their type alone; the data-carrying ones take their values
 * in the constructor and expose only getters.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

public class PromptLibraryEventUtils {
    public static class DidTryBookmarkEvent {
        private String mPublicPromptId;

        /**
         * The id is set once here and no setter exists, so the event stays as built after posting.
         */
        public DidTryBookmarkEvent(String publicPromptId) {
            mPublicPromptId = publicPromptId;
        }

        public String getPublicPromptId() {
            return mPublicPromptId;
        }
    }

    public static class BookmarkDidSucceedEvent {
        private String mPublicPromptId;
        private String mPrivatePromptId;

        /**
         * Takes the public id first and the private id second; swapping the arguments would give
         * subscribers each id under the other getter.
         */
        public BookmarkDidSucceedEvent(String publicPromptId, String privatePromptId) {
            mPublicPromptId = publicPromptId;
            mPrivatePromptId = privatePromptId;
        }

        public String getPublicPromptId() {
            return mPublicPromptId;
        }

        public String getPrivatePromptId() {
            return mPrivatePromptId;
        }
    }

    /**
     * Posted with no data, so subscribers learn only that the bookmark failed.
     */
    public static class BookmarkDidFailEvent {
    }

    /**
     * Each callback builds a fresh event and posts it at once, so results reach bus subscribers
     * rather than the caller.
     */
    public static class BookmarkCompletionEventHandler {
        public void onSuccess(String publicPromptId, String privatePromptId) {
            final BookmarkDidSucceedEvent event = new BookmarkDidSucceedEvent(publicPromptId,
                    privatePromptId);
            AppConfig.getInstance().getEventBus().post(event);
        }

        public void onFailure() {
            final BookmarkDidFailEvent event = new BookmarkDidFailEvent();
            AppConfig.getInstance().getEventBus().post(event);
        }
    }

    public static class PromptAddedToCollectionEvent {
        private String mPromptId;
        private String mCollectionId;

        /**
         * Prompt id comes first and collection id second, the same order as the removal event.
         */
        public PromptAddedToCollectionEvent(String promptId, String collectionId) {
            mPromptId = promptId;
            mCollectionId = collectionId;
        }

        public String getPromptId() {
            return mPromptId;
        }

        public String getCollectionId() {
            return mCollectionId;
        }
    }

    public static class PromptRemovedFromCollectionEvent {
        private String mPromptId;
        private String mCollectionId;

        public PromptRemovedFromCollectionEvent(String promptId, String collectionId) {
            mPromptId = promptId;
            mCollectionId = collectionId;
        }

        public String getPromptId() {
            return mPromptId;
        }

        public String getCollectionId() {
            return mCollectionId;
        }
    }

    /**
     * Like the other empty classes here, this signals by type alone.
     */
    public static class UnbookmarkEvent {
    }

    public static class NewCollectionAddedEvent {
    }

    public static class PromptEditedEvent {
    }

}
