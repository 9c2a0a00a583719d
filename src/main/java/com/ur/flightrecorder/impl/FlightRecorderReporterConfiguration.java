/*
 * Fixed reporter settings: the report subfolder name, which ends in a slash so file names can be
 * appended directly, and how many report files to keep.
 */
package com.ur.flightrecorder.impl;

public class FlightRecorderReporterConfiguration {
	private static final String FLIGHT_REPORTING_SUBFOLDER = "flightreports/";
	private static final int MAXIMAL_NUMBER_OF_REPORT_FILES = 5;

	public String getFlightReportingSubfolder() {
		return FLIGHT_REPORTING_SUBFOLDER;
	}

	public int getMaximalNumberOfReportFiles() {
		return MAXIMAL_NUMBER_OF_REPORT_FILES;
	}

}
