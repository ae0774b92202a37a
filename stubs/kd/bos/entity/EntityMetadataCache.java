/* Stand-in for the platform's metadata cache: entity types from the metadata files. */
package kd.bos.entity;

import kd.bos.standin.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.type(entityName);
    }
}
