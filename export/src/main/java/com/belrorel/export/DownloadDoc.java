package com.belrorel.export;

import com.belrorel.util.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Downloads documents from the server's download address, under the settings' url, in a session.
 */
public class DownloadDoc {
	private String sid;

	public DownloadDoc(String sid) {
		this.sid = sid;
	}

	/**
	 * Writes a version of the document into target, the current one when fileVersion is null. An
	 * HTTP error throws.
	 */
	public void download(long docId, String fileVersion, File target) throws IOException {
		String url = Context.get().getProperties().getProperty("url") + "/download?sid="
				+ URLEncoder.encode(sid, StandardCharsets.UTF_8) + "&docId=" + docId
				+ (fileVersion == null ? "" : "&fileVersion=" + URLEncoder.encode(fileVersion, StandardCharsets.UTF_8));
		try (InputStream in = new URL(url).openStream()) {
			FileUtils.copyInputStreamToFile(in, target);
		}
	}
}
