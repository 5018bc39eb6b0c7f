/*
 * Stand-in for the platform's business data service, written from the project's calls: whole
 * objects read through the ORM stand-in (kd.bos.dataentity.entity.Orm). The select properties do
 * not narrow what is read: every column, the entries as DynamicObjectCollection, the references as
 * the DynamicObject of their target. The "FromCache" reads go to the database each time.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Orm;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /** A filter on an entry field selects the objects having such an entry row. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Orm.load(entityName, filters, orderBy);
    }

    /** The object with that id, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Orm.loadSingle(pk, entityName);
    }

    /** The objects the filters select, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : Orm.load(entityName, filters, null)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return Orm.newObject(entityName);
    }
}
