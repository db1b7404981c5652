/*
 * Talks SOAP 1.1 to a server under a caller-given base URL, using its Auth, Folder and System
 * services. Each call builds a request object, wraps it in an envelope, sends it with a fixed
 * timeout and reads properties off the reply. Session work follows login, lookup, logout, with
 * logout in a finally block so the session id is released even when the lookup fails. Failures
 * inside each call are caught, logged and turned into null, false or an empty or partial list.
 */
package com.belrorel.export.installer;

import com.belrorel.export.installer.util.Log;
import com.belrorel.webservice.model.WSFolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the communications to the BelroRel webservices.
 * 
 * 
 */
public class WebserviceClient {
	private static final String WS_NAMESPACE = "http://ws.belrorel.com";

	private static final int SOAP_VERSION = SoapEnvelope.VER11;

	/**
	 * The timeout in milliseconds given to each HttpTransportSE.
	 */
	private static int TIMEOUT = 60000;

	/**
	 * The feature name that validateLicense looks for among those reported by listFeatures.
	 */
	public static final String FEATURE_60 = "Feature_60";

	protected static Logger log = LoggerFactory.getLogger(WebserviceClient.class);

	/**
	 * Every failure is logged and swallowed; a null result means the call or the reading of its
	 * answer failed.
	 */
	private static WSFolder getFolder(String url, String username, String password, String sid, String path) {
		WSFolder folder = null;
		try {
			SoapObject soap = new SoapObject(WS_NAMESPACE, "findByPath");
			soap.addProperty("sid", sid);
			soap.addProperty("path", path);

			// A slash is added only when missing, so a base URL with or without a trailing slash
			// gives the same address.
			String invocationUrl = url + (url.endsWith("/") ? "" : "/") + "services/Folder";
			System.out.println("Invoking " + invocationUrl);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(soap);
			HttpTransportSE transport = new HttpTransportSE(invocationUrl, TIMEOUT);
			transport.call("", envelope);

			// A reply that is not a SoapObject throws here, and the catch then returns null.
			SoapObject response = (SoapObject) envelope.getResponse();

			// Created before parsing; a missing or non-numeric field below drops it again in the
			// catch, so a partly filled folder is never returned.
			folder = new WSFolder();
			folder.setId(Long.parseLong(getProperty(response, "id")));
			folder.setParentId(Long.parseLong(getProperty(response, "parentId")));
			folder.setName(getProperty(response, "name"));
			folder.setType(Integer.parseInt(getProperty(response, "type")));
		} catch (Throwable t) {
			folder = null;
			Log.error(t.getMessage(), t);
		}
		return folder;
	}

	/**
	 * Gets a folder
	 */
	public static WSFolder getFolder(String url, String username, String password, String path) {
		// If login fails, sid is null; the lookup is still attempted with it, and logout then does
		// nothing.
		String sid = login(url, username, password);
		WSFolder folder = null;
		try {
			folder = getFolder(url, username, password, sid, path);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		} finally {
			logout(url, sid);
		}
		return folder;
	}

	public static boolean validateLicense(String url) {
		if (!listFeatures(url).contains(FEATURE_60))
			log.info("Feature not enabled in BelroRel");
		// Each of the two checks makes its own getInfo call, so the logged answer and the returned
		// one come from separate requests.
		return listFeatures(url).contains(FEATURE_60);
	}

	/**
	 * Lists the features
	 */
	public static List<String> listFeatures(String url) {
		List<String> features = new ArrayList<String>();

		Log.info("Try to contact BelroRel: " + url, null);

		try {
			SoapObject soap = new SoapObject(WS_NAMESPACE, "getInfo");

			String invocationUrl = url + (url.endsWith("/") ? "" : "/") + "services/System";
			System.out.println("Invoking " + invocationUrl);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(soap);
			HttpTransportSE transport = new HttpTransportSE(invocationUrl, TIMEOUT);
			transport.call("", envelope);

			SoapObject response = (SoapObject) envelope.getResponse();
			// One PropertyInfo is refilled for each index. Every property named features is added,
			// so a repeated entry gives one item each. A failure partway through returns whatever
			// was added so far.
			PropertyInfo pinfo = new PropertyInfo();
			for (int i = 0; i < response.getPropertyCount(); i++) {
				response.getPropertyInfo(i, pinfo);
				if (pinfo.getName().equals("features")) {
					features.add(response.getProperty(i).toString());
				}
			}
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
		return features;
	}

	/**
	 * Executes the login operation
	 */
	public static String login(String url, String username, String password) {
		String sid = null;
		try {
			SoapObject soap = new SoapObject(WS_NAMESPACE, "login");
			soap.addProperty("username", username);
			soap.addProperty("password", password);

			String invocationUrl = url + (url.endsWith("/") ? "" : "/") + "services/Auth";
			System.out.println("Invoking " + invocationUrl);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(soap);
			HttpTransportSE transport = new HttpTransportSE(invocationUrl, TIMEOUT);
			transport.call("", envelope);

			// The session id is the string form of the reply; any failure leaves it null.
			sid = envelope.getResponse().toString();
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
		return sid;
	}

	/**
	 * Tests the credentials
	 */
	public static boolean testCredentials(String url, String username, String password) {
		String sid = null;
		try {
			sid = login(url, username, password);
			// An empty id also counts as a failure. Throwing sends it through the same catch,
			// which logs it and returns false.
			if ((sid==null) || "".equals(sid))
				throw new IOException("Invalid credentials");
			Log.info("Server connected", null);
			return true;
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
			return false;
		} finally {
			// logout skips only null, so an empty id is still sent.
			logout(url, sid);
		}
	}

	/**
	 * Executes the logout operation
	 */
	public static void logout(String url, String sid) {
		// Null means no session was opened, so there is nothing to end.
		if (sid == null)
			return;

		try {
			SoapObject soap = new SoapObject(WS_NAMESPACE, "logout");
			soap.addProperty("sid", sid);

			String invocationUrl = url + (url.endsWith("/") ? "" : "/") + "services/Auth";
			System.out.println("Invoking " + invocationUrl);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(soap);
			HttpTransportSE transport = new HttpTransportSE(invocationUrl, TIMEOUT);
			transport.call("", envelope);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
	}

	/**
	 * Returns the first property with the given name. It returns null when the object is null, the
	 * name is absent or the value prints as anyType{}. Callers that parse numbers then get an
	 * exception from the parse.
	 */
	private static String getProperty(SoapObject object, String name) {
		if (object == null)
			return null;

		PropertyInfo pinfo = new PropertyInfo();
		for (int i = 0; i < object.getPropertyCount(); i++) {
			object.getPropertyInfo(i, pinfo);
			if (pinfo.getName().equals(name)) {
				String val = object.getProperty(i).toString();
				if ("anyType{}".equals(val) || val == null)
					return null;
				return val;
			}
		}
		return null;
	}
}
