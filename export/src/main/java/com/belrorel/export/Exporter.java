/*
 * Task that mirrors a folder tree from a document management server, reached through SOAP clients,
 * into a local directory. runTask opens a session, checks the server's feature list, resolves the
 * root folder and hands it to synchronize. synchronize walks the tree depth-first: per folder it
 * downloads new or changed documents (or every version, when versioning is on), optionally deletes
 * local files and directories with no remote counterpart, and then recurses into child folders.
 * Option flags come from the config set via setConfig. The session id and counters are instance
 * fields shared by both methods, so two overlapping runs of one instance would share them.
 */
package com.belrorel.export;

import com.belrorel.core.task.Task;
import com.belrorel.i18n.I18N;
import com.belrorel.util.Context;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.webservice.AbstractService;
import com.belrorel.webservice.model.WSDocument;
import com.belrorel.webservice.model.WSFolder;
import com.belrorel.webservice.model.WSSystemInfo;
import com.belrorel.webservice.soap.client.SoapAuthClient;
import com.belrorel.webservice.soap.client.SoapDocumentClient;
import com.belrorel.webservice.soap.client.SoapFolderClient;
import com.belrorel.webservice.soap.client.SoapSystemClient;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * The exporter task
 * 
 */
public class Exporter extends Task {
	public static final String NAME = "Exporter";

	/**
	 * Per-run counters: reset in runTask, incremented by synchronize, and reported both in the log
	 * summary and in prepareReport.
	 */
	private long imported = 0;

	private long updated = 0;

	private long deleted = 0;

	private long errors = 0;

	private int count = 0;

	/**
	 * Session id from the login in runTask; every SOAP call in synchronize passes it, and
	 * runTask's finally block logs it out.
	 */
	private String sid;

	private SoapAuthClient auth;

	private SoapFolderClient folderClient;

	private SoapDocumentClient documentClient;

	private SoapSystemClient system;

	/**
	 * Set through setConfig, not by the constructor; synchronize and runTask read it, so it must
	 * be set before the task runs.
	 */
	private ContextProperties config;

	/**
	 * Root folder on the server, given either as a numeric folder id or as a path; see runTask.
	 */
	private String source;

	private String target;

	/**
	 * Created per run from the current session, only after login and the feature check succeed.
	 */
	private DownloadDoc downloader;

