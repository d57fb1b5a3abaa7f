package edu.iastate.ChangePropagator.models;

import org.w3c.dom.Element;

/**
 * XML Model of a parameter in a method signature
 */
public class ParameterModel extends AbstractModel {
	/**
	 * List of modifiers for this parameter.
	 * Such as: final, ...
	 */
	public String modifiers;
	
	/**
	 * Type of the parameter.
	 * Such as: int, String, ...
	 */
	public String type;
	
	/**
	 * Constructor.
	 * @param node The root of the parameter.
	 */
	public ParameterModel(Element node) {
		// Parse name
		name = node.getAttribute("val");
		
		// Parse modifiers
		modifiers = flattenNodes(((Element)(node.getFirstChild())).getElementsByTagName("Modifier"));
		
		// Parse type
		type = ((Element)node.getLastChild()).getAttribute("val");
	}
	
	/**
	 * Compare the model to another object.
	 * @param other Another model.
	 * @return True/False whether they're equivalent.
	 */
	@Override
	public boolean equalsModel(IModel other) {
		if (!(other instanceof ParameterModel))
			return false;
		
		ParameterModel otherParameter = (ParameterModel)other;
		
		// The parameter name is not compared. Parameters match on modifiers and type only.
		if (!otherParameter.modifiers.equals(this.modifiers))
			return false;
		
		if (!otherParameter.type.equals(this.type))
			return false;
		
		return true;
	}
	
	/**
	 * Represent the model in string.
	 * @return The string represent.
	 */
	@Override
	public String toString() {
		// For example "int count".
		return type + " " + name;
	}
}
