/*
 * Calls the Folder service and maps each "return" record to a WSFolder through toFolders; the
 * single-folder calls keep only the first record and give null when the answer has none.
 */
package com.belrorel.webservice.soap.client;

import java.io.IOException;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import com.belrorel.webservice.model.WSFolder;

/**
 * Client of the Folder webservice; an unknown folder gives null.
 */
public class SoapFolderClient extends AbstractSoapClient {

	public SoapFolderClient(String endpoint) {
		super(endpoint);
	}

	public WSFolder getFolder(String sid, long folderId) throws IOException {
		WSFolder[] folders = toFolders(invoke("getFolder", "sid", sid, "folderId", folderId));
		return folders.length == 0 ? null : folders[0];
	}

	/**
	 * Finds a folder by its path, "/" being the root.
	 */
	public WSFolder findByPath(String sid, String path) throws IOException {
		WSFolder[] folders = toFolders(invoke("findByPath", "sid", sid, "path", path));
		return folders.length == 0 ? null : folders[0];
	}

	/**
	 * A folder without subfolders gives an empty array.
	 */
	public WSFolder[] listChildren(String sid, long folderId) throws IOException {
		return toFolders(invoke("listChildren", "sid", sid, "folderId", folderId));
	}

	private static WSFolder[] toFolders(SoapObject answer) {
		List<Object> records = values(answer, "return");
		WSFolder[] folders = new WSFolder[records.size()];
		for (int i = 0; i < folders.length; i++) {
			SoapObject record = (SoapObject) records.get(i);
			folders[i] = new WSFolder();
			folders[i].setId(longValue(record, "id"));
			folders[i].setParentId(longValue(record, "parentId"));
			folders[i].setName(value(record, "name"));
			// A missing type makes value give null and Integer.parseInt throw
			// NumberFormatException; id and parentId must be present too, since they unbox to
			// long.
			folders[i].setType(Integer.parseInt(value(record, "type")));
			folders[i].setFoldRef(longValue(record, "foldRef"));
		}
		return folders;
	}
}
