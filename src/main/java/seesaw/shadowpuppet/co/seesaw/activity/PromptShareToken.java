/*
 * Holds a prompt ID with its share token. Both are set once in the constructor, and Serializable
 * lets the pair be stored or passed as serialized data.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import java.io.Serializable;

public class PromptShareToken implements Serializable
{
    private String mPromptId;
    private String mShareToken;

    public PromptShareToken(String promptId, String shareToken)
    {
        mPromptId = promptId;
        mShareToken = shareToken;
    }

    public String getPromptId()
    {
        return mPromptId;
    }

    public String getShareToken()
    {
        return mShareToken;
    }
}
