/*
 * Stand-in for the host platform: the base of every data entity. The primary key is the "id"
 * property.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object get(String name);

    public Object getPkValue() {
        return get("id");
    }
}
