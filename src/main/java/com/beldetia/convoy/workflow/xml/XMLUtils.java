/*
 * Saves a Workflow as JavaBeans XML with XMLEncoder and loads it back with XMLDecoder. Persistence
 * delegates in a shared static map tell the encoder how to rebuild connections and ports through
 * their constructors, nodes with their dynamic ports, and workflows by adding nodes and then
 * setting connections. writeWorkflow copies every map entry into a fresh encoder and reuses the
 * Node and port delegates for concrete subclasses the map lacks. readWorkflow buffers the whole
 * stream, runs it through a SAX pass that rejects any element, method or class outside
 * allow-lists, and decodes the buffered bytes only if that pass succeeds.
 */
package com.beldetia.convoy.workflow.xml;

import com.beldetia.convoy.DynamicPortSupport;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.Node;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.workflow.Workflow;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.ExceptionListener;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.Statement;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XMLUtils {
	
	/**
	 * Keyed by exact class and shared by every writeWorkflow call; changes made through
	 * setPersistenceDelegate affect only later writes.
	 */
	private static final Map<Class<?>, PersistenceDelegate> DELEGATE_MAP = new ConcurrentHashMap<Class<?>, PersistenceDelegate>();

	/** The elements that writeWorkflow writes. */
	private static final Set<String> ELEMENTS = new HashSet<String>(Arrays.asList("java", "object", "void",
			"array", "null", "string", "char", "boolean", "byte", "short", "int", "long", "float", "double", "class"));

	/** The methods that a saved workflow calls: on the workflow, the nodes, the ports and collections. */
	private static final Set<String> METHODS = new HashSet<String>(Arrays.asList("add", "put", "connect",
			"addInputPort", "addOutputPort"));

	static {
		// A connection is rebuilt through its four-argument constructor: from node, from port id,
		// to node, to port id.
		DELEGATE_MAP.put(Workflow.Connection.class, new DefaultPersistenceDelegate() {
			@Override
			protected Expression instantiate(Object oldInstance, Encoder out) {
				final Workflow.Connection oldCon = (Workflow.Connection) oldInstance;
				return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[]{
						oldCon.getFromNode(), oldCon.getFromPortId(), oldCon.getToNode(), oldCon.getToPortId()
				});
			}

		});
		// Writes one add statement per node in getNodes order, then a single setConnections with
		// the whole collection, so on reading the nodes are in the workflow before the connections
		// are set.
		DELEGATE_MAP.put(Workflow.class, new DefaultPersistenceDelegate() {
			@Override
			protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
				final Workflow workflow = (Workflow) oldInstance;
				for (final Node node: workflow.getNodes()) {
					out.writeStatement(new Statement(oldInstance, "add", new Object[]{node}));
				}
				out.writeStatement(new Statement(oldInstance, "setConnections", new Object[]{workflow.getConnections()}));
			}
		});
		DELEGATE_MAP.put(Node.class, new DefaultPersistenceDelegate() {
			@Override
			protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
				// Bean properties are written first; ports are written only for DynamicPortSupport
				// nodes, through addInputPort and addOutputPort, both in the METHODS allow-list.
				super.initialize(type, oldInstance, newInstance, out);
				if (oldInstance instanceof DynamicPortSupport) {
					for (final InputPort port: ((Node) oldInstance).getInputPorts()) {
						out.writeStatement(new Statement(oldInstance, "addInputPort", new Object[]{port}));
					}
					for (final OutputPort port: ((Node) oldInstance).getOutputPorts()) {
						out.writeStatement(new Statement(oldInstance, "addOutputPort", new Object[]{port}));
					}
				}
			}
		});
		// The port's actual class is instantiated, so a subclass written with this delegate needs
		// an (id, data type) constructor.
		DELEGATE_MAP.put(OutputPort.class, new DefaultPersistenceDelegate() {
			@Override
			protected Expression instantiate(Object oldInstance, Encoder out) {
				return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[]{
						((OutputPort) oldInstance).getId(), ((OutputPort) oldInstance).getDataType()
				});
			}
		});
		DELEGATE_MAP.put(InputPort.class, new DefaultPersistenceDelegate() {
			@Override
			protected Expression instantiate(Object oldInstance, Encoder out) {
				return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[]{
					((InputPort) oldInstance).getId(), ((InputPort) oldInstance).getDataType()
				});
			}
		});
	}
	

	
	/**
	 * A null delegate removes the type's entry instead of storing null.
	 */
	public static void setPersistenceDelegate(Class<?> type, PersistenceDelegate delegate) {
		if (delegate == null) {
			DELEGATE_MAP.remove(type);
		} else {
			DELEGATE_MAP.put(type, delegate);
		}
	}
	
	public static Workflow readWorkflow(InputStream inp) {
		// The stream is read fully into memory because it is parsed twice, once to check and once
		// to decode; it is not closed here.
		return (Workflow) new XMLDecoder(new ByteArrayInputStream(checkWorkflowFile(inp))).readObject();
	}

	/**
	 * Reads the file and lets it pass only if it makes no object but the library's types and
	 * java.util collections and calls no method but those of a saved workflow, so that decoding it
	 * runs no other code.
	 */
	private static byte[] checkWorkflowFile(InputStream inp) {
		try {
			final ByteArrayOutputStream file = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1.
			for (int read = inp.read(buffer); read != -1; read = inp.read(buffer)) {
				file.write(buffer, 0, read);
			}
			final byte[] bytes = file.toByteArray();
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(bytes),
					new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {
					final String type = attributes.getValue("class");
					final String method = attributes.getValue("method");
					// For example, <object class="java.util.ArrayList"> and <void method="add">
					// pass, while <void method="exec"> or any element with a field attribute is
					// rejected.
					if (!ELEMENTS.contains(qName) || attributes.getValue("field") != null
							|| (method != null && !METHODS.contains(method))
							|| (type != null && !"java".equals(qName) && !isWorkflowType(type))) {
						// Throwing here stops the parse, and the catch below turns it into an
						// IllegalArgumentException, so nothing is decoded.
						throw new SAXException("Not allowed in a workflow file: <" + qName + ">");
					}
				}
			});
			return bytes;
		} catch (IOException e) {
			// Each checked failure is wrapped with the same message and keeps its cause.
			throw new IllegalArgumentException("Failed to read workflow", e);
		} catch (SAXException e) {
			throw new IllegalArgumentException("Failed to read workflow", e);
		} catch (ParserConfigurationException e) {
			throw new IllegalArgumentException("Failed to read workflow", e);
		}
	}

	/** A type of the library or one that extends it, or a java.util collection. */
	private static boolean isWorkflowType(String name) {
		try {
			// Passing false loads the class without running its static initialisers; an unknown
			// name is rejected.
			final Class<?> type = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
			// java.util.HashMap passes, java.util.Date fails because it is neither a Collection
			// nor a Map.
			return extendsLibraryType(type) || (name.startsWith("java.util.")
					&& (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * True if the class, any of its interfaces (searched recursively) or any superclass has a name
	 * under com.beldetia.convoy.; the null superclass at the top of a chain ends the recursion.
	 */
	private static boolean extendsLibraryType(Class<?> type) {
		if (type == null) {
			return false;
		}
		for (final Class<?> supertype: type.getInterfaces()) {
			if (extendsLibraryType(supertype)) {
				return true;
			}
		}
		return type.getName().startsWith("com.beldetia.convoy.") || extendsLibraryType(type.getSuperclass());
	}
	
	public static void writeWorkflow(Workflow workflow, OutputStream out) {
		final XMLEncoder encoder = new XMLEncoder(out);
		for (final Class<?> clazz: DELEGATE_MAP.keySet()) {
			encoder.setPersistenceDelegate(clazz, DELEGATE_MAP.get(clazz));
		}
		
		// Delegates are registered per concrete class on this encoder only, so each node or port
		// subclass without its own entry is written like its base type.
		for (final Node node: workflow.getNodes()) {
			if (!(DELEGATE_MAP.containsKey(node.getClass()))) {
				encoder.setPersistenceDelegate(node.getClass(), DELEGATE_MAP.get(Node.class));
			}
			for (final InputPort port: node.getInputPorts()) {
				if (!(DELEGATE_MAP.containsKey(port.getClass()))) {
					encoder.setPersistenceDelegate(port.getClass(), DELEGATE_MAP.get(InputPort.class));
				}
			}
			for (final OutputPort port: node.getOutputPorts()) {
				if (!(DELEGATE_MAP.containsKey(port.getClass()))) {
					encoder.setPersistenceDelegate(port.getClass(), DELEGATE_MAP.get(OutputPort.class));
				}
			}
		}
		
		// What could not be written is reported to the caller, not only logged.
		final Exception[] failure = new Exception[1];
		encoder.setExceptionListener(new ExceptionListener(){
            @Override
            public void exceptionThrown(Exception e) {
                Logger.getLogger(XMLUtils.class.getName()).log(Level.SEVERE, "Failed to parse workflow", e);
                failure[0] = e;
            }
        });
		
		// close writes the closing tags and closes out; the failure is checked afterwards, so out
		// may already hold partial XML when the exception is thrown.
		encoder.writeObject(workflow);
		encoder.flush();
		encoder.close();
		if (failure[0] != null) {
			throw new IllegalArgumentException("Failed to write workflow", failure[0]);
		}
	}
	
	/**
	 * Only static members; no instances.
	 */
	private XMLUtils() {
		//intentionally empty	
	}
}
