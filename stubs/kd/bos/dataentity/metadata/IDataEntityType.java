// Stand-in for the Cosmic platform interface IDataEntityType, written from this project's calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
