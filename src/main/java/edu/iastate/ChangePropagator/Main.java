package edu.iastate.ChangePropagator;

import edu.iastate.ChangePropagator.models.AnnotationModel;
import edu.iastate.ChangePropagator.models.AspectModel;
import edu.iastate.ChangePropagator.models.ClassModel;
import edu.iastate.ChangePropagator.models.ConstructorModel;
import edu.iastate.ChangePropagator.models.EventTypeModel;
import edu.iastate.ChangePropagator.models.FieldModel;
import edu.iastate.ChangePropagator.models.ImportsModel;
import edu.iastate.ChangePropagator.models.MethodModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is the main class for computing the differences between two 
 * versions of some aspectj source.  It has its own xml schema, and 
 * will not work with random xml documents.
 */

public class Main {
	
	/**
	 * Both flags are set only from the arguments before the last three file names. They stay false
	 * unless given.
	 */
	private static boolean trace = false, verbose = false;
	/**
	 * Trace lines are collected while comparing and printed only at the end, by printResults, and
	 * only when trace is on.
	 */
	private static ArrayList<String> traceLog = new ArrayList<String>();
	
	
	//declare templates
	private static final String stripWhitespaceXslt = 
		"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n\n"+
		"<xsl:output method=\"xml\" omit-xml-declaration=\"yes\"/>\n\n"+
		"\t<xsl:strip-space elements=\"*\"/>\n\n"+
		"\t<xsl:template match=\"@*|node()\">\n"+
		"\t\t<xsl:copy>\n"+
		"\t\t\t<xsl:apply-templates select=\"@*|node()\"/>\n"+
		"\t\t</xsl:copy>\n"+
		"\t</xsl:template>\n\n"+
		"</xsl:stylesheet>";
	
	/**
	 * This holds only the new document's root. It is set after both files have been transformed.
	 */
	static Element rootNode;

	/**
	 * This is the entry method.  It reads in the command line
	 * arguments to get the xml file path names, etc.  The param
	 * is of the form:
	 * [-trace -verbose] old.xml new.xml renames.xml
	 */
	public static void main(String[] args){
	try {
		try {
			//read in command line inputs and check that they're valid
			int FILE_ARGS = 3;
			// Fewer than three arguments cannot supply the three file names, so this goes straight
			// to the usage message.
			if(args.length<FILE_ARGS){
				throw new IllegalArgumentException();
			} else if(args.length>FILE_ARGS){
				// Every argument before the last three must be a flag. A repeated flag is
				// accepted, and any other token prints the usage message.
				for(int i=0; i< args.length-FILE_ARGS; i++){
					if(args[i].equals("-trace")){
						trace = true;
					} else if(args[i].equals("-verbose")){
						verbose = true;
					} else {
						throw new IllegalArgumentException();
					}
				}
			} 

			//get file path names
			String oldFileName = args[args.length-3];
			String newFileName = args[args.length-2];
			String renamesFileName = args[args.length-1];

			//declare xml docs, builders, transformers, and results
			Document oldDoc, newDoc;
			// The renames file is parsed directly with this builder, so these settings apply to
			// it. The old and new files go through the transformer instead.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			//do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			TransformerFactory tf = TransformerFactory.newInstance();
			// Both restrictions must be set before the transformer is created from the stylesheet.
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			// The inline stylesheet copies every node but drops whitespace-only text. Later code
			// calls getFirstChild and casts the result to Element, and that only works when no
			// whitespace text nodes sit between elements.
			Transformer transformer = tf.newTransformer(new StreamSource(new StringReader(stripWhitespaceXslt)));
			DOMResult result = new DOMResult(db.newDocument());
			StreamSource source;
			
			//strip the whitespace from the xml documents
			source = new StreamSource(new FileInputStream(oldFileName));
			transformer.transform(source, result);
			oldDoc = (Document) result.getNode();
			// The new file needs a fresh Document and DOMResult. Reusing the first result would
			// write the second tree into the old document.
			result = new DOMResult(db.newDocument());
			source = new StreamSource(new FileInputStream(newFileName));
			transformer.transform(source, result);
			newDoc = (Document) result.getNode();
			rootNode = newDoc.getDocumentElement();

			//read in renames
			try {
				File renamesFile = new File(renamesFileName);
				// The renames file is not whitespace-stripped. Its from and to values are read as
				// the first child's text.
				Document renamesDoc = db.parse(renamesFile);
				// normalize merges adjacent text nodes, so getFirstChild returns the whole name
				// rather than a fragment of it.
				renamesDoc.getDocumentElement().normalize();
				// Renames must be loaded before any compute step, because every step consults the
				// rename maps. If the file is missing, the maps stay empty.
				Main.getRenames(renamesDoc);
			}catch (java.io.FileNotFoundException e){
				//no renames file, continue without renames
			}
			
			//get class models for each document
			Main.getModels(oldDoc, oldClasses, oldEvents, oldAnnots, oldAspects);
			// Both documents must be modelled before comparing, since each step looks names up in
			// both the old and new maps.
			Main.getModels(newDoc, newClasses, newEvents, newAnnots, newAspects);
			
			//compute each step
			Main.computeClassChanges();
			// Aspect changes also add to the class counters, so the printed class totals include
			// aspects.
			Main.computeAnnotationChanges();
			Main.computeEventChanges();
			Main.computeAspectChanges();
			
			//print the results
			Main.printResults();
			
		} catch(FileNotFoundException e){
			//file not found
			System.err.println("File not found: " + e.getMessage());
			System.err.println("");
			// A missing input file is turned into the usage message and exit, rather than a stack
			// trace.
			throw new IllegalArgumentException();
			
		} catch (IllegalArgumentException e){
			//invalid argument
			throw e;
		
		} catch(Exception e){
			//some random error
			e.printStackTrace();
			System.exit(1);
			
		}
	}
	catch (IllegalArgumentException e){
		//usage
		System.err.println("Usage: java edu.iastate.ChangePropagator.Main [-trace -verbose] <old>.xml <new>.xml <renames>.xml");
		System.err.println("");
		System.err.println("Where <old> is the xml output of the original sourcecode.");
		System.err.println("Where <new> is the xml output of the modified sourcecode.");
		System.err.println("Where <renames> is the xml mapping of renamed entities.");
		// Every argument or file error ends here with a nonzero exit status. Other exceptions are
		// printed and exit with status 1.
		System.exit(-1);

	}
	}
	
