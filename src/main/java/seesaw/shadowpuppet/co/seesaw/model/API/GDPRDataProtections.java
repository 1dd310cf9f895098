package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class GDPRDataProtections extends APIObject {
    @c_2("tos_and_privacy_policy")
    public boolean requiresTOSAndPrivacyPolicyAcceptance;

    @c_2("parental_consent")
    public boolean requiresParentalConsent;

    @Override
    public String id() {
        return null;
    }

    /**
     * True when either the terms and privacy policy or parental consent still needs accepting;
     * both false means nothing is required.
     */
    public boolean requiresProtectionsAcceptance() {
        return requiresTOSAndPrivacyPolicyAcceptance || requiresParentalConsent;
    }
}
