/*
 * Serves as the invocation handler behind a listener proxy for one event set. Every call on the
 * proxy becomes a BeanEventObject that carries the owner's current value, the event set name, the
 * owner's name, the invoked method's name and its arguments. The event is delivered to each
 * BeanEventListener held in a Swing EventListenerList.
 */
package com.solravio.model;

import com.solravio.beans.BeanEventListener;
import com.solravio.beans.BeanEventObject;

import java.beans.EventSetDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import javax.swing.event.EventListenerList;

public class EventSetProxy implements InvocationHandler {
        private EventListenerList listeners = new EventListenerList();
		private EventSetDescriptor eventSetDescriptor;
		private Property owner;
		
		public EventSetProxy(Property property, EventSetDescriptor descriptor) {
			owner = property; eventSetDescriptor = descriptor;
		}
		
      /**
          Forwards a call on the event listener proxy to the registered listeners.
      */
      
      public Object invoke(Object proxy, Method m, Object[] args) {

	          // The list is flattened into class and listener pairs. Starting at length-2 and
	          // stepping by 2 visits each pair, with two listeners giving i=2 and then i=0.
	          Object[] listenerList = listeners.getListenerList();
	          // Process the listeners last to first, notifying those
	          // that are interested in this event
              for (int i = listenerList.length-2; i>=0; i-=2) {
	            // A new event object is built for each listener, and the owner's value is read at
	            // call time.
	            if (listenerList[i] == BeanEventListener.class) {
	              ((BeanEventListener)listenerList[i+1]).beanEvent(
					new BeanEventObject(owner.getValue(), getEventName(), 
								owner.getName(), m.getName(), args));
	            }
	          }
          return null;
      }

      public void addListener(BeanEventListener listener) {
	        listeners.add(BeanEventListener.class, listener);
      }


      public void removeListener(BeanEventListener listener) {
	        listeners.remove(BeanEventListener.class, listener);
      }


      public String getEventName() { return eventSetDescriptor.getName(); }
      public String getEventDisplayName() { return eventSetDescriptor.getDisplayName(); }
      public EventSetDescriptor getEventSetDescriptor() { return eventSetDescriptor; }
	  
	  public Property getOwner() { return owner; }
}
