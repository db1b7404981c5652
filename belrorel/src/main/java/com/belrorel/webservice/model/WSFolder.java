package com.belrorel.webservice.model;

/**
 * A folder of the DMS as the webservices give it; an alias has the id of its target folder in
 * foldRef.
 */
public class WSFolder {
	private long id;

	private long parentId;

	private String name;

	private int type;

	private Long foldRef;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Long getFoldRef() {
		return foldRef;
	}

	public void setFoldRef(Long foldRef) {
		this.foldRef = foldRef;
	}
}
