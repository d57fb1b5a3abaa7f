/*
 * Contract for structural comparison between two parsed models, separate from Object.equals.
 */
package edu.iastate.ChangePropagator.models;

public interface IModel {
	public boolean equalsModel(IModel other);
}
