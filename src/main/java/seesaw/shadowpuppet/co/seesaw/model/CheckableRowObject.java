/*
 * Base for list rows that carry a selected flag; the flag starts from the constructor value and
 * changes through setSelected, while each subclass supplies its row text.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.io.Serializable;

public abstract class CheckableRowObject implements Serializable {

    private boolean mIsSelected;
    
    public CheckableRowObject(boolean isSelected){
        mIsSelected = isSelected;
    }

    public abstract String getDisplayString();

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }
}
