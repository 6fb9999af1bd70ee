/*
 * Declares an empty interface that only inherits ModelRoot and adds no members.
 */
package app.model.base;

public interface BaseModel extends ModelRoot
{ }
