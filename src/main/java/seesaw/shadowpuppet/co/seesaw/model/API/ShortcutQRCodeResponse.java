/*
 * Holds a scanned shortcut code's decoded type and payload, classifies the type, and for
 * student-link codes re-reads the same data as a PromptStudentLinkInfoResponse.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class ShortcutQRCodeResponse extends APIObject
{
    public enum QRCodeType
    {
        Unknown,
        Item,
        PromptStudentLink
    }

    /**
     * Named exactly as the JSON keys action, prompt_id, class_id and response_item_id, the same
     * keys PromptStudentLinkInfoResponse reads.
     */
    private String action;
    private String prompt_id;
    private String class_id;
    private String response_item_id;

    @SerializedName("type")
    public String type;

    @SerializedName("item")
    public Item item;


    /**
     * Round-trips through JSON: serializes this object, then parses it as the link class. Returns
     * null for any other type.
     */
    public PromptStudentLinkInfoResponse getPromptStudentLinkInfoResponse()
    {
        if (getType() == QRCodeType.PromptStudentLink)
        {
            Gson gson = new Gson();

            return gson.fromJson(this.convertToJson().toString(), PromptStudentLinkInfoResponse.class);
        }

        return null;
    }

    /**
     * Case-insensitive match; a null type throws NullPointerException.
     */
    public QRCodeType getType()
    {
        if (type.equalsIgnoreCase("item"))
        {
            return QRCodeType.Item;
        }
        else if (type.equalsIgnoreCase("PROMPT_STUDENT_LINK"))
        {
            return QRCodeType.PromptStudentLink;
        }
        else
        {
            return QRCodeType.Unknown;
        }
    }

    @Override
    protected String id()
    {
        return null;
    }
}
