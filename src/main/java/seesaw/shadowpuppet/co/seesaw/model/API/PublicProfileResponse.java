package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Wraps a single public profile. The wrapper itself has no identity.
 */
public class PublicProfileResponse extends APIObject
{
    @c_2("public_profile")
    public PublicProfileAPIObject publicProfile;

    @Override
    protected String id()
    {
        return null;
    }
}
