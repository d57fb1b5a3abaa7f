/*
 * Builds a structural model of a class or interface from its syntax-tree element. The qualified
 * name, modifiers, annotations, super type and interfaces are read from fixed child positions, and
 * direct methods, constructors, fields and nested types are parsed into models. Each member kind
 * is kept twice, as a map keyed by signature or name and as an array of the map's values.
 * equalsModel compares two models piece by piece and pairs their members by key.
 */
package edu.iastate.ChangePropagator.models;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClassModel extends AbstractModel {

	public boolean isInterface;
	public ImportsModel imports;

	public String modifiers;
	public String annotations;
	/**
	 * Stays null for interfaces, since parseSuper is skipped; it is empty when a class names no
	 * super type.
	 */
	public String superName;
	public String interfaces;

	public MethodModel[] methods;
	public ConstructorModel[] constructors;
	public FieldModel[] fields;
	public ClassModel[] nestedTypes;

	public Hashtable<String, MethodModel> methodsMap = new Hashtable<String, MethodModel>();
	public Hashtable<String, ConstructorModel> constructorsMap = new Hashtable<String, ConstructorModel>();
	public Hashtable<String, FieldModel> fieldsMap = new Hashtable<String, FieldModel>();
	public Hashtable<String, ClassModel> nestedTypesMap = new Hashtable<String, ClassModel>();
	
	/**
	 * The declaration element; the root accessors and the direct-member test read from it.
	 */
	protected Element root;

	/**
	 * Subclass overrides of the root accessors run from inside this constructor, before the
	 * subclass's own fields are initialized, so those overrides may use only root.
	 */
	public ClassModel(ImportsModel imports, String pkg, Element node, boolean isInterface) {
		this.imports = imports;
		this.root = node;
		this.isInterface = isInterface;
		// Example: pkg a.b and val C give a.b.C; nested types pass the outer name as pkg, so a
		// member D becomes a.b.C.D.
		if (pkg.length() == 0)
			name = node.getAttribute("val");
		else
			name = pkg + "." + node.getAttribute("val");
		modifiers = flattenNodes(getModifiersRoot().getElementsByTagName("Modifier"));
		annotations = flattenNodes(getModifiersRoot().getElementsByTagName("TypeAccess"));
		if (!isInterface)
			parseSuper();
		interfaces = flattenNodes(getInterfacesRoot().getElementsByTagName("TypeAccess"));
		parseMethods();
		parseConstructors();
		parseFields();
		parseTypes();
	}

	/**
	 * Default layout: modifiers first child, super type second, interfaces second to last, body
	 * last; subclasses override these for other layouts.
	 */
	protected Element getModifiersRoot() {
		return ((Element)root.getFirstChild());
	}

	protected Element getInterfacesRoot() {
		return ((Element)root.getLastChild().getPreviousSibling());
	}

	protected Element getSuperRoot() {
		return ((Element)root.getFirstChild().getNextSibling());
	}
	
	protected Element getBodyRoot() {
		return (Element)root.getLastChild();
	}
	
	void parseSuper() {
		NodeList nodes = getSuperRoot().getElementsByTagName("TypeAccess");
		// Only the first TypeAccess is taken as the super type.
		if (nodes.getLength() == 0)
			superName = "";
		else
			superName = ((Element) nodes.item(0)).getAttribute("val");
	}
	
	void parseMethods() {
		// Only the ones inside this class at root level
		NodeList nodes = getBodyRoot().getElementsByTagName("MethodDecl");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			// The grandparent test keeps declarations directly in this body and drops those deeper
			// in the tree, which belong to nested types parsed into their own models.
			if (m.getParentNode().getParentNode() == root) {
				MethodModel model = new MethodModel(m, this);
				// Keyed by the method model's toString; a repeated key keeps only the last
				// declaration.
				methodsMap.put(model.toString(), model);
			}
		}
		// The array order is the Hashtable's iteration order, not source order.
		methods = new MethodModel[methodsMap.size()];
		int i = 0;
		for (MethodModel m: methodsMap.values())
			methods[i++] = m;
	}

	void parseConstructors() {
		// Only the ones inside this class at root level
		NodeList nodes = getBodyRoot().getElementsByTagName("ConstructorDecl");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			if (m.getParentNode().getParentNode() == root) {
				ConstructorModel model = new ConstructorModel(m, this);
				constructorsMap.put(model.toString(), model);
			}
		}
		constructors = new ConstructorModel[constructorsMap.size()];
		int i = 0;
		for (ConstructorModel m: constructorsMap.values())
			constructors[i++] = m;
	}

	void parseFields() {
		// Only the ones inside this class at root level
		NodeList nodes = getBodyRoot().getElementsByTagName("FieldDeclaration");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			if (m.getParentNode().getParentNode() == root) {
				FieldModel model = new FieldModel(m, this);
				fieldsMap.put(model.name, model);
			}
		}
		fields = new FieldModel[fieldsMap.size()];
		int i = 0;
		for (FieldModel m: fieldsMap.values())
			fields[i++] = m;
	}

	void parseTypes() {
		// Only the ones inside this class at root level
		// Classes
		NodeList nodes = getBodyRoot().getElementsByTagName("ClassDecl");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			if (m.getParentNode().getParentNode() == root) {
				// Nested types recurse with this class's name as their package prefix.
				ClassModel model = new ClassModel(imports, name, m, false);
				nestedTypesMap.put(model.name, model);
			}
		}
		// Interfaces
		nodes = getBodyRoot().getElementsByTagName("InterfaceDecl");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			if (m.getParentNode().getParentNode() == root) {
				ClassModel model = new ClassModel(imports, name, m, true);
				nestedTypesMap.put(model.name, model);
			}
		}
		
		nestedTypes = new ClassModel[nestedTypesMap.size()];
		int i = 0;
		for (ClassModel m: nestedTypesMap.values())
			nestedTypes[i++] = m;

	}
	
	
	@Override
	public boolean equalsModel(IModel other) {
		if (!(other instanceof ClassModel))
			return false;

		ClassModel otherClass = (ClassModel) other;
		if (!name.equals(otherClass.name))
			return false;
		// Imports are part of equality, so a change in imports alone makes two models differ.
		if (!imports.equalsModel(otherClass.imports))
			return false;

		if (isInterface != otherClass.isInterface)
			return false;
		if (!otherClass.modifiers.equals(modifiers))
			return false;
		if (!otherClass.annotations.equals(annotations))
			return false;
		// Checked only when this model has a super name; for an interface it stays null.
		if (superName != null && !superName.equals(otherClass.superName))
			return false;

		if (!otherClass.interfaces.equals(interfaces))
			return false;

		// The arrays hold exactly the map values, so equal lengths plus every key found in the
		// other map mean the key sets match; each pair is then compared with the other side's
		// equalsModel.
		if (otherClass.methods.length != methods.length)
			return false;
		for (MethodModel m : methods) {
			if (!otherClass.methodsMap.containsKey(m.toString()))
				return false;
			if (!otherClass.methodsMap.get(m.toString()).equalsModel(m))
				return false;
		}

		if (otherClass.constructors.length != constructors.length)
			return false;
		for (ConstructorModel c : constructors) {
			if (!otherClass.constructorsMap.containsKey(c.toString()))
				return false;
			if (!otherClass.constructorsMap.get(c.toString()).equalsModel(c))
				return false;
		}

		if (otherClass.fields.length != fields.length)
			return false;
		for (FieldModel f : fields) {
			if (!otherClass.fieldsMap.containsKey(f.name))
				return false;
			if (!otherClass.fieldsMap.get(f.name).equalsModel(f))
				return false;
		}

		if (otherClass.nestedTypes.length != nestedTypes.length)
			return false;
		for (ClassModel c : nestedTypes) {
			if (!otherClass.nestedTypesMap.containsKey(c.name))
				return false;
			if (!otherClass.nestedTypesMap.get(c.name).equalsModel(c))
				return false;
		}
		
		return true;
	}
}
