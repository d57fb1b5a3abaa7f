/*
 * Models an aspect on top of the class model. The class constructor first parses ordinary members
 * using the aspect's own child positions. This constructor then adds named pointcuts, advice,
 * declare statements, inter-type constructors, methods and fields, and the per clause. Inter-type
 * members go into the same maps the class parsing filled, so the member arrays are rebuilt to hold
 * both kinds. Equality adds pointcut, advice, declare and per-clause checks to the class
 * comparison.
 */
package edu.iastate.ChangePropagator.models;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AspectModel extends ClassModel {

	/**
	 * Keyed by aspect name plus pointcut name, e.g. p.A.pc for pointcut pc in aspect p.A; the
	 * array holds the map values in Hashtable order, not source order.
	 */
	public Element[] namedPCs;
	public Hashtable<String, Element> namedPCsMap = new Hashtable<String, Element>();

	public Element[] adviceBodies;
	public ArrayList<Element> adviceBodiesList = new ArrayList<Element>();

	public Element[] anonPCs;
	/**
	 * Holds each advice's pointcut plus every declare soft, precedence and parents element;
	 * anonPCs is its array copy.
	 */
	public ArrayList<Element> anonPCsList = new ArrayList<Element>();
	public Element perclause;

	public AspectModel(ImportsModel imports, String pkg, Element node) {
		super(imports, pkg, node, false);
		parsePCs();
		// parseAdvices must run before parseDeclares, because parseDeclares builds anonPCs from
		// the list both of them fill; swapping them would leave the advice pointcuts out of the
		// array.
		parseAdvices();
		parseDeclares();
		// These run after the class constructor, so they add to its maps; a key that matches a
		// class member replaces it.
		parseITDConstructors();
		parseITDMethods();
		parseITDFields();
		// The first PerClause element under the last child, or null when there is none.
		perclause = (Element)((Element)node.getLastChild()).getElementsByTagName("PerClause").item(0);
	}

	/**
	 * Aspect layout: the body is the second child, the super type the third and the interfaces the
	 * second to last, so the inherited parsing reads these positions.
	 */
	@Override
	protected Element getBodyRoot() {
		return ((Element)root.getFirstChild().getNextSibling());
	}

	@Override
	protected Element getSuperRoot() {
		return ((Element)root.getFirstChild().getNextSibling().getNextSibling());
	}
	
	@Override
	protected Element getInterfacesRoot() {
		return ((Element)root.getLastChild().getPreviousSibling());
	}
	
	void parsePCs() {
		// Only the ones inside this aspect at root level
		NodeList nodes = getBodyRoot().getElementsByTagName("PointcutDecl");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			// A grandparent equal to root keeps only declarations directly in this aspect's body
			// list and drops deeper ones.
			if (m.getParentNode().getParentNode() == root)
				namedPCsMap.put(name + "." + m.getAttribute("val"), m);
		}
		namedPCs = new Element[namedPCsMap.size()];
		int i = 0;
		for (Element pc: namedPCsMap.values())
			namedPCs[i++] = pc;
	}
	
	void parseAdvices() {
		// Only the ones inside this aspect at root level
		NodeList nodes = getBodyRoot().getElementsByTagName("AdviceDecl");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			if (m.getParentNode().getParentNode() == root) {
				adviceBodiesList.add(m);
				// The third child of an advice element is taken as its pointcut.
				Element pc = (Element) m.getFirstChild().getNextSibling().getNextSibling();
				anonPCsList.add(pc);
			}
		}
		adviceBodies = new Element[adviceBodiesList.size()];
		int i = 0;
		for (Element a: adviceBodiesList)
			adviceBodies[i++] = a;
	}
	
	void parseDeclares() {
		// Only the ones inside this aspect at root level
		// declare soft
		NodeList nodes = getBodyRoot().getElementsByTagName("DeclareSoft");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			if (m.getParentNode().getParentNode() == root)
				anonPCsList.add(m);
		}
		// declare precedence
		nodes = getBodyRoot().getElementsByTagName("DeclarePrecedence");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			if (m.getParentNode().getParentNode() == root)
				anonPCsList.add(m);
		}
		// declare parents extends
		nodes = getBodyRoot().getElementsByTagName("DeclareParentsExtends");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			if (m.getParentNode().getParentNode() == root)
				anonPCsList.add(m);
		}
		// declare parents implements
		nodes = getBodyRoot().getElementsByTagName("DeclareParentsImplements");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			if (m.getParentNode().getParentNode() == root)
				anonPCsList.add(m);
		}
		
		anonPCs = new Element[anonPCsList.size()];
		int i = 0;
		for (Element a: anonPCsList)
			anonPCs[i++] = a;
		
	}
	
	void parseITDConstructors() {
		// Only the ones inside this aspect at root level
		NodeList nodes = getBodyRoot().getElementsByTagName("IntertypeConstructorDecl");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			if (m.getParentNode().getParentNode() == root) {
				ConstructorModel model = new ConstructorModel(m, this);
				// Inter-type constructors are keyed by signature, as class constructors are.
				constructorsMap.put(model.toString(), model);
			}
		}
		constructors = new ConstructorModel[constructorsMap.size()];
		int i = 0;
		for (ConstructorModel m: constructorsMap.values())
			constructors[i++] = m;
	}

	void parseITDMethods() {
		// Only the ones inside this aspect at root level
		NodeList nodes = getBodyRoot().getElementsByTagName("IntertypeMethodDecl");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element m = (Element) nodes.item(i);
			if (m.getParentNode().getParentNode() == root) {
				MethodModel model = new MethodModel(m, this);
				methodsMap.put(model.toString(), model);
			}
		}
		// Rebuilt from the whole map, so the array covers the class methods parsed earlier and the
		// inter-type ones added just now.
		methods = new MethodModel[methodsMap.size()];
		int i = 0;
		for (MethodModel m: methodsMap.values())
			methods[i++] = m;
	}

	void parseITDFields() {
		// Only the ones inside this aspect at root level
		NodeList nodes = getBodyRoot().getElementsByTagName("IntertypeFieldDeclaration");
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
	
	@Override
	public boolean equalsModel(IModel other) {
		if (!(other instanceof AspectModel))
			return false;

		if (!super.equalsModel(other))
			return false;

		AspectModel otherAspect = (AspectModel) other;

		// Equal counts and every key found in the other map mean both aspects have the same
		// pointcut names; each pair must then be DOM-equal.
		if (otherAspect.namedPCs.length != namedPCs.length)
			return false;
		for (String name: namedPCsMap.keySet()) {
			if (!otherAspect.namedPCsMap.containsKey(name))
				return false;
			if (!otherAspect.namedPCsMap.get(name).isEqualNode(namedPCsMap.get(name)))
				return false;
		}
		
		if (otherAspect.adviceBodies.length != adviceBodies.length)
			return false;
		// Advice has no key, so each body must have an isEqualNode match somewhere among the
		// other's, in any order.
		for (int i = 0; i < adviceBodies.length; i++) {
			boolean found = false;
			for (int j = 0; j < otherAspect.adviceBodies.length; j++) {
				if (adviceBodies[i].isEqualNode(otherAspect.adviceBodies[j])) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		
		if (otherAspect.anonPCs.length != anonPCs.length)
			return false;
		// The same order-free matching is applied to advice pointcuts and declare statements.
		for (int i = 0; i < anonPCs.length; i++) {
			boolean found = false;
			for (int j = 0; j < otherAspect.anonPCs.length; j++) {
				if (anonPCs[i].isEqualNode(otherAspect.anonPCs[j])) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		
		// The per clause is checked when either aspect has one.
		if (perclause != null)
			if (!perclause.isEqualNode(otherAspect.perclause))
				return false;
		if (perclause == null && otherAspect.perclause != null)
			return false;
		
		return true;
	}
}