	/**
	 * maps for class models of the two compilations
	 */
	static Hashtable<String,ClassModel> oldClasses = new Hashtable<String,ClassModel>();
	/**
	 * The maps are keyed by model name. If a document has two top-level types with the same name,
	 * the later one replaces the earlier.
	 */
	static Hashtable<String,ClassModel> newClasses = new Hashtable<String,ClassModel>();
	static Hashtable<String,EventTypeModel> oldEvents = new Hashtable<String,EventTypeModel>();
	static Hashtable<String,EventTypeModel> newEvents = new Hashtable<String,EventTypeModel>();
	static Hashtable<String,AnnotationModel> oldAnnots = new Hashtable<String,AnnotationModel>();
	static Hashtable<String,AnnotationModel> newAnnots = new Hashtable<String,AnnotationModel>();
	static Hashtable<String,AspectModel> oldAspects = new Hashtable<String,AspectModel>();
	static Hashtable<String,AspectModel> newAspects = new Hashtable<String,AspectModel>();
	
	/**
	 * maps for renames
	 */
	static Hashtable<String,String> renamedClassesFrom = new Hashtable<String,String>();
	/**
	 * Each rename is stored both ways. The From maps take an old name to its new name, and the To
	 * maps take a new name back to its old name.
	 */
	static Hashtable<String,String> renamedClassesTo = new Hashtable<String,String>();
	/**
	 * The field maps are also used for named pointcut names and event type context entries.
	 */
	static Hashtable<String,String> renamedFieldsFrom = new Hashtable<String,String>();
	static Hashtable<String,String> renamedFieldsTo = new Hashtable<String,String>();
	/**
	 * The method maps are also used for constructors. Their keys must match the toString form of
	 * the models, not just a bare name.
	 */
	static Hashtable<String,String> renamedMethodsFrom = new Hashtable<String,String>();
	static Hashtable<String,String> renamedMethodsTo = new Hashtable<String,String>();
		
	
	/**
	 * Model all of the elements from the given document and store them in the maps
	 * @param doc the input document
	 * @param classes where to store parsed classes
	 * @param events where to store parsed event types
	 * @param annotations where to store parsed annotations
	 * @param aspects where to store parsed aspects
	 */
	private static void getModels( Document doc,
			Hashtable<String,ClassModel> classes,
			Hashtable<String,EventTypeModel> events,
			Hashtable<String,AnnotationModel> annotations,
			Hashtable<String,AspectModel> aspects ){
		
		//model the classes from the doc
		NodeList unitNodes = doc.getElementsByTagName("CompilationUnit");
		// Each CompilationUnit is modelled independently. Its val attribute is used as the package
		// for every type it contains.
		for(int i=0; i<unitNodes.getLength(); i++){
			
			//get the unit and package
			Element unit = (Element) unitNodes.item(i);
			String pkg = unit.getAttribute("val");
	
			//create import object
			ImportsModel imports = new ImportsModel((Element) unit.getFirstChild());
			

			//create classes
			NodeList typeNodes = unit.getElementsByTagName("ClassDecl");
			for(int j=0; j<typeNodes.getLength(); j++){
				
				//directly nested
				Element typeDecl = (Element) typeNodes.item(j);
				// getElementsByTagName also returns nested declarations. Checking that the
				// grandparent is the unit keeps only top-level types, so nested ones are never
				// modelled separately.
				if(typeDecl.getParentNode().getParentNode() == unit){
					ClassModel cls = new ClassModel(imports, pkg, typeDecl, false);
					classes.put(cls.name, cls);
				}
			}
			
			//create interfaces
			typeNodes = unit.getElementsByTagName("InterfaceDecl");
			for(int j=0; j<typeNodes.getLength(); j++){
				
				//directly nested
				Element typeDecl = (Element) typeNodes.item(j);
				if(typeDecl.getParentNode().getParentNode() == unit){
					ClassModel cls = new ClassModel(imports, pkg, typeDecl, true);
					classes.put(cls.name, cls);
				}
			}
			
			//create annotations
			typeNodes = unit.getElementsByTagName("AnnotationDecl");
			for(int j=0; j<typeNodes.getLength(); j++){
				
				//directly nested
				Element typeDecl = (Element) typeNodes.item(j);
				if(typeDecl.getParentNode().getParentNode() == unit){
					AnnotationModel cls = new AnnotationModel(imports, pkg, typeDecl);
					annotations.put(cls.name, cls);
				}
			}
			
			//create event types
			typeNodes = unit.getElementsByTagName("EventTypeDecl");
			for(int j=0; j<typeNodes.getLength(); j++){
				
				//directly nested
				Element typeDecl = (Element) typeNodes.item(j);
				if(typeDecl.getParentNode().getParentNode() == unit){
					EventTypeModel cls = new EventTypeModel(imports, pkg, typeDecl);
					events.put(cls.name, cls);
				}
			}
			
			//create aspects
			typeNodes = unit.getElementsByTagName("AspectDecl");
			for(int j=0; j<typeNodes.getLength(); j++){
				
				//directly nested
				Element typeDecl = (Element) typeNodes.item(j);
				if(typeDecl.getParentNode().getParentNode() == unit){
					AspectModel cls = new AspectModel(imports, pkg, typeDecl);
					aspects.put(cls.name, cls);
				}
			}
		}		
	}
	
