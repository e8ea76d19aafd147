/*
 * Reads field values and resolves classes by name through reflection. Class lookup falls back to
 * primitive type names; field lookup tries the fields declared on the class, then its public ones
 * including inherited, and makes the result accessible. Failures are unwrapped from
 * InvocationTargetException and rethrown unchecked through sneakyThrow, even when they are checked
 * exceptions.
 */
package org.zalmelin.iwp_util.async;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import mobi.zalmelin.common_module.utils.LogUtils;

public class ReflectHelper {
	
	private Context context;
	public ReflectHelper(Context context, String classes){
		this.context = context;
	};

	/**
	 * Returns null for an empty name or one that neither Class.forName nor the primitive list
	 * resolves.
	 */
	public Class findClass(String name) {
		return ReflectHelper.resolveClass(name);
	}

	/**
	 * Passes logError as false, so failures propagate without logging.
	 */
	public static Object getFieldValue(Class objClass, String field, Object objectInstance){
		return ReflectHelper.readField(objClass, field, false, objectInstance);
	}

	/**
	 * Index-aligned with primitiveClasses.
	 */
	private static final String[] primitiveNames = { "byte", "short", "int", "long", "float", "double", "boolean", "char"};
	// For processing call to classForName.
	private static final Class[] primitiveClasses = { byte.class, short.class, int.class, long.class, float.class, double.class, boolean.class, char.class};

	private static Class resolveClass(String name) {
		if (TextUtils.isEmpty(name))
			return null;
		Class runclass = null;
		try {
			runclass = Class.forName(name);
		} catch (Throwable exception) {
			unwrapThrowable(exception);
		}
		if (runclass == null && name != null) {
			int primindex;
			// For "int", Class.forName fails and the loop stops at index 2, giving int.class; an
			// unknown name runs to 8, which fails the bound check and leaves null.
			for (primindex = 0; primindex < primitiveNames.length; primindex++) {
				if (name != null && (name.equals(primitiveNames[primindex])))
					break;
			}
			if (primindex < primitiveClasses.length)
				runclass = primitiveClasses[primindex];
		}
		return runclass;
	}

	private static Field findField(Class classField, String name) {
		Field aField = null;
		Throwable exception1 = null;
		try {
			try {
				// getDeclaredField finds any field declared on this class only; getField then
				// covers public fields, including inherited ones.
				aField = classField.getDeclaredField(name);
			} catch (Throwable exception) {
				exception1 = unwrapThrowable(exception);
			}
			if (aField == null) {
				aField = classField.getField(name);
			}

			if (aField != null) {
				aField.setAccessible(true);
			} else {
				if (exception1 != null) {
					throw exception1;
				}
			}
		} catch (Throwable exception) {
			// When neither lookup finds the field, the NoSuchFieldException from getField is the
			// one thrown.
			throw ReflectHelper.<RuntimeException>sneakyThrow(exception);
		}
		return aField;
	}

	/**
	 * instance is the object to read from; pass null for a static field. A missing class or an
	 * empty name throws IllegalArgumentException. Any other failure is rethrown unchecked after
	 * optional logging.
	 */
	private static Object readField(Class objClass, String fieldName, boolean logError, Object instance) {
		Object result = null;
		Throwable error = null;
		if (objClass == null || fieldName == null || fieldName.length() <= 0)
			error = new IllegalArgumentException("parameter incorrect");
		else {
			try {
				Field readField = findField(objClass, fieldName);
				// A primitive field comes back boxed; for an instance field, instance must be
				// non-null.
				result = readField.get(instance);
			} catch (Throwable exception) {
				error = unwrapThrowable(exception);
				if (logError)
					LogUtils.logDebug("ReflctCls", "fail to get [" + fieldName
							+ "] from " + objClass.getCanonicalName(), error);
				result = null;
			}
		}

		if (error != null) {
			throw ReflectHelper.<RuntimeException>sneakyThrow(error);
		}
		return result;
	}

	private static Throwable unwrapThrowable(Throwable input) {
		if (input != null && input instanceof InvocationTargetException) {
			Throwable cause = ((InvocationTargetException) input).getCause();
			// Prefers getCause and falls back to getTargetException; any other throwable is
			// returned unchanged.
			if (cause == null) {
				cause = ((InvocationTargetException) input)
						.getTargetException();
			}
			if (cause != null) {
				input = cause;
			}

		}
		return input;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
