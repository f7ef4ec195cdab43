/* Stand-in for the Cosmic platform (kd.bos): a property of an entity type; the alias is its column. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();
}
