// Stand-in for the Cosmic platform class MainEntityType, written from this project's calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String displayName;

    public MainEntityType(String name) {
        super(name);
    }

    public String getDisplayName() {
        return displayName == null ? getName() : displayName;
    }

    /** Host: the form's caption. */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
