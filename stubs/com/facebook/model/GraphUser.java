// Stand-in for the Facebook SDK's GraphUser (a sign-in service, not rebuilt): the user's fields
// that this project reads, by their Graph API names.
package com.facebook.model;

import java.util.Map;

public class GraphUser {
	private final Map<String, Object> properties;
	private final GraphLocation location;

	public GraphUser(Map<String, Object> properties, GraphLocation location) {
		this.properties = properties;
		this.location = location;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public String getFirstName() {
		return (String) getProperty("first_name");
	}

	public String getLastName() {
		return (String) getProperty("last_name");
	}

	public String getUsername() {
		return (String) getProperty("username");
	}

	public String getLink() {
		return (String) getProperty("link");
	}

	public String getBirthday() {
		return (String) getProperty("birthday");
	}

	public GraphLocation getLocation() {
		return location;
	}
}
