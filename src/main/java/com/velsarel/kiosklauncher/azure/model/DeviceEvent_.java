/*
 * Describes the DeviceEvent entity to ObjectBox: its name, entity id, five stored properties, how
 * to read an id and how to build a cursor. DeviceEventCursor reads the property ids from here when
 * packing a put, and the id getter reads the entity's id field directly. All members are static
 * singletons that the instance methods simply return.
 */
package com.velsarel.kiosklauncher.azure.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * ObjectBox properties for ORM
 */
public final class DeviceEvent_ implements EntityInfo<DeviceEvent> {

    // Constants
    public static final String __DB_NAME = "DeviceEvent";

    public static final int __ENTITY_ID = 5;

    public static final String __ENTITY_NAME = "DeviceEvent";

    public static final Class<DeviceEvent> __ENTITY_CLASS = DeviceEvent.class;

    public static final CursorFactory<DeviceEvent> __CURSOR_FACTORY = new DeviceEventCursor.Factory();

    static final DeviceEventIdGetter __ID_GETTER = new DeviceEventIdGetter();
    /**
     * __INSTANCE must be created before the Property fields below, since each Property is built
     * with it; static initializers run in text order, so moving it down would pass null.
     */
    public final static DeviceEvent_ __INSTANCE = new DeviceEvent_();

    // Properties
    public final static Property<DeviceEvent> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * Arguments are the ordinal, the property id, the Java type and the name; ids 2 to 5 are the
     * values DeviceEventCursor sends to the collect call.
     */
    public final static Property<DeviceEvent> type = new Property<>(__INSTANCE, 1, 2, int.class, "type");
    public final static Property<DeviceEvent> source = new Property<>(__INSTANCE, 2, 3, int.class, "source");
    public final static Property<DeviceEvent> dated = new Property<>(__INSTANCE, 3, 4, Date.class, "dated");
    public final static Property<DeviceEvent> uniquerowkey = new Property<>(__INSTANCE, 4, 5, String.class, "uniquerowkey");
    /**
     * Array order matches the ordinals 0 to 4 given to each Property.
     */
    public final static Property<DeviceEvent>[] __ALL_PROPERTIES = new Property[]{
            id,
            type,
            source,
            dated,
            uniquerowkey
    };
    public final static Property<DeviceEvent> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<DeviceEvent> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        // Returns the same literal as __DB_NAME rather than the constant, so a rename must change
        // both.
        return "DeviceEvent";
    }

    @Override
    public Property<DeviceEvent>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DeviceEvent> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<DeviceEvent> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<DeviceEvent> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Reads the package-private id field directly, so this getter must stay in the same package as
     * DeviceEvent.
     */
    static final class DeviceEventIdGetter implements IdGetter<DeviceEvent> {
        @Override
        public long getId(DeviceEvent object) {
            return object.id;
        }
    }

}
