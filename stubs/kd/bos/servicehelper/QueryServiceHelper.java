// Stand-in for the Cosmic platform class QueryServiceHelper, written from this project's calls.
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, Object pk) {
        return DataStore.get(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.find(entityName, filters).isEmpty();
    }
}
