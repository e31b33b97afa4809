// Stand-in for the Cosmic platform class DeleteServiceHelper, written from this project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

/** A deleted object's entry rows leave their tables too. */
public class DeleteServiceHelper {

    /** Each element a pk or the object itself. */
    public static void delete(IDataEntityType entityType, Object[] pks) {
        for (Object pk : pks) {
            DataStore.remove(entityType.getName(), pk);
        }
    }

    public static void delete(String entityName, QFilter[] filters) {
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "id", filters)) {
            DataStore.remove(entityName, obj);
        }
    }
}
