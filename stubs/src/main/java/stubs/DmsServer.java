package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the DMS server, which can't be had here. It serves the SOAP services Auth, System,
 * Folder and Document and the download address over a folder of this machine: subfolders are
 * folders, files are documents, and a symbolic link to a folder or file inside it is an alias.
 * Ids are given on first sight; each time a file's modification time changed, a new version is
 * recorded with its content. The features never list Feature_60, so the licence always refuses.
 * <p>
 * Usage: java -cp stubs/target/classes stubs.DmsServer PORT FOLDER USERNAME PASSWORD
 */
public class DmsServer {
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String[] FEATURES = { "Feature_1", "Feature_5", "Feature_9" };

	private record Version(String number, long time, byte[] content) {
	}

	private Path root;

	private String username;

	private String password;

	private Set<String> sessions = new HashSet<String>();

	/**
	 * Paths relative to the root, "" being the root; a path's id is its index plus one.
	 */
	private List<String> paths = new ArrayList<String>();

	private Map<String, List<Version>> versions = new HashMap<String, List<Version>>();

	public DmsServer(File folder, String username, String password) {
		this.root = folder.toPath();
		this.username = username;
		this.password = password;
		id("");
	}

	public static void main(String[] args) throws IOException {
		int port = new DmsServer(new File(args[1]), args[2], args[3]).start(Integer.parseInt(args[0]));
		System.out.println("DMS stand-in serving " + args[1] + " at http://localhost:" + port);
	}

	/**
	 * Serves on the loopback address; port 0 takes a free one. Returns the port.
	 */
	public int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/services/", this::soap);
		server.createContext("/download", this::download);
		server.start();
		return server.getAddress().getPort();
	}

	private void soap(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node operation = factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS(SOAP_NS, "Body").item(0).getFirstChild();
			Map<String, String> params = new HashMap<String, String>();
			for (Node param = operation.getFirstChild(); param != null; param = param.getNextSibling())
				params.put(param.getLocalName(), param.getTextContent());
			String name = operation.getLocalName() + "Response";
			answer = "<n:" + name + " xmlns:n=\"http://ws.belrorel.com\">" + call(operation.getLocalName(), params)
					+ "</n:" + name + ">";
		} catch (Exception e) {
			status = 500;
			answer = "<soap:Fault><faultcode>soap:Server</faultcode>" + element("faultstring", String.valueOf(e.getMessage()))
					+ "</soap:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS
				+ "\"><soap:Body>" + answer + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		send(exchange, status, bytes);
	}

	private String call(String operation, Map<String, String> params) throws IOException {
		if ("login".equals(operation)) {
			if (!username.equals(params.get("username")) || !password.equals(params.get("password")))
				throw new IOException("Invalid credentials");
			String sid = UUID.randomUUID().toString();
			sessions.add(sid);
			return element("return", sid);
		} else if ("getInfo".equals(operation)) {
			StringBuilder sb = new StringBuilder("<return>");
			for (String feature : FEATURES)
				sb.append(element("features", feature));
			return sb.append("</return>").toString();
		} else if (!sessions.contains(params.get("sid")))
			throw new IOException("Invalid or closed session");

		switch (operation) {
		case "logout":
			sessions.remove(params.get("sid"));
			return "";
		case "findByPath":
			return folder(params.get("path").replaceAll("^/+|/+$", ""));
		case "getFolder":
			return folder(path(params.get("folderId")));
		case "listChildren":
			return list(path(params.get("folderId")), true, null);
		case "listDocuments":
			return list(path(params.get("folderId")), false, params.get("fileName"));
		case "getVersions":
			String rel = path(params.get("docId"));
			StringBuilder sb = new StringBuilder();
			if (rel != null && Files.isRegularFile(root.resolve(rel)))
				for (Version version : versions(rel))
					sb.append(document(rel, version));
			return sb.toString();
		default:
			throw new IOException("Unknown operation " + operation);
		}
	}

	/**
	 * GET /download?sid=S&docId=N[&fileVersion=V]: the bytes of that version, the current one
	 * without fileVersion.
	 */
	private void download(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] param = pair.split("=", 2);
			params.put(param[0], URLDecoder.decode(param[1], StandardCharsets.UTF_8));
		}
		byte[] content = null;
		int status = 403;
		if (sessions.contains(params.get("sid"))) {
			status = 404;
			String rel = path(params.get("docId"));
			if (rel != null && Files.isRegularFile(root.resolve(rel)))
				for (Version version : versions(rel))
					if (params.get("fileVersion") == null || version.number().equals(params.get("fileVersion")))
						content = version.content();
		}
		send(exchange, content == null ? status : 200, content);
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
		if (bytes != null)
			exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * The record of the folder at rel, or nothing when there is none.
	 */
	private String folder(String rel) throws IOException {
		if (rel == null || !Files.isDirectory(root.resolve(rel)))
			return "";
		return "<return>" + element("id", id(rel)) + element("parentId", id(rel.substring(0, Math.max(0, rel.lastIndexOf('/')))))
				+ element("name", rel.isEmpty() ? "/" : root.resolve(rel).getFileName()) + element("type", 0)
				+ element("foldRef", ref(rel)) + "</return>";
	}

	private String document(String rel, Version version) throws IOException {
		return "<return>" + element("id", id(rel)) + element("fileName", root.resolve(rel).getFileName())
				+ element("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(version.time())))
				+ element("fileVersion", version.number()) + element("docRef", ref(rel)) + "</return>";
	}

	/**
	 * The records of the child folders, or of the documents named fileName (all when null).
	 */
	private String list(String rel, boolean folders, String fileName) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (rel != null && Files.isDirectory(root.resolve(rel)))
			try (Stream<Path> children = Files.list(root.resolve(rel))) {
				for (Path child : children.sorted().toList()) {
					String name = child.getFileName().toString();
					String childRel = rel.isEmpty() ? name : rel + "/" + name;
					if (folders && Files.isDirectory(child))
						sb.append(folder(childRel));
					else if (!folders && Files.isRegularFile(child) && (fileName == null || fileName.equals(name))) {
						List<Version> list = versions(childRel);
						sb.append(document(childRel, list.get(list.size() - 1)));
					}
				}
			}
		return sb.toString();
	}

	/**
	 * The versions of the file at rel, oldest first, after recording a new one if its
	 * modification time changed.
	 */
	private List<Version> versions(String rel) throws IOException {
		Path file = root.resolve(rel);
		List<Version> list = versions.computeIfAbsent(rel, k -> new ArrayList<Version>());
		long time = Files.getLastModifiedTime(file).toMillis();
		if (list.isEmpty() || list.get(list.size() - 1).time() != time)
			list.add(new Version("1." + list.size(), time, Files.readAllBytes(file)));
		return list;
	}

	/**
	 * The id of a symbolic link's target inside the root, or null when rel is no alias.
	 */
	private Long ref(String rel) throws IOException {
		Path link = root.resolve(rel);
		if (rel.isEmpty() || !Files.isSymbolicLink(link))
			return null;
		Path base = root.toRealPath();
		Path target = link.toRealPath();
		return target.startsWith(base) ? id(base.relativize(target).toString()) : null;
	}

	private long id(String rel) {
		int index = paths.indexOf(rel);
		if (index < 0) {
			paths.add(rel);
			index = paths.size() - 1;
		}
		return index + 1;
	}

	private String path(String id) {
		int index = Integer.parseInt(id) - 1;
		return index >= 0 && index < paths.size() ? paths.get(index) : null;
	}

	private static String element(String name, Object value) {
		if (value == null)
			return "";
		return "<" + name + ">" + value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</" + name + ">";
	}
}