	/**
	 * Get the renamed entities and add them to the maps
	 * @param renamesDoc the renames document
	 */
	private static void getRenames(Document renamesDoc){
		
		/**
		 * stuff the renames into the maps
		 */

		//get the classes
		NodeList classesNodes = renamesDoc.getElementsByTagName("class");
		for(int j=0; j<classesNodes.getLength(); j++){
			// Only the first from and first to under each entry are used. An entry missing either
			// one is skipped.
			Element from = (Element) (((Element)classesNodes.item(j)).getElementsByTagName("from")).item(0);
			Element to = (Element) (((Element)classesNodes.item(j)).getElementsByTagName("to")).item(0);
			if(from != null && to != null){
				// If the same from name appears twice, the later entry wins in this map.
				renamedClassesFrom.put(from.getFirstChild().getNodeValue(),to.getFirstChild().getNodeValue());
				renamedClassesTo.put(to.getFirstChild().getNodeValue(),from.getFirstChild().getNodeValue());
			}
		}
		
		//get the fields
		NodeList fieldsNodes = renamesDoc.getElementsByTagName("field");
		for(int j=0; j<fieldsNodes.getLength(); j++){
			Element from = (Element) (((Element)fieldsNodes.item(j)).getElementsByTagName("from")).item(0);
			Element to = (Element) (((Element)fieldsNodes.item(j)).getElementsByTagName("to")).item(0);
			if(from != null && to != null){
				renamedFieldsFrom.put(from.getFirstChild().getNodeValue(),to.getFirstChild().getNodeValue());
				renamedFieldsTo.put(to.getFirstChild().getNodeValue(),from.getFirstChild().getNodeValue());
			}
		}
		
		//get the methods
		NodeList methodsNodes = renamesDoc.getElementsByTagName("method");
		for(int j=0; j<methodsNodes.getLength(); j++){
			Element from = (Element) (((Element)methodsNodes.item(j)).getElementsByTagName("from")).item(0);
			Element to = (Element) (((Element)methodsNodes.item(j)).getElementsByTagName("to")).item(0);
			if(from != null && to != null){
				renamedMethodsFrom.put(from.getFirstChild().getNodeValue(),to.getFirstChild().getNodeValue());
				renamedMethodsTo.put(to.getFirstChild().getNodeValue(),from.getFirstChild().getNodeValue());
			}
		}		
	}

	/**
	 * declare vars
	 */
	static int classesRemoved = 0, classesAdded = 0, classesChanged = 0;
	static int eventsRemoved = 0, eventsAdded = 0, eventsChanged = 0;
	static int annotsRemoved = 0, annotsAdded = 0, annotsChanged = 0;
	static int aspectsRemoved = 0, aspectsAdded = 0, aspectsChanged = 0;
	static int pcsRemoved = 0, pcsAdded = 0, pcsChanged = 0;
	static int methodsRemoved = 0, methodsAdded = 0, methodsChanged = 0;
	static int fieldsRemoved = 0, fieldsAdded = 0, fieldsChanged = 0;
	
