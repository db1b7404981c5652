/*
 * Calls the Document service's listing and version operations and turns each returned "return"
 * record into a WSDocument, copying its fields by name through the helpers of AbstractSoapClient.
 */
package com.belrorel.webservice.soap.client;

import java.io.IOException;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import com.belrorel.webservice.model.WSDocument;

/**
 * Client of the Document webservice.
 */
public class SoapDocumentClient extends AbstractSoapClient {

	public SoapDocumentClient(String endpoint) {
		super(endpoint);
	}

	/**
	 * The documents of a folder, only those named fileName unless it is null.
	 */
	public WSDocument[] listDocuments(String sid, long folderId, String fileName) throws IOException {
		return toDocuments(invoke("listDocuments", "sid", sid, "folderId", folderId, "fileName", fileName));
	}

	/**
	 * The versions of a document, oldest first.
	 */
	public WSDocument[] getVersions(String sid, long docId) throws IOException {
		return toDocuments(invoke("getVersions", "sid", sid, "docId", docId));
	}

	/**
	 * An answer with no return record, such as an empty folder, gives an empty array rather than
	 * null.
	 */
	private static WSDocument[] toDocuments(SoapObject answer) {
		List<Object> records = values(answer, "return");
		WSDocument[] docs = new WSDocument[records.size()];
		for (int i = 0; i < docs.length; i++) {
			SoapObject record = (SoapObject) records.get(i);
			docs[i] = new WSDocument();
			// longValue gives null for a missing id, and unboxing that into setId(long) throws
			// NullPointerException; docRef stays null for a document that is no alias.
			docs[i].setId(longValue(record, "id"));
			docs[i].setFileName(value(record, "fileName"));
			docs[i].setDate(value(record, "date"));
			docs[i].setFileVersion(value(record, "fileVersion"));
			docs[i].setDocRef(longValue(record, "docRef"));
		}
		return docs;
	}
}
