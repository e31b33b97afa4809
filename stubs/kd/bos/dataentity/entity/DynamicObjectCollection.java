// Stand-in for the Cosmic platform class DynamicObjectCollection, written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;

    /** type: the entry's row type, as the platform's metadata gives it. */
    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** Adds a new row of the entry's own type and gives it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
