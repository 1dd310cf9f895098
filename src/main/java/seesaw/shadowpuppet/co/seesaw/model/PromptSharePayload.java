/*
 * Gson model of the response for sharing a prompt: share_body is parsed into the nested
 * PromptShareInfo. Neither class has an identifier, so both id() methods return null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PromptSharePayload extends APIObject {

    @SerializedName("share_body")
    public PromptShareInfo mShareBody;

    @Override
    public String id() {
        return null;
    }

    /**
     * Holds the share outputs: a link, an embed snippet from the embed key, share text and a
     * separate student link.
     */
    public static class PromptShareInfo extends APIObject {
        @SerializedName("link")
        public String link;

        @SerializedName("embed")
        public String embedIFrame;

        @SerializedName("text")
        public String text;

        @SerializedName("student_link")
        public String studentLink;

        @Override
        public String id() {
            return null;
        }
    }
}
