/*
 * Holds one device event with a type code, a source code, a timestamp and a row key string, as an
 * Azure Table entity; DeviceEvent_ and DeviceEventCursor read these same fields to store it in
 * ObjectBox.
 */
package com.velsarel.kiosklauncher.azure.model;

import com.microsoft.azure.storage.table.TableServiceEntity;

import java.util.Date;

public class DeviceEvent extends TableServiceEntity {

    long id;
    int type;
    int source;
    Date dated;
    String uniquerowkey;

    public DeviceEvent() {

    }

    public DeviceEvent(int type, int source, String uniquerowkey, Date dated) {
        this.type = type;
        this.source = source;
        this.dated = dated;
        this.uniquerowkey = uniquerowkey;
    }

    /**
     * Setting the partition key also copies uniquerowkey into rowKey, so uniquerowkey must be set
     * first, for example by the four-argument constructor, or the row key becomes null.
     */
    @Override
    public void setPartitionKey(String pk) {
        this.partitionKey = pk;
        this.rowKey = uniquerowkey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public Date getDated() {
        return dated;
    }

    public void setDated(Date dated) {
        this.dated = dated;
    }
}
