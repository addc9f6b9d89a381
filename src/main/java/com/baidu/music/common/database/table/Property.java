package com.baidu.music.common.database.table;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * One mapped column of an entity table: the entity's field, the column it is stored in and the
 * column's default.
 */
public class Property {

    private String fieldName;
    private String column;
    private String defaultValue;
    private Class<?> dataType;
    private Field field;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public Field getField() {
        return field;
    }

    /**
     * Sets the field (made accessible) and its type.
     */
    public void setField(Field field) {
        this.field = field;
        this.field.setAccessible(true);
        this.dataType = field.getType();
    }

    /**
     * The entity's value of this field, a Date as its milliseconds and a boolean as 1 or 0, ready
     * to be bound.
     */
    public Object getValue(Object entity) {
        Object value;
        try {
            value = field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        return value;
    }

    /**
     * Stores a column value read from the database into the entity, converting it to the field's
     * type. A null leaves a primitive field at its current value.
     */
    public void setValue(Object entity, Object value) {
        try {
            if (value == null) {
                if (!dataType.isPrimitive()) {
                    field.set(entity, null);
                }
                return;
            }
            field.set(entity, convert(value));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object convert(Object value) {
        if (dataType == String.class) {
            return value.toString();
        }
        if (dataType == Date.class) {
            return new Date(((Number) value).longValue());
        }
        if (dataType == boolean.class || dataType == Boolean.class) {
            return ((Number) value).longValue() != 0;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (dataType == int.class || dataType == Integer.class) {
                return n.intValue();
            }
            if (dataType == long.class || dataType == Long.class) {
                return n.longValue();
            }
            if (dataType == short.class || dataType == Short.class) {
                return n.shortValue();
            }
            if (dataType == float.class || dataType == Float.class) {
                return n.floatValue();
            }
            if (dataType == double.class || dataType == Double.class) {
                return n.doubleValue();
            }
        }
        return value;
    }
}
