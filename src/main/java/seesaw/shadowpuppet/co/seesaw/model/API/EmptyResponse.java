/*
 * Response type for calls whose body carries no fields. id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class EmptyResponse extends APIObject {
    @Override
    protected String id() { return null;}
}
