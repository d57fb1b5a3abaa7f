/*
 * Base for the models built from XML syntax-tree elements: it holds the name that toString returns
 * and a helper that flattens element lists into strings that can be compared.
 */
package edu.iastate.ChangePropagator.models;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractModel implements IModel {
	public String name;

	protected String flattenNodes(NodeList nodes) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element n = (Element) nodes.item(i);
			list.add(n.getAttribute("val"));
		}
		// Sorting removes source order, so the vals static, final and final, static both give
		// final,static.
		Collections.sort(list);
		String val = "";
		for (String t : list) {
			if (val.length() != 0)
				val += ",";
			val += t;
		}		
		return val;
	}

	@Override
	public abstract boolean equalsModel(IModel other);

	@Override
	public String toString() {
		return name;
	}
}
