/*
 * Both lookups hand back the name they are given, unchanged, and resolveMethodName never consults
 * the owner class or the parameter types.
 */
package ixveza;

/**
 * Names under which the running server keeps its internal classes and methods, for the checks that
 * reach them by reflection. The names asked for are the ones the server uses, so each is given back
 * as it is; a name that is not there makes the caller's lookup fail, which the callers catch.
 */
public class ReflectNames {

	public static String resolveClassName(String name) {
		return name;
	}

	public static String resolveMethodName(String name, Class owner, Class[] parameterTypes) {
		return name;
	}
}
