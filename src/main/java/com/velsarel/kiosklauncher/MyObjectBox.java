/*
 * Describes in code the ObjectBox model for two entities, DeviceEvent and LogEntry, and returns a
 * store builder that knows both; KioskLauncher.onCreate adds the Android context and builds the
 * store from it. Each id call pairs a small sequential id with a long uid, and the store matches
 * these against the model saved in its database file, so existing values must stay unchanged for
 * stored data to remain readable.
 */
package com.velsarel.kiosklauncher;

import com.velsarel.kiosklauncher.azure.model.DeviceEvent_;
import com.velsarel.kiosklauncher.model.LogEntry_;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // Registers each entity's generated metadata so boxes for these classes can be opened from
        // the built store.
        builder.entity(DeviceEvent_.__INSTANCE);
        builder.entity(LogEntry_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last entity id must equal the highest entity id assigned, here LogEntry's 9; no
        // indexes or relations exist, so those ids are 0.
        modelBuilder.lastEntityId(9, 6841287999630880661L);
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);
        buildEntityDeviceEvent(modelBuilder);
        buildEntityLogEntry(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntityDeviceEvent(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("DeviceEvent");
        // lastPropertyId repeats the highest property id of this entity, "uniquerowkey" with id 5.
        entityBuilder.id(5, 2220110602107401259L).lastPropertyId(5, 633051813083837315L);
        // Tells ObjectBox to create DeviceEvent objects through the no-argument constructor and
        // then set their fields.
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
        // The ID flag makes this Long property the object key.
        entityBuilder.property("id", PropertyType.Long).id(1, 7843066354374267268L).flags(PropertyFlags.ID);
        entityBuilder.property("type", PropertyType.Int).id(2, 1428116789663216265L);
        entityBuilder.property("source", PropertyType.Int).id(3, 3003072027857499606L);
        entityBuilder.property("dated", PropertyType.Date).id(4, 6262291365231645236L);
        entityBuilder.property("uniquerowkey", PropertyType.String).id(5, 633051813083837315L);
        entityBuilder.entityDone();
    }

    private static void buildEntityLogEntry(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("LogEntry");
        // lastPropertyId names "message", the highest of this entity's three property ids.
        entityBuilder.id(9, 6841287999630880661L).lastPropertyId(3, 7914264040624163282L);
        entityBuilder.property("id", PropertyType.Long).id(1, 714038948970271746L).flags(PropertyFlags.ID);
        entityBuilder.property("logged", PropertyType.Date).id(2, 2567557874712484370L);
        entityBuilder.property("message", PropertyType.String).id(3, 7914264040624163282L);
        entityBuilder.entityDone();
    }
}
