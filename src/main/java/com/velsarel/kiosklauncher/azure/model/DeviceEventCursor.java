/*
 * Writes DeviceEvent objects into an ObjectBox store. The nested Factory builds a cursor for a
 * transaction, and put packs the entity's fields into one native collect call, using property ids
 * taken from DeviceEvent_, then stores the returned id back on the entity.
 */
package com.velsarel.kiosklauncher.azure.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * ObjectBox Cursor class for ORM
 */
public final class DeviceEventCursor extends Cursor<DeviceEvent> {
    private final static DeviceEvent_.DeviceEventIdGetter ID_GETTER = DeviceEvent_.__ID_GETTER;

    private final static int __ID_type = DeviceEvent_.type.id;
    private final static int __ID_source = DeviceEvent_.source.id;
    private final static int __ID_dated = DeviceEvent_.dated.id;
    private final static int __ID_uniquerowkey = DeviceEvent_.uniquerowkey.id;

    public DeviceEventCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DeviceEvent_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(DeviceEvent entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(DeviceEvent entity) {
        String uniquerowkey = entity.uniquerowkey;
        // A property id of 0 tells the collect call to skip that slot, so a null uniquerowkey or
        // dated is left unwritten and never dereferenced.
        int __id5 = uniquerowkey != null ? __ID_uniquerowkey : 0;
        Date dated = entity.dated;
        int __id6 = dated != null ? __ID_dated : 0;

        // Each value travels as a property-id and value pair in fixed slots: the row key as a
        // string, dated as epoch milliseconds, and type and source as ints; every unused slot gets
        // id 0.
        long __assignedId = collect313311(cursor, entity.id, 3, __id5, uniquerowkey, 0, null, 0, null, 0, null, __id6, __id6 != 0 ? dated.getTime() : 0, __ID_type, entity.type, __ID_source, entity.source, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Writing the assigned id back means an entity put with id 0 now holds its store id, so a
        // later put updates it instead of inserting again.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * Creates a cursor object for data retrieval with ObjectBox
     */
    static final class Factory implements CursorFactory<DeviceEvent> {
        @Override
        public Cursor<DeviceEvent> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new DeviceEventCursor(tx, cursor, boxStore);
        }
    }
}
