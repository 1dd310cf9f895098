/*
 * Pairs a PromptCollection with a checked flag, which goes to the superclass, so the collection
 * can be shown as a checkable row labelled with its name.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;

public class PromptCollectionCheckableObject extends CheckableRowObject{

    private PromptCollection mPromptCollection;

    public PromptCollectionCheckableObject(PromptCollection promptCollection, boolean isChecked){
        super(isChecked);
        mPromptCollection = promptCollection;
    }

    @Override
    public String getDisplayString(){
        return mPromptCollection.name;
    }

    public PromptCollection getPromptCollection(){
        return mPromptCollection;
    }

}
