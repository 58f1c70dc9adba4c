/*
 * Chooses, for the saved country, the fastest storage base and then the fastest API server base,
 * and writes the winners into ApiConfig's static fields. Each phase gets its candidates from
 * AppUtils.findRegionCodes over a check list in AppUtils.commonInfo. A single candidate is taken
 * without measuring; with several, each is timed by fetching a check file, failures are skipped
 * and logged, and the lowest time wins. The storage phase runs first and the server phase does not
 * use its result.
 */
package com.veldavia.ringtone.remix;

import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.api.RingtoneRepository;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

import java.util.List;

/**
 * Picks the fastest storage and API server for the user's country.
 */
final class BestUrlChecker implements Runnable {

    @Override
    public void run() {
        // With no commonInfo there are no candidate lists, so the run leaves ApiConfig unchanged.
        if (AppUtils.commonInfo == null) return;
        String code = AppPrefs.getInstance().getCountry().toUpperCase();
        List<String> domains;
        long start, delta;
        String base = "";
        String detail;
        String storageFile = "/ringstorage/check.txt";
        String domainFile = "/ringtonegz/check.txt";
        // An empty list selects nothing, so the storage settings already in ApiConfig stay in
        // place.
        domains = AppUtils.findRegionCodes(code, AppUtils.commonInfo.getCheckStorage());
        start = System.currentTimeMillis();
        if (domains.size() == 1) {
            base = domains.get(0);
        } else if (domains.size() > 1) {
            // A candidate wins only if its time is below this ceiling, so base stays empty when
            // every probe fails. Example: times 120, -1 and 80 ms pick the third path, with err
            // holding the second.
            long min = 100000L;
            String err = "", domain;
            for (String path : domains) {
                domain = path + storageFile;
                delta = RingtoneRepository.measureUrlLatency(domain);
                // A time of -1 marks a failed probe; the path is added to the logged error list
                // and left out of the comparison.
                if (delta == -1) {
                    err += "," + path;
                    continue;
                }
                if (delta < min) {
                    min = delta;
                    base = path;
                }
            }
            AppUtils.logMessage("errorUrl: " + err);
            AppUtils.logMessage("All time: " + (System.currentTimeMillis() - start) + "ms");
        }
        if (!AppUtils.isBlank(base)) {
            // The chosen base also becomes defaultStorageSetting, replacing any value
            // parseCommonInfo copied there from the config.
            ApiConfig.primaryStorage = base + "/ringstorage/";
            ApiConfig.defaultStorageSetting = ApiConfig.primaryStorage;
            AppUtils.logMessage("Best Url: " + ApiConfig.defaultStorageSetting);
        }
        // Check best server
        domains = AppUtils.findRegionCodes(code, AppUtils.commonInfo.getCheckServer());
        // Reset so the storage pick cannot become the server when no server is listed or every
        // server check fails.
        base = "";
        if (domains.size() == 1) {
            base = domains.get(0);
        } else if (domains.size() > 1) {
            start = System.currentTimeMillis();
            long min = 100000L;
            String err = "", domain;
            for (String path : domains) {
                // Servers are probed through their own check file, so a host can pass the storage
                // check and still fail here.
                domain = path + domainFile;
                delta = RingtoneRepository.measureUrlLatency(domain);
                if (delta == -1) {
                    err += "," + path;
                    continue;
                }
                if (delta < min) {
                    min = delta;
                    base = path;
                }
            }
            AppUtils.logMessage("errorSV: " + err);
            AppUtils.logMessage("All time SV: " + (System.currentTimeMillis() - start) + "ms");
        }
        if (!AppUtils.isBlank(base)) {
            // Only the domain's REST root is stored; when no server wins, defaultDomain keeps its
            // current value.
            detail = base + "/ringtonegz/rest/";
            ApiConfig.defaultDomain = detail;
            AppUtils.logMessage("Best SV: " + ApiConfig.defaultDomain);
        }
    }
}
