package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Share data for a prompt. mShareBody stays null unless it is set.
 */
public class PromptSharePayload extends APIObject {

    @c_2("share_body")
    public PromptShareInfo mShareBody;

    @Override
    public String id() {
        return null;
    }

    /**
     * Alternative share forms: a link, embed markup, plain text and a separate student link.
     */
    public static class PromptShareInfo extends APIObject {
        @c_2("link")
        public String link;

        @c_2("embed")
        public String embedIFrame;

        @c_2("text")
        public String text;

        @c_2("student_link")
        public String studentLink;

        @Override
        public String id() {
            return null;
        }
    }
}
