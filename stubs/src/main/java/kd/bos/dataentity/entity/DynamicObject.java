/*
 * Stand-in for the platform's DynamicObject, written from the project's calls: named values,
 * names case-insensitive. An object loaded by the ORM stand-in (Orm) holds its row by property
 * name: entries as DynamicObjectCollection, references as the DynamicObject of the target row
 * (read from the database on first use). A query row holds flat values under the alias or the
 * path as written ("org.name"), a reference alone as its id.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicObject {

    /** Entity name: table t_<entity>; an entry row's entity is <entity>_<entry>. */
    final String entity;
    /** Values by lower-case name; a reference not read yet is an Orm.Ref. */
    final Map<String, Object> values = new LinkedHashMap<>();

    DynamicObject(String entity) {
        this.entity = entity;
    }

    public Object get(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key)) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        Object value = values.get(key);
        if (value instanceof Orm.Ref) {
            value = Orm.resolve((Orm.Ref) value);
            if (value != null) {
                values.put(key, value);
            }
        }
        return value;
    }

    public void set(String name, Object value) {
        values.put(name.trim().toLowerCase(Locale.ROOT), value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return number(get(name)).longValue();
    }

    public int getInt(String name) {
        return number(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return number(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value
                : value instanceof String ? "1".equals(((String) value).trim()) || "true".equalsIgnoreCase(((String) value).trim())
                : value != null && number(value).signum() != 0;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The entry rows under name; an object that has none yet gets an empty collection to fill. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection();
            set(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value instanceof String && ((String) value).isBlank()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }
}
