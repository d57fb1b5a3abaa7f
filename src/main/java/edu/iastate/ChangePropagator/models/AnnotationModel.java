/*
 * Models an annotation type: the class parsing runs with isInterface true, then the name and
 * modifiers are read again from this node, and equality adds a modifier check to the class
 * comparison.
 */
package edu.iastate.ChangePropagator.models;

import java.util.Hashtable;

import org.w3c.dom.Element;

public class AnnotationModel extends ClassModel {

	/**
	 * Hides the inherited modifiers field; the constructor fills this one and equalsModel compares
	 * it after the inherited one.
	 */
	public String modifiers;
	public Hashtable<String, FieldModel> contextsMap = new Hashtable<String, FieldModel>();

	public AnnotationModel(ImportsModel imports, String pkg, Element node) {
		super(imports, pkg, node, true);
		if (pkg.length() == 0)
			name = node.getAttribute("val");
		else
			name = pkg + "." + node.getAttribute("val");
		modifiers = flattenNodes(((Element)node.getFirstChild()).getElementsByTagName("Modifier"));

	}
	
	@Override
	public boolean equalsModel(IModel other) {
		if (!(other instanceof AnnotationModel))
			return false;
		if (!super.equalsModel(other))
			return false;

		AnnotationModel otherAnnot = (AnnotationModel) other;
		if (!otherAnnot.modifiers.equals(modifiers))
			return false;
		return true;
	}
}
