/*
 * Declares an empty interface that only inherits BaseContract and adds no members.
 */
package app.model.base;

public interface ParcelableModel extends BaseContract
{ }
