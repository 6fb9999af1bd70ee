/*
 * Declares an empty final class marked Cloneable and Serializable, with no fields or methods.
 */
package app.model.base;

import java.io.Serializable;

public final class ValueModel implements Cloneable, Serializable
{ }
