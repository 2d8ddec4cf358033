package com.jalvelio.ui.macos;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

/**
  * Proxy class that implements com.apple.eawt.ApplicationListener without the class being
  * present in the compiler build path.
  *
  * NOTE: This class *must not* reference com.apple.* classes, since this package may be missing
  * in the compiler build path.
  */
@SuppressWarnings("unused")
public class ApplicationListenerProxy implements InvocationHandler {

	public static final String EVENT_CLASS = "com.apple.eawt.ApplicationEvent";

	private final Method setHandledMethod;

	private final Map<String, Method> handlerMethods;

	/**
	 * Looks up setHandled reflectively so this class never links against com.apple classes; if the
	 * event class is missing, setHandledMethod stays null and every listener call becomes a no-op.
	 */
	public ApplicationListenerProxy() {
		Method setHandled = null;
		try {
			Class<?> eventClass = Class.forName(EVENT_CLASS);
			setHandled = eventClass.getMethod("setHandled", boolean.class);
		} catch (Exception e) {
			// The Apple API event class is not available
			LoggerFactory.getLogger(ApplicationListenerProxy.class).warn("Error obtaining Apple API ApplicationEvent", e);
		}
		setHandledMethod = setHandled;
		// Maps each public method starting with "handle" by name, so a listener callback is routed
		// to the method sharing its name; adding an overload with the same name would make toMap
		// throw on the duplicate key.
		handlerMethods = Arrays.stream(ApplicationListenerProxy.class.getMethods())
				.filter(method -> method.getName().startsWith("handle"))
				.collect(Collectors.toMap(Method::getName, Function.identity()));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (setHandledMethod == null) {
			// The method to handle the listener event cannot be accessed
			return null;
		}
		// Mark the event as handled according to the result of the matching handler method
		Object evt = args[0];
		String methodName = method.getName();
		Method delegateMethod = handlerMethods.get(methodName);
		// The handler's boolean result becomes the event's handled flag; a callback name with no
		// matching handle method gives a null delegate and throws here.
		setHandledMethod.invoke(evt, delegateMethod.invoke(this));
		// No return value
		return null;
	}

	public boolean handleAbout() {
		return false;
	}

	public boolean handleOpenApplication() {
		return false;
	}

	public boolean handleOpenFile() {
		return false;
	}

	public boolean handlePreferences() {
		return false;
	}

	public boolean handlePrintFile() {
		return false;
	}

	public boolean handleQuit() {
		return false;
	}

	public boolean handleReOpenApplication() {
		return false;
	}
}
