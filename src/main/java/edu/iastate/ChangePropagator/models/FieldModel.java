/*
 * Models one field declaration: name from val, modifiers from the first child, type from the
 * second-to-last child and the initializer as the last child. The parent is kept only for
 * toString.
 */
package edu.iastate.ChangePropagator.models;

import org.w3c.dom.Element;

public class FieldModel extends AbstractModel {
	
	public String type;
	public String modifiers;
	public Element init;
	public ClassModel parent;

	public FieldModel(Element node, ClassModel parent) {
		this.parent = parent;
		name  = node.getAttribute("val");
		modifiers = flattenNodes(((Element)node.getFirstChild()).getElementsByTagName("Modifier"));
		type = ((Element)node.getLastChild().getPreviousSibling()).getAttribute("val");
		init = (Element)node.getLastChild();
	}

	@Override
	public boolean equalsModel(IModel other) {
		// Names are not compared here; ClassModel and EventTypeModel pair fields by name before
		// calling this.
		if (!(other instanceof FieldModel))
			return false;

		FieldModel otherField = (FieldModel) other;
		if (!otherField.modifiers.equals(modifiers))
			return false;
		if (!otherField.type.equals(type))
			return false;
		if (!otherField.init.isEqualNode(init))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Example: private int p.C.x, or int p.C.x when there are no modifiers.
		if (modifiers.length() > 0)
			return modifiers + " " + type + " " + parent.toString() + "." + name;
		else
			return type + " " + parent.toString() + "." + name;
	}
}
