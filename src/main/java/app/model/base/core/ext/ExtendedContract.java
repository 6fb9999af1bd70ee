/*
 * Declares an empty interface that only inherits BaseModel and adds no members.
 */
package app.model.base.core.ext;

import app.model.base.BaseModel;

public interface ExtendedContract extends BaseModel
{
}
