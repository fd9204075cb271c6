/*
 * Stand-in for the host platform: the entity type of a bill or row. The in-memory store keeps one
 * table per type name, and the alias, the table name, is the same name.
 */
package kd.bos.dataentity.entity;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }
}
