/*
 * A serializable step that names its fragment tag and fragment class.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.controller;

import java.io.Serializable;

public interface NavigationStep extends Serializable {
    String getTag();

    Class getFragmentClass();
}