	/**
	 * print the final results
	 */
	private static void printResults(){
		// Trace output is printed before the summary.
		if (trace){
			for(String s: traceLog){
				System.out.println(s);
			}
		}
		if(verbose){
			System.out.println("");
			System.out.println("Classes Added: "+classesAdded);
			System.out.println("Classes Removed: "+classesRemoved);
			System.out.println("Classes Changed: "+classesChanged);
			System.out.println("");
			System.out.println("Events Added: "+eventsAdded);
			System.out.println("Events Removed: "+eventsRemoved);
			System.out.println("Events Changed: "+eventsChanged);
			System.out.println("");
			System.out.println("Annotations Added: "+annotsAdded);
			System.out.println("Annotations Removed: "+annotsRemoved);
			System.out.println("Annotations Changed: "+annotsChanged);
			System.out.println("");
			System.out.println("Aspects Added: "+aspectsAdded);
			System.out.println("Aspects Removed: "+aspectsRemoved);
			System.out.println("Aspects Changed: "+aspectsChanged);
			System.out.println("");
			System.out.println("PCs Added: "+pcsAdded);
			System.out.println("PCs Removed: "+pcsRemoved);
			System.out.println("PCs Changed: "+pcsChanged);
			System.out.println("");
			System.out.println("Methods Added: "+methodsAdded);
			System.out.println("Methods Removed: "+methodsRemoved);
			System.out.println("Methods Changed: "+methodsChanged);
			System.out.println("");
			System.out.println("Fields Added: "+fieldsAdded);
			System.out.println("Fields Removed: "+fieldsRemoved);
			System.out.println("Fields Changed: "+fieldsChanged);
		}
		
		//print tab delimited line
		System.out.println(
				classesAdded+"\t"+
				classesRemoved+"\t"+
				classesChanged+"\t"+
				pcsAdded+"\t"+
				pcsRemoved+"\t"+
				pcsChanged+"\t"+
				eventsAdded+"\t"+
				eventsRemoved+"\t"+
				eventsChanged+"\t"+
				annotsAdded+"\t"+
				annotsRemoved+"\t"+
				annotsChanged
				);
		
	}
	
	/**
	 * Compute class diff
	 */
	private static void computeClassChanges(){
		

		//removed classes
		for(ClassModel cls: oldClasses.values()){
			String name = cls.name;
			// An old name is translated to its new name before lookup. For example, with a rename
			// A to B, old class A is matched against new class B and is not counted as removed.
			if(renamedClassesFrom.containsKey(name)){
				name = renamedClassesFrom.get(name);
			}
			if(!newClasses.containsKey(name)){
				if(trace) traceLog.add("Class removed: "+name);
				classesRemoved += 1;
				// A removed class counts all of its methods and fields as removed, whether or not
				// verbose is on.
				methodsRemoved += cls.methods.length;
				fieldsRemoved += cls.fields.length;
			}
		}
		
		//added classes
		for(ClassModel cls: newClasses.values()){
			String name = cls.name;
			// A new name is translated back to its old name. With the rename A to B, new class B
			// is found as old A and is not counted as added.
			if(renamedClassesTo.containsKey(name)){
				name = renamedClassesTo.get(name);
			}
			if(!oldClasses.containsKey(name)){
				if(trace) traceLog.add("Class added: "+name);
				classesAdded += 1;
				methodsAdded += cls.methods.length;
				fieldsAdded += cls.fields.length;
			}
		}
		
		//changed classes
		for(ClassModel cls: oldClasses.values()){
			String name = cls.name;
			if(renamedClassesFrom.containsKey(name)){
				name = renamedClassesFrom.get(name);
			}
			// Only classes present in both versions are compared. Removed ones were already
			// counted above.
			if(!newClasses.containsKey(name)) continue;
			ClassModel cls2 = newClasses.get(name);
			
			//check for anything different
			if(!cls.equalsModel(cls2)){
				
				if(trace) traceLog.add("Class changed: "+name);
				
				//increment count
				classesChanged += 1;
				
				//compute the details of chages
				if(verbose){
					// Member-level diffs for changed classes run only with -verbose. Without it,
					// method and field counts come only from added and removed classes.
					Main.computeMethodChanges(cls, cls2);
					Main.computeConstructorChanges(cls, cls2);
					Main.computeFieldChanges(cls, cls2);
				}
			}
		}
	}
	/**
	 * Compute event diff
	 */
	private static void computeEventChanges(){
		

		//removed events
		for(EventTypeModel e: oldEvents.values()){
			String name = e.name;
			// Event types share the class rename maps.
			if(renamedClassesFrom.containsKey(name)){
				name = renamedClassesFrom.get(name);
			}
			if(!newEvents.containsKey(name)){
				if(trace) traceLog.add("Event removed: "+name);
				eventsRemoved += 1;
			}
		}
		
		//added events
		for(EventTypeModel e: newEvents.values()){
			String name = e.name;
			if(renamedClassesTo.containsKey(name)){
				name = renamedClassesTo.get(name);
			}
			if(!oldEvents.containsKey(name)){
				if(trace) traceLog.add("Event added: "+name);
				eventsAdded += 1;
			}
		}
		
		//changed events
		for(EventTypeModel e: oldEvents.values()){
			String name = e.name;
			if(renamedClassesFrom.containsKey(name)){
				name = renamedClassesFrom.get(name);
			}
			if(!newEvents.containsKey(name)) continue;
			EventTypeModel e2 = newEvents.get(name);
			
			//check for anything different
			if(!e.equalsModel(e2)){
				
				if(trace) traceLog.add("Event changed: "+name);
				
				//increment count
				eventsChanged += 1;
				
				//compute the details of chages
				Main.computeContextChanges(e, e2);
			}
		}
	}
	
