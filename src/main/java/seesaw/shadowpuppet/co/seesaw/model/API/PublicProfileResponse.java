/*
 * Wraps a single public profile under the public_profile key; the wrapper itself has no id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PublicProfileResponse extends APIObject
{
    @SerializedName("public_profile")
    public PublicProfileAPIObject publicProfile;

    @Override
    protected String id()
    {
        return null;
    }
}
