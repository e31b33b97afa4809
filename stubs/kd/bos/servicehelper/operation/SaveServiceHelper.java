// Stand-in for the Cosmic platform class SaveServiceHelper, written from this project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/** An object whose id is unset or 0 gets a new Long id; its entry rows are stored under their own types' names too. */
public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.save(dataEntity);
        }
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.save(dataEntity);
    }
}
