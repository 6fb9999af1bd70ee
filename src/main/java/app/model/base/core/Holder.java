/*
 * Declares a generic interface with type parameter T and no members.
 */
package app.model.base.core;

public interface Holder<T>
{ }
