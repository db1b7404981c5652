package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2, which no registry here serves: the name of a property, filled in by
 * {@link SoapObject#getPropertyInfo(int, PropertyInfo)}.
 */
public class PropertyInfo {
	String name;

	public String getName() {
		return name;
	}
}
