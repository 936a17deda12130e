/*
 * Stores one timestamped log message as an ObjectBox entity, with id as the database key.
 */
package com.velsarel.kiosklauncher.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Date;

@Entity
public class LogEntry {

    /**
     * An id of 0 on put asks ObjectBox to assign a new key, which LogEntryCursor.put writes back
     * here.
     */
    @Id
    public long id;
    public Date logged;
    public String message;

    public LogEntry(long id, Date logged, String message){
        this.id = id;
        this.logged = logged;
        this.message = message;
    }

}
