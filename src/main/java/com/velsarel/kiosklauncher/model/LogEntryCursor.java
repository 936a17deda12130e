/*
 * Writes LogEntry objects into ObjectBox through a native cursor, mapping each field to its
 * property id from LogEntry_. put sends the id, message and logged time in one collect313311 call.
 * It then copies the returned id back onto the entity, so a newly stored entry knows its key
 * afterwards. The nested Factory lets the store build a cursor for a given transaction.
 */
package com.velsarel.kiosklauncher.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class LogEntryCursor extends Cursor<LogEntry> {
    private static final LogEntry_.LogEntryIdGetter ID_GETTER = LogEntry_.__ID_GETTER;
    /**
     * Property ids are copied from LogEntry_ once, when the class loads.
     */
    private static final int __ID_logged;
    private static final int __ID_message;

    static {
        __ID_logged = LogEntry_.logged.id;
        __ID_message = LogEntry_.message.id;
    }

    public LogEntryCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, LogEntry_.__INSTANCE, boxStore);
    }

    public long getId(LogEntry entity) {
        return ID_GETTER.getId(entity);
    }

    public long put(LogEntry entity) {
        String message = entity.message;
        // A property id of 0 marks the slot as unused, so a null message is not written.
        int __id2 = message != null ? __ID_message : 0;
        java.util.Date logged = entity.logged;
        // The same applies to logged. getTime below only runs when this id is non-zero, so a null
        // date is never dereferenced.
        int __id3 = logged != null ? __ID_logged : 0;
        long __assignedId = collect313311(this.cursor, entity.id, 3, __id2, message, 0, (String) null, 0, (String) null, 0, (byte[]) null, __id3, __id3 != 0 ? logged.getTime() : 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0D);
        // Writing the key back means a later put of the same object updates that record instead of
        // inserting a new one.
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements CursorFactory<LogEntry> {
        public Cursor<LogEntry> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new LogEntryCursor(tx, cursor, boxStore);
        }
    }
}