	/**
	 * Default constructor
	 */
	public Exporter() {
		super(NAME);
		log = LoggerFactory.getLogger(Exporter.class);
		// This local configuration only supplies the service base URL and is not stored in the
		// config field. If any client constructor fails, the error is only logged, and that client
		// and all later ones stay null.
		ContextProperties config = Context.get().getProperties();
		try {
			auth = new SoapAuthClient(config.getProperty("url") + "/services/Auth");
			folderClient = new SoapFolderClient(config.getProperty("url") + "/services/Folder");
			documentClient = new SoapDocumentClient(config.getProperty("url") + "/services/Document");
			system = new SoapSystemClient(config.getProperty("url") + "/services/System");
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Recursive method that walks on the source Belrorel folder and exports
	 * the content inside target located.
	 * 
	 * @param src source folder
	 * @param dst target location
	 */
	public void synchronize(WSFolder src, File dst) {
		log.info("Synchronize folder " + src.getName() + " into " + dst.getAbsolutePath());

		boolean processFolderAlias = "true".equals(config.get("folderalias"));

		WSFolder wsFolder = null;
		try {
			// A folder alias carries a foldRef; the referenced folder replaces src so its content
			// is exported, unless folder aliases are disabled, in which case the alias is skipped.
			// If the lookup fails, the error is logged without being counted and the original src
			// is used.
			wsFolder = folderClient.getFolder(sid, src.getId());
			if (wsFolder != null && wsFolder.getFoldRef() != null)
				src = folderClient.getFolder(sid, wsFolder.getFoldRef());

			if ((wsFolder != null) && (wsFolder.getFoldRef() != null) && (!processFolderAlias)) {
				log.info("Folder {} skipped because it is an alias", src.getName());
				return;
			}
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}

		dst.mkdirs();
		dst.mkdir();

		WSDocument[] docs = null;
		try {
			// A failure to list documents counts one error and abandons this folder together with
			// all its subfolders.
			docs = documentClient.listDocuments(sid, src.getId(), null);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			errors++;
			return;
		}

		boolean versioning = "true".equals(config.get("versioning"));
		boolean delete = "true".equals(config.get("delete"));
		boolean processFileAlias = "true".equals(config.get("filealias"));

		// Names expected in dst; the delete pass below keeps only local files matching them.
		Set<String> fileNames = new HashSet<String>();

		if (docs != null) {
			for (WSDocument wsDoc : docs) {
				// The interrupt flag is checked between documents; returning here leaves the rest
				// of this folder and all its subfolders unprocessed.
				if (interruptRequested)
					return;

				if ((wsDoc.getDocRef() != null) && (!processFileAlias)) {
					log.info("File {} skipped because it is an alias", wsDoc.getFileName());
					continue;
				}

				if (!versioning) {
					String filename = wsDoc.getFileName();
					File localFile = new File(dst, filename);
					// A document file name such as ../x would escape dst; such names count as
					// errors and are not downloaded.
					if (!isInside(dst, localFile)) {
						log.error("File {} skipped because it does not resolve inside {}", filename,
								dst.getAbsolutePath());
						errors++;
						continue;
					}
					fileNames.add(filename);
					// The local modification time is truncated to whole seconds before comparing.
					// A file is downloaded only when it is missing or strictly older than the
					// server date, so equal times count as up to date. For a missing file
					// lastModified is 0, but the exists test decides that case first.
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(new Date(localFile.lastModified()));
					cal.set(Calendar.MILLISECOND, 0);
					Date lastModified = cal.getTime();
					boolean exists = localFile.exists();

					if (!exists || lastModified.before(AbstractService.convertStringToDate(wsDoc.getDate()))) {
						try {
							log.info("Downloading file {}", localFile.getName());
							downloader.download(wsDoc.getId(), null, localFile);
							log.debug("Wrote file {}", localFile.getAbsolutePath());

							// exists was read before the download, so it tells a replacement
							// (updated) from a new file (imported).
							if (exists)
								updated++;
							else
								imported++;
						} catch (Throwable e) {
							errors++;
							log.error(e.getMessage(), e);
						}
					}
				} else {

					try {
						WSDocument[] versions = documentClient.getVersions(sid, wsDoc.getId());

						if (versions != null)
							for (WSDocument version : versions) {
								// Each version gets its own file: report.pdf at version 1.2 is
								// written as report-1.2.pdf.
								String filename = FilenameUtils.getBaseName(wsDoc.getFileName()) + "-" + version.getFileVersion()
										+ "." + FilenameUtils.getExtension(wsDoc.getFileName());
								File localFile = new File(dst, filename);
								if (!isInside(dst, localFile)) {
									log.error("File {} skipped because it does not resolve inside {}", filename,
											dst.getAbsolutePath());
									errors++;
									continue;
								}
								fileNames.add(filename);
								GregorianCalendar cal = new GregorianCalendar();
								cal.setTime(new Date(localFile.lastModified()));
								cal.set(Calendar.MILLISECOND, 0);
								Date lastModified = cal.getTime();
								boolean exists = localFile.exists();

								if (!exists || lastModified.before(AbstractService.convertStringToDate(version.getDate()))) {
									try {
										log.info("Downloading file {}", localFile.getName());
										downloader.download(wsDoc.getId(), version.getFileVersion(), localFile);
										log.debug("Wrote file {}", localFile.getAbsolutePath());

										if (exists)
											updated++;
										else
											imported++;
									} catch (Throwable e) {
										errors++;
										log.error(e.getMessage(), e);
									}
								}
							}
					} catch (Throwable e) {
						// A failure to fetch the version list counts one error for the whole
						// document.
						errors++;
						log.error(e.getMessage(), e);
					}
				}
			}
		}

		// Listed after the downloads, so files written above are present; the same listing is
		// reused below for directory deletion.
		File[] files = dst.listFiles();
		if (delete && files != null) {
			for (File file : files) {
				if (interruptRequested)
					return;

				if (file.isFile()) {
					boolean toDelete = true;
					// With versioning, a file survives if it starts with a document's base name
					// and ends with its extension. From report-1.2.pdf the base is cut at the last
					// '-' to report, so report-1.0.pdf is kept. Without versioning, only exact
					// name matches survive.
					if (versioning) {
						for (String filename : fileNames) {
							String base = FilenameUtils.getBaseName(filename);
							base = base.substring(0, base.lastIndexOf('-'));
							String extension = FilenameUtils.getExtension(filename);
							if (file.getName().startsWith(base) && file.getName().endsWith(extension)) {
								toDelete = false;
								break;
							}
						}
					} else
						toDelete = !fileNames.contains(file.getName());
					if (toDelete)
						try {
							// Each removed file counts once in deleted; a failed removal counts as
							// an error and the pass continues.
							FileUtils.forceDelete(file);
							deleted++;
							log.debug("Deleted file {}", file);
						} catch (IOException e) {
							errors++;
							log.error(e.getMessage(), e);
						}
				}
			}
		}

		if (interruptRequested)
			return;

		WSFolder folders[] = null;
		try {
			// A failure to list subfolders counts one error and stops recursion below this folder;
			// the file pass above has already run.
			folders = folderClient.listChildren(sid, src.getId());

			if (folders != null)
				log.debug("Found {} inside {}", folders.length, src.getName());
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			errors++;
			return;
		}

		// Local directories with no same-named remote child are removed with all their content,
		// counting one deletion per directory regardless of how many files it held.
		if (delete) {
			Set<String> folderNames = new HashSet<String>();
			if (folders != null)
				for (WSFolder folder : folders)
					folderNames.add(folder.getName());

			if (files != null)
				for (File dir : files) {
					if (dir.isDirectory() && !folderNames.contains(dir.getName()))
						try {
							FileUtils.deleteDirectory(dir);
							deleted++;
							log.debug("Deleted folder {}", dir.getAbsolutePath());
						} catch (IOException e) {
							errors++;
							log.error(e.getMessage(), e);
						}
				}
		}

		if (folders != null)
			for (WSFolder folder : folders) {
				File newDir = new File(dst, folder.getName());
				// Each child name is checked against dst before recursing, so a name like ..
				// cannot move the export outside the target tree.
				if (!isInside(dst, newDir)) {
					log.error("Folder {} skipped because it does not resolve inside {}", folder.getName(),
							dst.getAbsolutePath());
					errors++;
					continue;
				}
				synchronize(folder, newDir);
			}
	}

	/**
	 * Compares canonical paths, which resolve .. segments. Example: base /exp with file /exp/a.txt
	 * gives /exp/a.txt, which starts with /exp/, so the result is true; /exp/../etc resolves to
	 * /etc and gives false. The base itself is not inside, and a sibling such as /exp2 is rejected
	 * because the separator is appended. Any IOException counts as outside.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean isIndeterminate() {
		return true;
	}

	/**
	 * Runs one export: login, feature check, root lookup, then synchronize. Each failing step
	 * logs, counts one error and returns early; the finally block always logs the counters and
	 * ends the session if one was opened.
	 */
	protected void runTask() throws Exception {
		log.info("Start synchronization");

		imported = 0;
		updated = 0;
		deleted = 0;
		errors = 0;
		count = 0;
		// sid is cleared so the finally block never logs out a session left over from an earlier
		// run.
		sid = null;

		try {
			/*
			 * Retrieve a session
			 */
			try {
				// Credentials are trimmed of surrounding whitespace; an empty session id is
				// treated as a failed login.
				sid = auth.login(getConfig().getProperty("username").trim(), getConfig().getProperty("password").trim());
				if (StringUtils.isEmpty(sid)) {
					throw new Exception(String.format("Unable to connect to DMS instance at %s", getConfig().getProperty("url")));
				}
				log.info("Server connected");
				log.info("Started session");
			} catch (Throwable e1) {
				log.error(e1.getMessage(), e1);
				errors++;
				return;
			}

			// Counters are reset again after login, so a successful run starts from zero; deleted
			// is reset only at the top.
			errors = 0;
			imported = 0;
			updated = 0;

			/*
			 * Check the license
			 */
			try {
				// The export requires one specific entry in the server's feature list; without it,
				// the run stops before touching the file system.
				WSSystemInfo info = system.getInfo();
				boolean commercial = false;
				for (String feature : info.getFeatures()) {
					if ("Feature_60".equals(feature)) {
						commercial = true;
						break;
					}
				}
				if (!commercial) {
					throw new Exception("Feature not enabled in the license, please license your copy of the product.");
				}
			} catch (Throwable e1) {
				log.error(e1.getMessage(), e1);
				errors++;
				return;
			}

			downloader = new DownloadDoc(sid);

			/*
			 * Get the root folder
			 */
			WSFolder dmsRoot = null;
			try {
				try {
					// source is first tried as a numeric id: "4" loads folder 4, while
					// "/Default/docs" fails to parse and is looked up as a path. Any failure of
					// the id lookup, not just a parse error, falls back to the path lookup.
					dmsRoot = folderClient.getFolder(sid, Long.parseLong(source));
				} catch (Throwable t) {
					dmsRoot = folderClient.findByPath(sid, source);
				}

				if (dmsRoot == null) {
					log.error("Unable to find the root folder {}", source);
					errors++;
					return;
				}
			} catch (Throwable e) {
				log.error("Unable to find the root folder {}", source);
				log.error(e.getMessage(), e);
				errors++;
				return;
			}
			log.info("Found root folder {}", dmsRoot.getName());

			// The target directory is created before synchronize, which also calls mkdirs for each
			// folder it visits.
			File fsRoot = new File(target);

			fsRoot.mkdirs();
			fsRoot.mkdir();

			log.info("Syncronize into {}", fsRoot.getAbsolutePath());

			/*
			 * Call the recursive method
			 */
			synchronize(dmsRoot, fsRoot);
		} finally {
			log.info("Exporter crawl finished");
			log.info("Exported documents: {}", imported);
			log.info("Updated documents: {}", updated);
			log.info("Deleted documents: {}", deleted);
			log.info("Errors: " + errors);

			// Logout is attempted whenever login produced an id, even if a later step failed.
			if (sid != null)
				auth.logout(sid);
		}
	}

	@Override
	protected String prepareReport(Locale locale) {
		// Builds four localized "label: value" lines from this run's counters, in the same order
		// as the log summary.
		StringBuffer sb = new StringBuffer();
		sb.append(I18N.message("exporteddocs", locale) + ": ");
		sb.append(imported);
		sb.append("\n");
		sb.append(I18N.message("updateddocs", locale) + ": ");
		sb.append(updated);
		sb.append("\n");
		sb.append(I18N.message("deleteddocs", locale) + ": ");
		sb.append(deleted);
		sb.append("\n");
		sb.append(I18N.message("errors", locale) + ": ");
		sb.append(errors);
		return sb.toString();
	}

	public int getCount() {
		return count;
	}

	public long getImported() {
		return imported;
	}

	public long getUpdated() {
		return updated;
	}

	public long getErrors() {
		return errors;
	}

	public void setImported(long imported) {
		this.imported = imported;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public void setErrors(long errors) {
		this.errors = errors;
	}

	public ContextProperties getConfig() {
		return config;
	}

	public void setConfig(ContextProperties config) {
		this.config = config;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	@Override
	public boolean isConcurrent() {
		return true;
	}
}
