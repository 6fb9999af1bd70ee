/*
 * Declares an empty final class marked Serializable, with no fields or methods.
 */
package app.model.base.values;

import java.io.Serializable;

public final class SerialValue implements Serializable
{}
