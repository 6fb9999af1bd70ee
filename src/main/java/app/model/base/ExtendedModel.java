/*
 * Declares an empty interface that only inherits BaseModel and adds no members.
 */
package app.model.base;

public interface ExtendedModel extends BaseModel
{ }
