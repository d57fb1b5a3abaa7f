/*
 * Collects a compilation unit's imports as strings, each TypeAccess val as it is and each
 * PackageAccess val with .* appended, then sorts them so equality ignores import order.
 */
package edu.iastate.ChangePropagator.models;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImportsModel extends AbstractModel {

	ArrayList<String> imports = new ArrayList<String>();

	public ImportsModel(Element node) {
		NodeList importNodes =  node.getElementsByTagName("TypeAccess");
		for (int i = 0; i < importNodes.getLength(); i++) {
			Element m = (Element) importNodes.item(i);
			imports.add(m.getAttribute("val"));
		}
		importNodes =  node.getElementsByTagName("PackageAccess");
		for (int i = 0; i < importNodes.getLength(); i++) {
			Element m = (Element) importNodes.item(i);
			// Example: the package java.util becomes java.util.*.
			imports.add(m.getAttribute("val") + ".*");
		}
		Collections.sort(imports);
	}
	
	@Override
	public boolean equalsModel(IModel other) {
		if (!(other instanceof ImportsModel))
			return false;
		ImportsModel otherImports = (ImportsModel) other;
		// ArrayList equality compares element by element, so a repeated import counts as a
		// difference.
		if (!otherImports.imports.equals(imports))
			return false;
		return true;
	}
}
