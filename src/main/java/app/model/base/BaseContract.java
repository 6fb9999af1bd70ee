package app.model.base;

/**
 * Empty interface that only marks a place in the model type hierarchy.
 */
public interface BaseContract
{ }
