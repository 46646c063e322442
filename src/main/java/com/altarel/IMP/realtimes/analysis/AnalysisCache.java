package com.altarel.IMP.realtimes.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scene scores of analysed videos, by item id, so that an item is analysed once per process.
 * Each entry is the list of scene start times (ms) in score order.
 */
public class AnalysisCache {
    private static AnalysisCache instance;
    private final Map<String, List<Long>> scenes = new HashMap<String, List<Long>>();

    public static synchronized AnalysisCache getInstance() {
        if (instance == null) {
            instance = new AnalysisCache();
        }
        return instance;
    }

    public synchronized boolean isCached(String gpid) {
        return gpid != null && scenes.containsKey(gpid);
    }

    public synchronized List<Long> get(String gpid) {
        List<Long> starts = scenes.get(gpid);
        return starts != null ? new ArrayList<Long>(starts) : null;
    }

    public synchronized void put(String gpid, List<Long> sceneStarts) {
        if (gpid != null) {
            scenes.put(gpid, new ArrayList<Long>(sceneStarts));
        }
    }
}
