package com.fenvidex.dataenrichment;

/** What a DataEnrichment search ends in; every call comes on the UI thread. */
public interface IDataEnrichmentResult {
    /** json: the found values, one array of strings per key (see DataEnrichment). */
    void onResult(int id, String json);

    void onError(int id, String err);

    void onDontFind(int id);
}
