/*
 * Stand-in for the platform's save service, written from the project's calls: writes each object's
 * row and its entry rows through the ORM stand-in (kd.bos.dataentity.entity.Orm); an object or
 * entry row without an id is inserted with a new one, the others are updated.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Orm;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
    }
}
