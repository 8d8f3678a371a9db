/*
 * Lazily creates one process-wide instance on the first getInstance call. Callers share its single
 * NetworkHelper and hand a HistoryResponse from one screen to the next by setting it before the
 * reader asks for it.
 */
package com.belmevex.workhour.data;

import com.belmevex.workhour.data.network.NetworkHelper;
import com.belmevex.workhour.data.network.model.response.HistoryResponse;

/**
 * The app's data: the network helper and the test result that the detail screen shows.
 */
public class DataManager {
    private static DataManager instance;
    private final NetworkHelper networkHelper = new NetworkHelper();
    /**
     * Null until the first set call; each later set replaces the earlier value.
     */
    private HistoryResponse currentHistoryResponse;

    public static synchronized DataManager getInstance() {
        // The synchronized method keeps concurrent first calls from building two instances.
        if (instance == null)
            instance = new DataManager();
        return instance;
    }

    public NetworkHelper getNetworkHelper() {
        return networkHelper;
    }

    public HistoryResponse getCurrentHistoryResponse() {
        return currentHistoryResponse;
    }

    public void setCurrentHistoryResponse(HistoryResponse currentHistoryResponse) {
        this.currentHistoryResponse = currentHistoryResponse;
    }
}
