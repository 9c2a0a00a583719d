/*
 * Writes one report as a zip file named recording plus the identifier plus .zip, inside the
 * flightreports folder under the user's home. Callers open it, add summary.log with writeSummary
 * and each attachment under files/ with writeFiles, then close it. close finishes the archive and
 * deletes the oldest recording zips beyond the configured limit. If open fails, the stream stays
 * null and the write methods and close do nothing.
 */
package com.ur.flightrecorder.impl;

import com.ur.flightrecorder.FlightRecorderAttachment;
import com.ur.util.logging.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipReportWriter {
	private static final String FLIGHTRECORDING_PREFIX = "recording";
	private static final String ZIP_FILE_SUBFOLDER = "files/";
	private static final String ZIP_FILE_ENDING = ".zip";

	private final FlightRecorderReporterConfiguration flightRecorderReporterConfiguration = new FlightRecorderReporterConfiguration();
	private final String reportIdentifier;
	private ZipOutputStream zos;

	public ZipReportWriter(String reportIdentifier) {
		this.reportIdentifier = reportIdentifier;
	}

	public void open() {
		try {
			// The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
			// below throws FileNotFoundException, which is logged.
			new File(getFlightRecordingFolder()).mkdirs();
			FileOutputStream fos = new FileOutputStream(getReportPath());
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			zos = new ZipOutputStream(bos);
		} catch (FileNotFoundException e) {
			Log.error("Could not create zip file", e);
		}
	}

	private String getFlightRecordingFolder() {
		// The subfolder ends with a slash, so getReportPath yields
		// home/flightreports/recording<id>.zip by plain concatenation.
		return System.getProperty("user.home") + File.separator + flightRecorderReporterConfiguration.getFlightReportingSubfolder();
	}

	private static String getFlightRecordingName(String reportIdentifier) {
		return FLIGHTRECORDING_PREFIX + reportIdentifier + ZIP_FILE_ENDING;
	}

	public void writeSummary(byte[] b) {
		if (b == null || zos == null) {
			return;
		}

		try {
			// A second call would add a duplicate entry name, which ZipOutputStream rejects with a
			// ZipException; that is logged here.
			zos.putNextEntry(new ZipEntry("summary.log"));
			zos.write(b, 0, b.length);
		} catch (IOException e) {
			Log.error("Problem when zipping summary", e);
		}

	}

	public void writeFiles(Collection<FlightRecorderAttachment> files) {
		if (files == null || zos == null) {
			return;
		}

		for (FlightRecorderAttachment a : files) {
			String name = ZIP_FILE_SUBFOLDER + a.getName();
			try {
				// putNextEntry also closes the previous entry, so no explicit closeEntry is
				// needed. Duplicate attachment names raise a logged ZipException, and the loop
				// moves on to the next file.
				zos.putNextEntry(new ZipEntry(name));
				writeAttachmentToStream(a, zos);
			} catch (IOException e) {
				Log.error("Problems writing " + a.getName(), e);
			}
		}

	}

	private void writeAttachmentToStream(FlightRecorderAttachment attachment, OutputStream out) throws IOException {
		InputStream is = null;
		try {
			is = attachment.openStream();

			byte[] buffer = new byte[4096];
			int nRead;
			// read returns -1 at end of stream, which ends the copy.
			while ((nRead = is.read(buffer)) > 0) {
				out.write(buffer, 0, nRead);
			}

		} finally {
			if (is != null) {
				// The attachment's stream is closed even when copying fails partway.
				is.close();
			}
		}
	}

	public void close() {
		if (zos != null) {
			try {
				// Closing writes the zip's central directory. Pruning runs only after a successful
				// close; an IOException skips it silently.
				zos.close();
				eraseLogsIfTooMany();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Deletes the oldest files until no more than the limit remain.
	 * Name sorting matches age because identifiers are zero-padded yyyyMMdd_HH_mm_ss.
	 */
	private void eraseLogsIfTooMany() {
		// All paths share one folder, so sorting absolute paths sorts by file name. With a limit
		// of 5 and 7 matching files, the first two (the oldest) are deleted.
		List<String> currentLogFiles = getCurrentLogFiles(new File(getFlightRecordingFolder()).listFiles());
		Collections.sort(currentLogFiles);
		while (currentLogFiles.size() > flightRecorderReporterConfiguration.getMaximalNumberOfReportFiles()) {
			new File(currentLogFiles.remove(0)).delete();
		}
	}

	private static List<String> getCurrentLogFiles(File[] files) {
		List<String> candidates = new ArrayList<String>();
		for (File f : files) {
			String name = f.getName();
			// Only files with the recording prefix and .zip ending count toward the limit; other
			// files in the folder are never deleted.
			if (name.startsWith(FLIGHTRECORDING_PREFIX) && name.endsWith(ZIP_FILE_ENDING)) {
				candidates.add(f.getAbsolutePath());
			}
		}
		return candidates;
	}

	public String getReportPath() {
		return getFlightRecordingFolder() + getFlightRecordingName(reportIdentifier);
	}

}