	/**
	 * Compute diff for annotations
	 */
	private static void computeAnnotationChanges(){
		
		//removed annots
		for(AnnotationModel cls: oldAnnots.values()){
			String name = cls.name;
			if(renamedClassesFrom.containsKey(name)){
				name = renamedClassesFrom.get(name);
			}
			if(!newAnnots.containsKey(name)){
				if(trace) traceLog.add("Annotation removed: "+name);
				annotsRemoved += 1;
			}
		}
		
		//added annots
		for(AnnotationModel cls: newAnnots.values()){
			String name = cls.name;
			if(renamedClassesTo.containsKey(name)){
				name = renamedClassesTo.get(name);
			}
			if(!oldAnnots.containsKey(name)){
				if(trace) traceLog.add("Annotation added: "+name);
				annotsAdded += 1;
			}
		}
		
		//changed annots
		for(AnnotationModel cls: oldAnnots.values()){
			String name = cls.name;
			if(renamedClassesFrom.containsKey(name)){
				name = renamedClassesFrom.get(name);
			}
			if(!newAnnots.containsKey(name)) continue;
			AnnotationModel cls2 = newAnnots.get(name);
			
			//check for anything different
			if(!cls.equalsModel(cls2)){
				
				if(trace) traceLog.add("Annotation changed: "+name);
				
				//increment count
				annotsChanged += 1;
			}
		}
	}

	
	/**
	 * Get the differences in aspects
	 */
	private static void computeAspectChanges(){
		
		//removed aspects
		for(AspectModel aspect: oldAspects.values()){
			String name = aspect.name;
			if(renamedClassesFrom.containsKey(name)){
				name = renamedClassesFrom.get(name);
			}
			if(!newAspects.containsKey(name)){
				if(trace) traceLog.add("Aspect removed: "+name);
				classesRemoved += 1;
				aspectsRemoved += 1;
				// Both named and anonymous PCs are counted. For example, 2 named and 1 anonymous
				// pointcut give pcsRemoved += 3 and classesRemoved += 1.
				pcsRemoved += aspect.namedPCs.length + aspect.anonPCs.length;
				//print names of removed PCs
				if(trace){
					for(String s: aspect.namedPCsMap.keySet()){
						traceLog.add("PC Removed: "+s);
					}
					for(int i=0; i<aspect.anonPCs.length; i++){
						traceLog.add("PC Removed: "+aspect.anonPCs[i]);
					}
				}
			}
		}
		
		//added aspects
		for(AspectModel aspect: newAspects.values()){
			String name = aspect.name;
			if(renamedClassesTo.containsKey(name)){
				name = renamedClassesTo.get(name);
			}
			if(!oldAspects.containsKey(name)){
				if(trace) traceLog.add("Aspect added: "+name);
				classesAdded += 1;
				aspectsAdded += 1;
				pcsAdded += aspect.namedPCs.length + aspect.anonPCs.length;
				if(trace){
					//print names of added PCs
					for(String s: aspect.namedPCsMap.keySet()){
						traceLog.add("PC Added: "+s);
					}
					for(int i=0; i<aspect.anonPCs.length; i++){
						traceLog.add("PC Added: "+aspect.anonPCs[i]);
					}
				}
			}
		}
		
		//changed aspects
		for(AspectModel aspect: oldAspects.values()){
			String name = aspect.name;
			if(renamedClassesFrom.containsKey(name)){
				name = renamedClassesFrom.get(name);
			}
			if(!newAspects.containsKey(name)) continue;
			AspectModel newAspect = newAspects.get(name);
			
			//check for anything different
			if(!aspect.equalsModel(newAspect)){
				
				if(trace) traceLog.add("Aspect changed: "+name);
				
				//increment count
				classesChanged += 1;
				aspectsChanged += 1;

				//compute changes
				Main.computePCsChanges(aspect, newAspect);
				Main.computeDeclaresChanges(aspect, newAspect);
				
			}
		}
	}
	
