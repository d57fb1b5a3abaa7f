package edu.iastate.ChangePropagator.models;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML Model of a method
 */
public class MethodModel extends AbstractModel {
	
	/**
	 * List of modifiers for this method.
	 * Such as: public, final, ...
	 */
	public String modifiers;
	
	/**
	 * List of annotations.
	 * Such as: @Override
	 */
	public String annotations;
	
	/**
	 * Return type of this method
	 * Such as: void, int, ...
	 */
	public String returnType;
	
	/**
	 * List of parameters for this method.
	 */
	public ParameterModel[] args;
	
	/**
	 * List of exceptions for this method.
	 */
	public String exceptions;
	
	/**
	 * The actual implementation.
	 */
	public Element body;
	
	/**
	 * Upper-level model that this model belongs to.
	 */
	public ClassModel parent;
	
	/**
	 * The root of this model in the AST tree.
	 */
	protected Element root;
	
	/**
	 * Constructor.
	 * @param node The root of the method.
	 * @param parent The upper-level ClassModel.
	 */
	public MethodModel(Element node, ClassModel parent) {
		this.root = node;
		this.parent = parent;
		
		// Parse name
		name = node.getAttribute("val");
		
		// Parse modifiers
		modifiers = flattenNodes(getModifiersRoot().getElementsByTagName("Modifier"));
		// Annotations come from TypeAccess nodes under the modifiers node. The exceptions node is
		// searched for the same tag separately.
		annotations = flattenNodes(getModifiersRoot().getElementsByTagName("TypeAccess"));
		
		// Parse return type
		returnType = getReturnRoot().getAttribute("val");
		
		// Parse arguments
		parseArgs(node);
		
		// Parse exceptions
		exceptions = flattenNodes(getExceptionsRoot().getElementsByTagName("TypeAccess"));
		
		// Body
		body = getBodyRoot();
	}
	
	/**
	 * Get the root node for modifiers.
	 * @return Root Element for modifiers.
	 */
	protected Element getModifiersRoot() {
		// Children are read by position: modifiers, return type, arguments and exceptions must be
		// the first four child nodes, in that order. A whitespace text node between them makes the
		// Element cast fail.
		return (Element)root.getFirstChild();
	}
	
	/**
	 * Get the root node for return type.
	 * @return Root Element for return type.
	 */
	protected Element getReturnRoot() {
		return (Element)root.getFirstChild().getNextSibling();
	}
	
	/**
	 * Get the root node for arguments.
	 * @return Root Element for arguments.
	 */
	protected Element getArgsRoot() {
		return (Element)root.getFirstChild().getNextSibling().getNextSibling();
	}
	
	/**
	 * Get the root node for exceptions.
	 * @return Root Element for exceptions.
	 */
	protected Element getExceptionsRoot() {
		return (Element)root.getFirstChild().getNextSibling().getNextSibling().getNextSibling();
	}
	
	/**
	 * Get the root node for body.
	 * @return Root Element for body.
	 */
	protected Element getBodyRoot() {
		return (Element)root.getLastChild();
	}
	
	/**
	 * Parsing arguments of the method.
	 * @param node The node of the method.
	 */
	void parseArgs(Element node) {
		// Get all params
		NodeList nodes = getArgsRoot().getElementsByTagName("ParameterDeclaration");
		
		ArrayList<ParameterModel> models = new ArrayList<ParameterModel>();
		// This would result in not only actual parameters, but also those in inner method calls
		for (int i = 0; i < nodes.getLength(); i++) {
			// Skip parameters that do not belong to this method.
			Element m = (Element)nodes.item(i);
			// getElementsByTagName searches the whole subtree. Only a declaration whose
			// grandparent is this method node, through the arguments node, is kept, so
			// declarations nested deeper are dropped.
			if (m.getParentNode().getParentNode() != node)
				continue;
			
			// Add to the result
			models.add(new ParameterModel(m));
		}
		
		// The array is sized after filtering, so args holds only this method's own parameters, in
		// document order. It is empty when there are none.
		this.args = new ParameterModel[models.size()];

		int i = 0;
		for (ParameterModel m : models) {
			this.args[i++] = m;
		}
	}
	
	/**
	 * Compare the model to another object.
	 * @param other Another model.
	 * @return True/False whether they're equivalent.
	 */
	@Override
	public boolean equalsModel(IModel other) {
		if (!(other instanceof MethodModel))
			return false;
		
		MethodModel otherMethod = (MethodModel)other;
		
		// The method name is not compared. Two methods match on signature parts and body alone.
		if (!otherMethod.modifiers.equals(this.modifiers))
			return false;
		if (!otherMethod.annotations.equals(this.annotations))
			return false;
		if (!otherMethod.returnType.equals(this.returnType))
			return false;
		
		// Checking the length first keeps the positional loop inside both arrays. Parameters match
		// only in the same order.
		if (otherMethod.args.length != this.args.length)
			return false;
		for (int i = 0; i < otherMethod.args.length; i++) {
			if (!otherMethod.args[i].equalsModel(this.args[i]))
				return false;
		}
		
		if (!otherMethod.exceptions.equals(this.exceptions))
			return false;
		
		// isEqualNode compares the body subtree structurally: node names, attributes and children,
		// not identity.
		if (!otherMethod.body.isEqualNode(body))
			return false;
		
		return true;
	}
	
	/**
	 * Represent the model in string.
	 * @return The string represent.
	 */
	@Override
	public String toString() {
		// With args "int count" and "String s", this gives parent + ".run(int count, String s)".
		String ret = parent + "." + name + "(";
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				ret += ", ";
			ret += args[i];
		}
		ret += ")";
		
		return ret;
	}
}
