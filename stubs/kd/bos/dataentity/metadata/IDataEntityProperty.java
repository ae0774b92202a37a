/* Stand-in for the platform's property interface: called members only. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
