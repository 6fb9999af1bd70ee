/*
 * Declares an empty abstract class that implements ModelInterface and declares no members.
 */
package app.model.base.abstracts;

import app.model.base.ModelInterface;

public abstract class AbstractModel implements ModelInterface
{ }
