/*
 * Describes the LogEntry entity to ObjectBox: its names, entity id, the Property objects for id,
 * logged and message, how to read an id, and which cursor factory to use. The static block builds
 * the three properties in field order and marks id as the key, and the getters return these shared
 * constants. LogEntryCursor reads __ID_GETTER, __INSTANCE and the property ids from here, so the
 * property ids must stay in step with the stored schema.
 */
package com.velsarel.kiosklauncher.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class LogEntry_ implements EntityInfo<LogEntry> {
    public static final String __DB_NAME = "LogEntry";
    public static final int __ENTITY_ID = 9;
    public static final String __ENTITY_NAME = "LogEntry";
    public static final Class<LogEntry> __ENTITY_CLASS = LogEntry.class;
    public static final CursorFactory<LogEntry> __CURSOR_FACTORY = new LogEntryCursor.Factory();
    static final LogEntry_.LogEntryIdGetter __ID_GETTER = new LogEntry_.LogEntryIdGetter();
    /**
     * Static fields initialise in textual order, so this exists before the static block below
     * passes it to each Property.
     */
    public static final LogEntry_ __INSTANCE = new LogEntry_();
    public static final Property<LogEntry> id;
    public static final Property<LogEntry> logged;
    public static final Property<LogEntry> message;
    public static final Property<LogEntry>[] __ALL_PROPERTIES;
    public static final Property<LogEntry> __ID_PROPERTY;

    static {
        // The second and third arguments are the ordinal and the property id. The true flag marks
        // this as the id property.
        id = new Property<LogEntry>(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");
        logged = new Property<LogEntry>(__INSTANCE, 1, 2, Date.class, "logged");
        message = new Property<LogEntry>(__INSTANCE, 2, 3, String.class, "message");
        __ALL_PROPERTIES = new Property[]{id, logged, message};
        __ID_PROPERTY = id;
    }

    public String getEntityName() {
        return "LogEntry";
    }

    public Class<LogEntry> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getDbName() {
        return "LogEntry";
    }

    public int getEntityId() {
        // Must match __ENTITY_ID.
        return 9;
    }

    public CursorFactory<LogEntry> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    public IdGetter<LogEntry> getIdGetter() {
        return __ID_GETTER;
    }

    public Property<LogEntry>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<LogEntry> getIdProperty() {
        return __ID_PROPERTY;
    }

    static final class LogEntryIdGetter implements IdGetter<LogEntry> {
        LogEntryIdGetter() {
        }

        /**
         * LogEntryCursor.getId uses this to read the key straight from the public field.
         */
        public long getId(LogEntry object) {
            return object.id;
        }
    }
}
