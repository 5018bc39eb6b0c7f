/*
 * Stand-in for the platform's DynamicObjectCollection, written from the project's calls: the rows
 * of an entry of a loaded object, or the rows of a query (see DynamicObject and Orm).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