	/**
	 * Get the differences in methods, keyed by their string form
	 * @param cls
	 * @param cls2
	 */
	private static void computeMethodChanges(ClassModel cls, ClassModel cls2){
		
		//removed methods
		for(MethodModel m: cls.methods){
			// Methods are matched by their toString form, so a rename entry must use that same
			// form to take effect.
			String name = m.toString();
			if(renamedMethodsFrom.containsKey(name)){
				name = renamedMethodsFrom.get(name);
			}
			if(!cls2.methodsMap.containsKey(name)){
				if(trace) traceLog.add("Method removed: "+name);
				methodsRemoved += 1;
			}
		}
		
		//added methods
		for(MethodModel m: cls2.methods){
			String name = m.toString();
			if(renamedMethodsTo.containsKey(name)){
				name = renamedMethodsTo.get(name);
			}
			if(!cls.methodsMap.containsKey(name)){
				if(trace) traceLog.add("Method added: "+name);
				methodsAdded += 1;
			}
		}
		
		//changed methods
		for(MethodModel m: cls.methods){
			String name = m.toString();
			if(renamedMethodsFrom.containsKey(name)){
				name = renamedMethodsFrom.get(name);
			}
			if(!cls2.methodsMap.containsKey(name)) continue;
			MethodModel m2 = cls2.methodsMap.get(name);
			
			//check for anything different
			if(!m.equalsModel(m2)) {
				if(trace) traceLog.add("Method changed: "+name);
				methodsChanged += 1;
			}
		}
	}
	
	/**
	 * Constructor changes are added to the method counters and matched by the method rename maps.
	 */
	private static void computeConstructorChanges(ClassModel cls, 
			ClassModel cls2) {
			
		
		//removed constructors
		for(ConstructorModel c: cls.constructorsMap.values()){
			String name = c.toString();
			if(renamedMethodsFrom.containsKey(name)){
				name = renamedMethodsFrom.get(name);
			}
			if(!cls2.constructorsMap.containsKey(name)){
				if(trace) traceLog.add("Constructor removed: "+name);
				methodsRemoved += 1;
			}
		}
		
		//added constructors
		for(ConstructorModel c: cls2.constructorsMap.values()){
			String name = c.toString();
			if(renamedMethodsTo.containsKey(name)){
				name = renamedMethodsTo.get(name);
			}
			if(!cls.constructorsMap.containsKey(name)){
				if(trace) traceLog.add("Constructor added: "+name);
				methodsAdded += 1;
			}
		}
		
		//changed constructors
		for(ConstructorModel c: cls.constructorsMap.values()){
			String name = c.toString();
			if(renamedMethodsFrom.containsKey(name)){
				name = renamedMethodsFrom.get(name);
			}
			if(!cls2.constructorsMap.containsKey(name)) continue;
			
			//check for anything different
			if(!cls2.constructorsMap.get(name).equalsModel(c)){
				if(trace) traceLog.add("Constructor changed: "+name);
				methodsChanged += 1;
			}
		}
		
	}

	/**
	 * Get the differences in fields
	 * @param cls
	 * @param cls2
	 */
	private static void computeFieldChanges(ClassModel cls, ClassModel cls2){
		
		//removed fields
		for(FieldModel f: cls.fieldsMap.values()){
			// Fields are matched by name here, as event contexts below are.
			String name = f.name;
			if(renamedFieldsFrom.containsKey(name)){
				name = renamedFieldsFrom.get(name);
			}
			if(!cls2.fieldsMap.containsKey(name)){
				if(trace) traceLog.add("Field removed: "+name);
				fieldsRemoved += 1;
			}
		}
		
		//added fields
		for(FieldModel f: cls2.fieldsMap.values()){
			String name = f.name;
			if(renamedFieldsTo.containsKey(name)){
				name = renamedFieldsTo.get(name);
			}
			if(!cls.fieldsMap.containsKey(name)){
				if(trace) traceLog.add("Field added: "+name);
				fieldsAdded += 1;
			}
		}
		
		//changed fields
		for(FieldModel f: cls.fieldsMap.values()){
			String name = f.name;
			if(renamedFieldsFrom.containsKey(name)){
				name = renamedFieldsFrom.get(name);
			}
			if(!cls2.fieldsMap.containsKey(name)) continue;
			
			//check for anything different
			if(!cls2.fieldsMap.get(name).equalsModel(f)) {
				if(trace) traceLog.add("Field changed: "+name);
				fieldsChanged += 1;
			}
		}
	}

	/**
	 * Get changes in event type context
	 * @param e1
	 * @param e2
	 */
	private static void computeContextChanges(EventTypeModel e1, EventTypeModel e2){
		
		//removed fields
		for(FieldModel f: e1.contextsMap.values()){
			String name = f.name;
			if(renamedFieldsFrom.containsKey(name)){
				name = renamedFieldsFrom.get(name);
			}
			if(!e2.contextsMap.containsKey(name)){
				fieldsRemoved += 1;
			}
		}
		
		//added fields
		for(FieldModel f: e2.contextsMap.values()){
			String name = f.name;
			if(renamedFieldsTo.containsKey(name)){
				name = renamedFieldsTo.get(name);
			}
			if(!e1.contextsMap.containsKey(name)){
				fieldsAdded += 1;
			}
		}
		
		//changed fields
		for(FieldModel f: e1.contextsMap.values()){
			String name = f.name;
			if(renamedFieldsFrom.containsKey(name)){
				name = renamedFieldsFrom.get(name);
			}
			if(!e2.contextsMap.containsKey(name)) continue;
			
			//check for anything different
			if(!e2.contextsMap.get(name).equalsModel(f)) {
				fieldsChanged += 1;
			}
		}
		
	}
	
