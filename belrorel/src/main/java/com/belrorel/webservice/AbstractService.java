package com.belrorel.webservice;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What the webservices share: their date format, e.g. "2026-12-17 20:38:54 +0000".
 */
public abstract class AbstractService {
	public static Date convertStringToDate(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(date);
		} catch (Exception e) {
			return null;
		}
	}
}
