/*
 * JUnit interceptor that runs each test and lifecycle method of a test class on a twin: a second
 * instance of the same class loaded through the bundle under test. For each call it skips JUnit's
 * own invocation and finds or creates the twin for JUnit's instance. It copies @TempDir fields
 * across, then reflectively invokes the same method on the twin with the same arguments. Twins are
 * kept per original instance, so before-each, test and after-each calls on one JUnit instance
 * share one twin and its fields.
 */
package com.privavik.pulse2.client.common.host;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each test and lifecycle method on a twin of the test instance loaded through the bundle
 * under test, so the body sees the framework's classes. @TempDir fields are copied to the twin
 * before each call.
 */
public class InHost implements InvocationInterceptor {

	/**
	 * A weak map lets a twin be dropped once JUnit no longer holds the original instance; access
	 * is synchronized in twin().
	 */
	private static final Map<Object, Object> twins = new WeakHashMap<Object, Object>();

	@Override
	public void interceptBeforeAllMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extensionContext) throws Throwable {
		// All five interception points funnel into run(), so every lifecycle phase is treated the
		// same way.
		run(invocation, context, extensionContext);
	}

	@Override
	public void interceptBeforeEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extensionContext) throws Throwable {
		run(invocation, context, extensionContext);
	}

	@Override
	public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extensionContext) throws Throwable {
		run(invocation, context, extensionContext);
	}

	@Override
	public void interceptAfterEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extensionContext) throws Throwable {
		run(invocation, context, extensionContext);
	}

	@Override
	public void interceptAfterAllMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extensionContext) throws Throwable {
		run(invocation, context, extensionContext);
	}

	private void run(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extensionContext) throws Throwable {
		// JUnit requires each invocation to be either proceeded or skipped exactly once; skipping
		// keeps the original body from running as well.
		invocation.skip();
		Method method = context.getExecutable();
		// Loading by name through the bundle yields the framework-side class, including classes
		// the test fragment adds to the bundle.
		Class<?> twinClass = OsgiHost.bundle().loadClass(extensionContext.getRequiredTestClass().getName());
		// Static methods such as @BeforeAll have no target, so they run with a null receiver.
		Object target = context.getTarget().isPresent() ? twin(context.getTarget().get(), twinClass) : null;
		// Called with a null original for static methods, which makes copyTempDirs copy only
		// static fields.
		copyTempDirs(extensionContext.getRequiredTestClass(), context.getTarget().orElse(null), twinClass, target);
		// The declaring class may differ from the test class. Parameter types come from JUnit's
		// loader, so the lookup works only where those types are the same classes on both sides,
		// such as JDK types.
		Method twinMethod = OsgiHost.bundle().loadClass(method.getDeclaringClass().getName())
				.getDeclaredMethod(method.getName(), method.getParameterTypes());
		twinMethod.setAccessible(true);
		try {
			// Arguments are passed through as JUnit resolved them.
			twinMethod.invoke(target, context.getArguments().toArray());
		} catch (InvocationTargetException e) {
			// Unwrapping lets JUnit see the body's own assertion failure or exception.
			throw e.getCause();
		}
	}

	/**
	 * The no-argument constructor is made accessible because test classes and their constructors
	 * may be package-private.
	 */
	private static Object twin(Object original, Class<?> twinClass) throws Exception {
		Object twin;
		synchronized (twins) {
			twin = twins.get(original);
			if (twin == null) {
				java.lang.reflect.Constructor<?> constructor = twinClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				twin = constructor.newInstance();
				twins.put(original, twin);
			}
		}
		return twin;
	}

	/**
	 * Copies only fields declared on the test class itself, not on its superclasses.
	 */
	private static void copyTempDirs(Class<?> testClass, Object original, Class<?> twinClass, Object twin)
			throws Exception {
		for (Field field : testClass.getDeclaredFields()) {
			// A field is copied only if it carries @TempDir and its static-ness matches the call.
			// With an instance (original non-null) only instance fields pass; with a static call
			// only static fields pass. For a static field at @BeforeAll, (true) != true is false,
			// so it is copied.
			if (!field.isAnnotationPresent(TempDir.class) || (original == null) != Modifier.isStatic(field.getModifiers()))
				continue;
			field.setAccessible(true);
			// The twin is assumed to declare a field of the same name, which holds because it is
			// the same class from another loader.
			Field twinField = twinClass.getDeclaredField(field.getName());
			twinField.setAccessible(true);
			// For static fields both receivers are null and the static value is transferred.
			twinField.set(twin, field.get(original));
		}
	}
}
