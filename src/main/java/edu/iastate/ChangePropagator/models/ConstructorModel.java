/*
 * Models a constructor as a method whose name is the simple name of the enclosing type and whose
 * return type is empty. Arguments and exceptions come from the second and third children, and the
 * super call from the second-to-last child.
 */
package edu.iastate.ChangePropagator.models;

import org.w3c.dom.Element;

public class ConstructorModel extends MethodModel {

	public Element superCall;

	public ConstructorModel(Element node, ClassModel parent) {
		super(node, parent);
		// Example: parent a.b.C gives C; with no dot, lastIndexOf returns -1 and the whole name is
		// kept.
		name = parent.name.substring(parent.name.lastIndexOf(".") + 1);
		returnType = "";
		superCall = (Element) node.getLastChild().getPreviousSibling();
	}
	
	@Override
	protected Element getReturnRoot() {
		return root;
	}

	@Override
	protected Element getArgsRoot() {
		return ((Element)root.getFirstChild().getNextSibling());
	}

	@Override
	protected Element getExceptionsRoot() {
		return ((Element)root.getFirstChild().getNextSibling().getNextSibling());
	}
	
	@Override
	public boolean equalsModel(IModel other) {
		// The method-level comparison runs first, before the type check and the super-call check.
		if (!super.equalsModel(other))
			return false;
		
		if (!(other instanceof ConstructorModel))
			return false;
		
		ConstructorModel otherConstructor = (ConstructorModel) other;
		
		// compare the super call
		if (!otherConstructor.superCall.isEqualNode(this.superCall))
			return false;
		
		return true;
	}
	
	@Override
	public String toString() {
		// Builds name(args) with comma-space separators, e.g. C(a, b) for two arguments; the class
		// keys constructors by this string.
		String ret = name + "(";
		for (int i = 0; i < args.length; i++){
			if (i > 0)
				ret += ", ";
			ret += args[i];
		}
		ret += ")";
		return ret;
	}
}
