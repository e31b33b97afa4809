// Stand-in for the Cosmic platform class BaseDataRefrenceHelper, written from this project's calls.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DataStore;

public class BaseDataRefrenceHelper {

    /**
     * Each pk that a stored bill references, in a field or in one of its entry rows, to the referencing bill's
     * entity. The last three parameters are not used by the stand-in.
     */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entityName, Object[] pks,
            Object refEntities, Object filter, Object option) {
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (Object pk : pks) {
            for (DynamicObject bill : DataStore.roots()) {
                if (refers(bill, entityName, DataStore.key(pk))) {
                    result.put(pk, new BaseDataCheckRefrenceResult(bill.getDataEntityType().getName()));
                    break;
                }
            }
        }
        return result;
    }

    private static boolean refers(DynamicObject obj, String entityName, String pk) {
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                if (ref.getDataEntityType().getName().equals(entityName) && DataStore.key(ref).equals(pk)) {
                    return true;
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (refers(row, entityName, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
