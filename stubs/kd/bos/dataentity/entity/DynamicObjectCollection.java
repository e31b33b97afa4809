// Stand-in for the Cosmic platform class DynamicObjectCollection, written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
