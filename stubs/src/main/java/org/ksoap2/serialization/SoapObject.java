package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ksoap2, which no registry here serves: an element with its named properties, in
 * order. A property's value is a String or another SoapObject; an empty element is a SoapObject
 * named "anyType" with no properties.
 */
public class SoapObject {
	private String namespace;

	private String name;

	private List<Object[]> properties = new ArrayList<Object[]>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.add(new Object[] { name, value });
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public void getPropertyInfo(int index, PropertyInfo info) {
		info.name = (String) properties.get(index)[0];
	}

	public Object getProperty(int index) {
		return properties.get(index)[1];
	}

	/**
	 * For example "return{id=4; name=docs; }", or "anyType{}" for an empty element.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(name + "{");
		for (Object[] property : properties)
			sb.append(property[0] + "=" + property[1] + "; ");
		return sb.append("}").toString();
	}
}
