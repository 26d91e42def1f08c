/*
 * Reflection helpers that subclasses use to reach non-public Eclipse members. Each lookup helper
 * makes the member accessible and returns it; on failure it merges an ERROR status into the
 * caller's MultiStatus and returns null instead of throwing, so several lookups can be made in one
 * pass and their failures reported together. The use helpers wrap reflective access errors in the
 * unchecked APIBridgingException, while an InvocationTargetException thrown by the target itself
 * is passed up to the caller. Callers are expected to check the MultiStatus before using any
 * looked-up member, since a failed lookup leaves it null.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Base class for accessing internal Eclipse APIs.
 */
public abstract class APIAccessor {
	/**
	 * Only fields declared directly on sourceClass are found, not inherited ones.
	 */
	protected static Field getRequiredField(MultiStatus status, Class<?> sourceClass, String fieldName, Class<?> fieldType) {
		try {
			Field f = sourceClass.getDeclaredField(fieldName);
			// The type must match exactly, so a field declared as int is rejected when
			// Integer.class is passed, and so is a subtype.
			if (f.getType().equals(fieldType)) {
				f.setAccessible(true);
				return f;
			} else {
				status.merge(new Status(
					IStatus.ERROR, "com.privavik.pulse2.client.common", 
					MessageFormat.format(
						"Field {0} in class {1} was not of type {2}", 
						fieldName, sourceClass.getName(), fieldType.getName()
					)
				));
			}
		} catch (Exception e) {
			// This catch covers both a missing field and a failed setAccessible call, and both are
			// reported with the same message.
			status.merge(new Status(
				IStatus.ERROR, "com.privavik.pulse2.client.common", 
				MessageFormat.format(
					"Could not find {0} in class {1}", 
					fieldName, sourceClass.getName()
				)
			));
		}
		
		return null;
	}
	
	/**
	 * A null owner reads a static field. An owner of the wrong class raises
	 * IllegalArgumentException, which is rethrown as APIBridgingException.
	 */
	protected static Object getFieldValue(Field f, Object owner) {
		try {
			return f.get(owner);
		} catch (IllegalArgumentException e) {
			throw new APIBridgingException(MessageFormat.format(
					"Could not access the value of {0}.{1} in {2}",
					f.getDeclaringClass().getName(),
					f.getName(),
					owner
				), e);
		} catch (IllegalAccessException e) {
			throw new APIBridgingException(MessageFormat.format(
					"Could not access the value of {0}.{1} in {2}",
					f.getDeclaringClass().getName(),
					f.getName(),
					owner
				), e);
		}
	}
	
	/**
	 * The parameter types must match the declaration exactly. The return type is also compared
	 * exactly, so a void method needs void.class.
	 */
	protected static Method getRequiredMethod(MultiStatus status, Class<?> sourceClass, String methodName, Class<?> returnType, Class<?>... parameterTypes) {
		try {
			Method m = sourceClass.getDeclaredMethod(methodName, parameterTypes);
			if (m.getReturnType().equals(returnType)) {
				m.setAccessible(true);
				return m;
			} else {
				status.merge(new Status(
					IStatus.ERROR, "com.privavik.pulse2.client.common", 
					MessageFormat.format(
						"The return type of method {0}.{1} is not {2}", 
						sourceClass.getName(), methodName, returnType.getName()
					)
				));
			}
		} catch (Exception e) {
			status.merge(new Status(
				IStatus.ERROR, "com.privavik.pulse2.client.common", 
				MessageFormat.format(
					"Could not find method {0}.{1}", 
					sourceClass.getName(), methodName
				), e
			));
		}
		
		return null;
	}
	
	/**
	 * Only reflective failures are wrapped. An exception thrown by the invoked method itself
	 * arrives as InvocationTargetException and is declared to the caller.
	 */
	protected static Object invokeMethod(Method m, Object owner, Object... params) 
		throws InvocationTargetException {
		try {
			return m.invoke(owner, params);
		} catch (IllegalArgumentException e) {
			throw new APIBridgingException(MessageFormat.format(
					"Could not invoke {0} on object {1}",
					m, owner
				), e);
		} catch (IllegalAccessException e) {
			throw new APIBridgingException(MessageFormat.format(
					"Could not invoke {0} on object {1}",
					m, owner
				), e);
		}
	}
	
	protected static void setFieldValue(Field f, Object owner, Object value) {
		try {
			f.set(owner, value);
		} catch (IllegalArgumentException e) {
			throw new APIBridgingException(MessageFormat.format(
					"Could not set the value of {0}.{1} in {2} to be {3}",
					f.getDeclaringClass().getName(),
					f.getName(),
					owner,
					value
				), e);
		} catch (IllegalAccessException e) {
			throw new APIBridgingException(MessageFormat.format(
					"Could not set the value of {0}.{1} in {2} to be {3}",
					f.getDeclaringClass().getName(),
					f.getName(),
					owner,
					value
				), e);
		}
	}
	
	/**
	 * Unlike the field and method lookups, there is no further type check here, so the only
	 * failures are lookup and accessibility errors.
	 */
	protected static <E> Constructor<E> getRequiredConstructor(MultiStatus status, Class<E> sourceClass, Class<?>... parameterTypes) {
		try {
			Constructor<E> c = sourceClass.getDeclaredConstructor(parameterTypes);
			c.setAccessible(true);
			return c;
		} catch (Exception e) {
			status.merge(new Status(
				IStatus.ERROR, "com.privavik.pulse2.client.common", 
				MessageFormat.format(
					"Could not find constructor {0}({1})", 
					sourceClass.getName(), Arrays.asList(parameterTypes)
				), e
			));
		}
		
		return null;
	}
	
	/**
	 * InstantiationException, raised for example when the class is abstract, is wrapped just like
	 * argument and access errors.
	 */
	protected static <E> E invokeConstructor(Constructor<E> c, Object... parameters) throws InvocationTargetException {
		try {
			return c.newInstance(parameters);
		} catch (IllegalArgumentException e) {
			throw new APIBridgingException(MessageFormat.format(
					"Could not invoke the constructor of {0}",
					c
				), e);
		} catch (InstantiationException e) {
			throw new APIBridgingException(MessageFormat.format(
					"Could not invoke the constructor of {0}",
					c
				), e);
		} catch (IllegalAccessException e) {
			throw new APIBridgingException(MessageFormat.format(
					"Could not invoke the constructor of {0}",
					c
				), e);
		}
	}
	
	/**
	 * The first declared member class whose simple name matches is returned, so "Entry" can find
	 * Outer.Entry. Inherited member classes are not searched.
	 */
	protected static Class<? extends Object> getRequiredInnerType(MultiStatus status, Class<?> sourceClass,
		String innerClassName) {
		for (Class<?> c: sourceClass.getDeclaredClasses()) {
			if (c.getSimpleName().equals(innerClassName)) {
				return c;
			}
		}
		
		status.merge(new Status(
			IStatus.ERROR, "com.privavik.pulse2.client.common", 
			MessageFormat.format(
				"Could not find class {0}.{1}", 
				sourceClass.getName(), innerClassName
			)
		));
		
		return null;
	}
}
