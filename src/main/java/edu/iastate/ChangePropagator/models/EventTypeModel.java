/*
 * Models an event type as an interface-like class: a return type from the second child, modifiers
 * from the third, and context declarations parsed as fields from the second-to-last child.
 * Equality adds return-type, modifier and context checks to the class comparison.
 */
package edu.iastate.ChangePropagator.models;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EventTypeModel extends ClassModel {

	public String returnType;
	/**
	 * Hides the inherited modifiers field; this one is read from the third child, not the first.
	 */
	public String modifiers;
	public FieldModel[] contexts;
	public Hashtable<String, FieldModel> contextsMap = new Hashtable<String, FieldModel>();

	public EventTypeModel(ImportsModel imports, String pkg, Element node) {
		super(imports, pkg, node, true);
		if (pkg.length() == 0)
			name = node.getAttribute("val");
		else
			name = pkg + "." + node.getAttribute("val");
		returnType = ((Element)node.getFirstChild().getNextSibling()).getAttribute("val");
		modifiers = flattenNodes(((Element)node.getFirstChild().getNextSibling().getNextSibling()).getElementsByTagName("Modifier"));
		parseContexts(node);
	}

	void parseContexts(Element node) {
		// Only the ones inside this event at root level
		NodeList nodes = ((Element)node.getLastChild().getPreviousSibling()).getElementsByTagName("ContextDeclaration");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			// Grandparent equal to the event node keeps only contexts declared directly in it.
			if (m.getParentNode().getParentNode() == node) {
				FieldModel model = new FieldModel(m, this);
				contextsMap.put(model.name, model);
			}
		}
		// Array of the map values in Hashtable order; a repeated context name keeps only the last
		// one.
		contexts = new FieldModel[contextsMap.size()];
		int i = 0;
		for (FieldModel m: contextsMap.values())
			contexts[i++] = m;
	}
	
	@Override
	public boolean equalsModel(IModel other) {
		if (!(other instanceof EventTypeModel))
			return false;
		if (!super.equalsModel(other))
			return false;
		EventTypeModel otherEvent = (EventTypeModel) other;
		if (!otherEvent.returnType.equals(returnType))
			return false;
		if (!otherEvent.modifiers.equals(modifiers))
			return false;
		// Equal counts plus every name found in the other map mean the context names match; each
		// pair is then compared by the other side's equalsModel.
		if (otherEvent.contexts.length != contexts.length)
			return false;
		for (FieldModel f: contexts) {
			if (!otherEvent.contextsMap.containsKey(f.name))
				return false;
			if (!otherEvent.contextsMap.get(f.name).equalsModel(f))
				return false;
		}
		return true;
	}

}
