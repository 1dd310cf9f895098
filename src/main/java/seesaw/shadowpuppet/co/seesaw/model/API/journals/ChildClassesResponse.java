/*
 * Gson list response whose elements deserialize as ChildClass records.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.journals;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

public class ChildClassesResponse extends APIObjectList<ChildClass> {

}
