package com.belrorel.webservice.model;

/**
 * A document, or one of its versions, as the webservices give it; an alias has the id of its
 * target document in docRef.
 */
public class WSDocument {
	private long id;

	private String fileName;

	private String date;

	private String fileVersion;

	private Long docRef;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public Long getDocRef() {
		return docRef;
	}

	public void setDocRef(Long docRef) {
		this.docRef = docRef;
	}
}
