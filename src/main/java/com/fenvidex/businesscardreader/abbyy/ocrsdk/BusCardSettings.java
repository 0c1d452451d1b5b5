package com.fenvidex.businesscardreader.abbyy.ocrsdk;

import java.net.URLEncoder;

/** Parameters of a business card recognition: languages and the export format. */
public class BusCardSettings {
	public enum OutputFormat {
		vCard, xml, csv
	}

	private String language = "English";
	private OutputFormat outputFormat = OutputFormat.vCard;

	/** Comma-separated recognition language names, e.g. "English,German". */
	public void setLanguage(String language) {
		this.language = language;
	}

	public void setOutputFormat(OutputFormat outputFormat) {
		this.outputFormat = outputFormat;
	}

	public String asUrlParams() throws Exception {
		return "language=" + URLEncoder.encode(language == null ? "" : language, "UTF-8") + "&exportFormat=" + outputFormat;
	}
}
