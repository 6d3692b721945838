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
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class XMLUtils {
	
	private static final Map<Class<?>, PersistenceDelegate> DELEGATE_MAP = new ConcurrentHashMap<Class<?>, PersistenceDelegate>();

	static {
		DELEGATE_MAP.put(Workflow.Connection.class, new DefaultPersistenceDelegate() {
			@Override
			protected Expression instantiate(Object oldInstance, Encoder out) {
				final Workflow.Connection oldCon = (Workflow.Connection) oldInstance;
				return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[]{
						oldCon.getFromNode(), oldCon.getFromPortId(), oldCon.getToNode(), oldCon.getToPortId()
				});
			}

		});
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
	

	
	public static void setPersistenceDelegate(Class<?> type, PersistenceDelegate delegate) {
		if (delegate == null) {
			DELEGATE_MAP.remove(type);
		} else {
			DELEGATE_MAP.put(type, delegate);
		}
	}
	
	public static Workflow readWorkflow(InputStream inp) {
		return (Workflow) new XMLDecoder(inp).readObject();
	}
	
	public static void writeWorkflow(Workflow workflow, OutputStream out) {
		final XMLEncoder encoder = new XMLEncoder(out);
		for (final Class<?> clazz: DELEGATE_MAP.keySet()) {
			encoder.setPersistenceDelegate(clazz, DELEGATE_MAP.get(clazz));
		}
		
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
		
		encoder.setExceptionListener(new ExceptionListener(){
            @Override
            public void exceptionThrown(Exception e) {
                Logger.getLogger(XMLUtils.class.getName()).log(Level.SEVERE, "Failed to parse workflow", e);
            }
        });
		
		encoder.writeObject(workflow);
		encoder.flush();
		encoder.close();
	}
	
	private XMLUtils() {
		//intentionally empty	
	}
}