	/**
	 * compute changes to named PCs
	 * @param oldAspect
	 * @param newAspect
	 */
	private static void computePCsChanges(AspectModel oldAspect, AspectModel newAspect){
		//removed PCs
		for(String s: oldAspect.namedPCsMap.keySet()){
			if(renamedFieldsFrom.containsKey(s)){
				s = renamedFieldsFrom.get(s);
			}
			if(!newAspect.namedPCsMap.containsKey(s)){
				if(trace) traceLog.add("PC Removed: "+s);
				pcsRemoved += 1;
			}
		}

		//added PCs
		for(String s: newAspect.namedPCsMap.keySet()){
			if(renamedFieldsTo.containsKey(s)){
				s = renamedFieldsTo.get(s);
			}
			if(!oldAspect.namedPCsMap.containsKey(s)){
				if(trace) traceLog.add("PC Added: "+s);
				pcsAdded += 1;
			}
		}

		//changed PCs
		for(String s: oldAspect.namedPCsMap.keySet()){
			// The old node is fetched before s is renamed. Once renamed, s is a new-version key
			// and would not be found in the old map.
			Element m = oldAspect.namedPCsMap.get(s);
			if(renamedFieldsFrom.containsKey(s)){
				s = renamedFieldsFrom.get(s);
			}
			if(!newAspect.namedPCsMap.containsKey(s)) continue;		
			//check for anything different
			if(!m.isEqualNode(newAspect.namedPCsMap.get(s))) {
				if(trace) traceLog.add("PC Changed: "+s);
				pcsChanged += 1;
			}
		}
	}
	
