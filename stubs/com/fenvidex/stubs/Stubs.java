package com.fenvidex.stubs;

/**
 * Starts every replacement server on free ports of 127.0.0.1 and points the app at them through
 * the "bcr.hosts" setting. Used by the tests and by the start command.
 */
public class Stubs {
	public static StubServer http;
	/** The OCR socket server; the settings replacement names it in ocr_server.hosts. */
	public static OcrSocketServer ocr;

	public static synchronized void start() throws Exception {
		if (http != null) return;
		http = new StubServer(0);
		System.setProperty("bcr.hosts", http.base());
		ocr = new OcrSocketServer(0);
		SettingsStub.register(http);
		AbbyyStub.register(http);
		GoogleApisStub.register(http);
		S3Stub.register(http);
		CrmStub.register(http);
		SalesforceStub.register(http);
		ZohoStub.register(http);
		DynamicsStub.register(http);
		BitrixStub.register(http);
		WorkbooksStub.register(http);
		SheetsStub.register(http);
		HubspotOauthStub.register(http);
		GeoStub.register(http);
		EnrichmentStub.register(http);
		PipedriveStub.register(http);
		InsightlyStub.register(http);
		FreshsalesStub.register(http);
		BaseStub.register(http);
		PipelineDealsStub.register(http);
		SolveStub.register(http);
		ProsperWorksStub.register(http);
		HighriseStub.register(http);
		CapsuleStub.register(http);
		NimbleStub.register(http);
		GroupCStub.register(http);
		HubspotStub.register(http);
		BpmStub.register(http);
		MegaplanStub.register(http);
		InfusionsoftStub.register(http);
		// each replacement registers itself here
	}
}