	/**
	 * compute changes to anon and declare PCs
	 * @param oldAspect
	 * @param newAspect
	 */
	private static void computeDeclaresChanges(AspectModel oldAspect, AspectModel newAspect){
		
		//get copies of the lists
		ArrayList<Element> oldDeclares = (ArrayList<Element>) oldAspect.anonPCsList.clone();
		ArrayList<Element> newDeclares = (ArrayList<Element>) newAspect.anonPCsList.clone();
	
		//remove matching declares from lists
		for(int i=0; i<oldAspect.anonPCs.length; i++){
			for(int j=0; j<newAspect.anonPCs.length; j++){
				// break lets each old declare cancel at most one identical new declare, and a new
				// declare already taken is skipped, so each cancels at most one old declare.
				if(newDeclares.contains(newAspect.anonPCs[j]) && oldAspect.anonPCs[i].isEqualNode(newAspect.anonPCs[j])){
					oldDeclares.remove(oldAspect.anonPCs[i]);
					newDeclares.remove(newAspect.anonPCs[j]);
					break;
				}
			}
		}
		
		//get declares for computing meta type comparisons
		ArrayList<Element> oldSofts = new ArrayList<Element>();
		ArrayList<Element> oldParents = new ArrayList<Element>();
		ArrayList<Element> oldPrecedence = new ArrayList<Element>();
		ArrayList<Element> oldPCs = new ArrayList<Element>();
		for(Element e: oldDeclares){
			// Declares are grouped by tag name. Any tag other than these three falls into the
			// anonymous group.
			if(e.getTagName().equals("DeclareSoft")){
				oldSofts.add(e);
			} else if (e.getTagName().equals("DeclarePrecedence")){
				oldPrecedence.add(e);
			} else if (e.getTagName().equals("DeclareParentsExtends")){
				oldParents.add(e);
			} else {
				oldPCs.add(e);
			}
		}
		ArrayList<Element> newSofts = new ArrayList<Element>();
		ArrayList<Element> newParents = new ArrayList<Element>();
		ArrayList<Element> newPrecedence = new ArrayList<Element>();
		ArrayList<Element> newPCs = new ArrayList<Element>();
		for(Element e: newDeclares){
			if(e.getTagName().equals("DeclareSoft")){
				newSofts.add(e);
			} else if (e.getTagName().equals("DeclarePrecedence")){
				newPrecedence.add(e);
			} else if (e.getTagName().equals("DeclareParentsExtends")){
				newParents.add(e);
			} else {
				newPCs.add(e);
			}
		}
		
		//find changes according to the meta type
	
		//declare soft; each pass removes the processed group from oldSofts
		for(int i=0; i<oldSofts.size(); ){
			Element e = oldSofts.get(i);
			// Soft declares are grouped by an equal first child, and only declares within the same
			// group are paired with each other.
			Element left = (Element) e.getFirstChild();
			
			//get old elems
			ArrayList<Element> oldElems = new ArrayList<Element>();
			for(int oldPos = 0; oldPos < oldSofts.size(); ){
				Element e2 = oldSofts.get(oldPos++);
				if(left.isEqualNode(e2.getFirstChild())){
					oldElems.add(e2);
				}
			}
			
			//get new elems
			ArrayList<Element> newElems = new ArrayList<Element>();
			for(int newPos = 0; newPos < newSofts.size(); ){
				Element e2 = newSofts.get(newPos++);
				if(left.isEqualNode(e2.getFirstChild())){
					newElems.add(e2);
				}
			}
			
			//name matches, look for existing change
			int j=0;
			// j stays 0 because each pass removes index 0 from both lists. Old and new members are
			// paired in order, and each pair counts as one change.
			while(j<oldElems.size() && j<newElems.size()){
				Element e2 = oldElems.get(j);
				Element e3 = newElems.get(j);
				//this is a changed PC
				if(trace) traceLog.add("PC Changed: [declare soft] " + e2);
				pcsChanged++;
				
				//remove this and the new element for a similar match
				oldSofts.remove(e2);
				oldElems.remove(e2);
				newSofts.remove(e3);
				newElems.remove(e3);
			}
			
			//report each removed
			j=0;
			// Old members left over after pairing count as removed.
			while(j<oldElems.size()){
				Element e2 = oldElems.get(j);
				//this is a removed PC
				if(trace) traceLog.add("PC Removed: [declare soft] " + e2);
				pcsRemoved++;
				
				//remove this element
				oldSofts.remove(e2);
				oldElems.remove(e2);
			}
			
			//report each added
			j=0;
			// New members left over after pairing count as added.
			while(j<newElems.size()){
				Element e2 = newElems.get(j);
				//this is an added PC
				if(trace) traceLog.add("PC Added: [declare soft] " + e2);
				pcsAdded++;
				
				//remove this element
				newSofts.remove(e2);
				newElems.remove(e2);
			}
		}
		
		//report each new soft declare that no old group took
		for(Element e2: newSofts){
			if(trace) traceLog.add("PC Added: [declare soft] " + e2);
			pcsAdded++;
		}
		
		//declare parents
		int i=0;
		// Parents declares are paired by position, not content. For example, with 3 old and 1 new
		// remaining, this gives 1 changed and 2 removed.
		while(i<oldParents.size() && i<newParents.size()){
			Element e2 = oldParents.get(i);
			Element e3 = newParents.get(i);
			//this is a changed PC
			if(trace) traceLog.add("PC Changed: [declare parents] " + e2);
			pcsChanged++;
			
			//remove this and the new element for a similar match
			oldParents.remove(e2);
			newParents.remove(e3);
		}
		
		//report each removed
		i=0;
		while(i<oldParents.size()){
			Element e2 = oldParents.get(i);
			//this is a removed PC
			if(trace) traceLog.add("PC Removed: [declare parents] " + e2);
			pcsRemoved++;
			
			//remove this element
			oldParents.remove(e2);
		}
		
		//report each added
		i=0;
		while(i<newParents.size()){
			Element e2 = newParents.get(i);
			//this is an added PC
			if(trace) traceLog.add("PC Added: [declare parents] " + e2);
			pcsAdded++;
			
			//remove this element
			newParents.remove(e2);
		}
		
		//declare precedence
		i=0;
		// Precedence declares use the same positional pairing: the smaller count is counted as
		// changed, and the surplus as removed or added.
		while(i<oldPrecedence.size() && i<newPrecedence.size()){
			Element e2 = oldPrecedence.get(i);
			Element e3 = newPrecedence.get(i);
			//this is a changed PC
			if(trace) traceLog.add("PC Changed: [declare precedence] " + e2);
			pcsChanged++;
			
			//remove this and the new element for a similar match
			oldPrecedence.remove(e2);
			newPrecedence.remove(e3);
		}
		
		//report each removed
		i=0;
		while(i<oldPrecedence.size()){
			Element e2 = oldPrecedence.get(i);
			//this is a removed PC
			if(trace) traceLog.add("PC Removed: [declare precedence] " + e2);
			pcsRemoved++;
			
			//remove this element
			oldPrecedence.remove(e2);
		}
		
		//report each added
		i=0;
		while(i<newPrecedence.size()){
			Element e2 = newPrecedence.get(i);
			//this is an added PC
			if(trace) traceLog.add("PC Added: [declare precedence] " + e2);
			pcsAdded++;
			
			//remove this element
			newPrecedence.remove(e2);
		}
		
		//anon
		i=0;
		// The remaining anonymous pointcuts are also paired by position, with the same changed,
		// removed and added split.
		while(i<oldPCs.size() && i<newPCs.size()){
			Element e2 = oldPCs.get(i);
			Element e3 = newPCs.get(i);
			//this is a changed PC
			if(trace) traceLog.add("PC Changed: [anon] " + e2);
			pcsChanged++;
			
			//remove this and the new element for a similar match
			oldPCs.remove(e2);
			newPCs.remove(e3);
		}
		
		//report each removed
		i=0;
		while(i<oldPCs.size()){
			Element e2 = oldPCs.get(i);
			//this is a removed PC
			if(trace) traceLog.add("PC Removed: [anon] " + e2);
			pcsRemoved++;
			
			//remove this element
			oldPCs.remove(e2);
		}
		
		//report each added
		i=0;
		while(i<newPCs.size()){
			Element e2 = newPCs.get(i);
			//this is an added PC
			if(trace) traceLog.add("PC Added: [anon] " + e2);
			pcsAdded++;
			
			//remove this element
			newPCs.remove(e2);
		}
	}

	
}
