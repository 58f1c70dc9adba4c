package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.e.RequestToken;
import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.api.HttpFetcher;
import com.veldavia.ringtone.remix.model.CommonInfo;
import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.service.OriginStorageManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRulesTest {
    private static final String host = System.getProperty("ringtone.host");
    @ClassRule
    public static final AppHarness.Server server = new AppHarness.Server();
    private final MainApplication app = MainApplication.getInstance();

    /** Lets the load that the app's start began finish first. */
    @Before
    public void awaitStartupLoad() {
        AppHarness.awaitConfig();
        HttpFetcher.clearCache();
    }

    @Test
    public void configComesFromPrimaryElseBackupElseDefaults() {
        AppPrefs prefs = AppPrefs.getInstance();
        String primary = ApiConfig.configUrl;
        String backup = ApiConfig.backupConfigUrl;
        try {
            // Clearing the domain shows whether this load stores one.
            prefs.put("setting_domain", null);
            ApiConfig.configUrl = host + "/configstorage/none/gz_data.json";
            String backupServed = "GET " + backup.substring(host.length()) + " 200";
            // Counted before the load because earlier loads in the class may already have used the
            // backup.
            long served = server.count(backupServed);
            MainApplication.loadAndRefresh(app);
            assertEquals(1, server.count("GET /configstorage/none/gz_data.json 404"));
            assertEquals(served + 1, server.count(backupServed));
            assertEquals(host + "/minringtone/rest/", prefs.getString("setting_domain", ""));

            prefs.put("setting_domain", null);
            ApiConfig.backupConfigUrl = host + "/configs/none/gz_data.json";
            // With both config URLs missing, the load returns false and stores no domain. The
            // primary is asked a second time, so its 404 count reaches 2.
            assertFalse(MainApplication.loadAndRefresh(app));
            assertEquals(2, server.count("GET /configstorage/none/gz_data.json 404"));
            assertEquals(1, server.count("GET /configs/none/gz_data.json 404"));
            assertEquals("", prefs.getString("setting_domain", ""));
        } finally {
            ApiConfig.configUrl = primary;
            ApiConfig.backupConfigUrl = backup;
        }
    }

    private String countryFor(String language, String countryPath) {
        Locale.setDefault(new Locale(language));
        // The stored country is cleared so the next refresh has to pick one again.
        AppPrefs.init(app).put("setting_country", null);
        // The config holds only the lookup URL, so the country comes from the locale or from that
        // lookup.
        MainApplication.refreshData(app, MainApplication.parseConfig(
                "{\"commonInfo\":{\"countryCodeURL\":\"" + host + countryPath + "\"}}"));
        return ApiConfig.getInstance().getLangCountry();
    }

    @Test
    public void countryFromLocaleElseLookupAndRegionCandidates() {
        Locale locale = Locale.getDefault();
        try {
            long lookups = server.count("GET /country");
            // Portuguese gives pt_BR without a lookup, which the unchanged count confirms.
            assertEquals("pt_BR", countryFor("pt", "/country"));
            assertEquals(lookups, server.count("GET /country"));
            assertEquals("en_US", countryFor("en", "/country"));
            assertEquals("US", AppPrefs.getInstance().getString("setting_country", ""));
            // A lookup path the server does not know leaves the country as OT.
            assertEquals("en_OT", countryFor("en", "/nocountry"));
            // The origin storage names the country of an unknown ("OT") one.
            OriginStorageManager.getInstance().requestStorage();
            assertEquals("en_US", ApiConfig.getInstance().getLangCountry());
            assertEquals("US", AppPrefs.getInstance().getString("setting_country", ""));
        } finally {
            Locale.setDefault(locale);
        }

        // Region table: codes before each colon, values after it, entries separated by semicolons.
        String content = "US:a,b;EU:c;ASI:d,e;OT:f";
        // Lower-case "us" still finds US; FR is taken from EU, TH from ASI, and BR, listed
        // nowhere, from OT. Without an OT entry, an unlisted country gets an empty list.
        assertEquals(Arrays.asList("a", "b"), AppUtils.findRegionCodes("us", content));
        assertEquals(Collections.singletonList("c"), AppUtils.findRegionCodes("FR", content));
        assertEquals(Arrays.asList("d", "e"), AppUtils.findRegionCodes("TH", content));
        assertEquals(Collections.singletonList("f"), AppUtils.findRegionCodes("BR", content));
        assertEquals(0, AppUtils.findRegionCodes("BR", "US:a").size());
    }

    @Test
    public void bestUrlTakesTheOnlyStorageAndLeavesTheServerWhenNoneIsListed() {
        CommonInfo info = AppUtils.commonInfo;
        String region = ApiConfig.primaryStorage;
        String setting = ApiConfig.defaultStorageSetting;
        String domain = ApiConfig.defaultDomain;
        try {
            // Only one storage, under OT, is offered, so it must be chosen whatever the country.
            AppUtils.commonInfo = MainApplication.parseConfig("{\"commonInfo\":{\"checkStorage\":\"OT:" + host + "/best\"}}");
            ApiConfig.defaultDomain = "unchanged";
            new BestUrlChecker().run();
            // The chosen base gets "/ringstorage/" appended, and the domain sentinel shows the
            // server setting was left alone.
            assertEquals(host + "/best/ringstorage/", ApiConfig.defaultStorageSetting);
            assertEquals("unchanged", ApiConfig.defaultDomain);
        } finally {
            AppUtils.commonInfo = info;
            ApiConfig.primaryStorage = region;
            ApiConfig.defaultStorageSetting = setting;
            ApiConfig.defaultDomain = domain;
        }
    }

    @Test
    public void failedApiAndStorageUrlsFallBackToTheDefaultServerAndStorage() {
        String api = "GET /ringtonegz/rest/statistic?lang=en_US&error=true 200";
        String storage = "GET /ringstorage/US/remix/summer_hit_remix.mp3 200";
        long apis = server.count(api);
        long stored = server.count(storage);
        // The "/old" paths fail, so these calls succeed only through the fallback to the default
        // server and storage, which the log counts confirm; the API retry carries error=true.
        assertTrue(HttpFetcher.fetchText(host + "/old/rest/statistic?lang=en_US", false).contains("keyword"));
        assertNotNull(HttpFetcher.openStream(host + "/old/ringstorage/US/remix/summer_hit_remix.mp3"));
        assertTrue(AppHarness.waitFor(() -> server.count(api) == apis + 1 && server.count(storage) == stored + 1, 5000));
    }

    @Test
    public void tokenIsTimeRangeCheckDigitAndPackageHash() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone with a nonzero offset makes the UTC shift matter; GMT+07:00 moves the clock
        // back by 25200000 ms.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"));
        try {
            // Times taken just before and after create bracket it, so a minute change during the
            // call still matches one of them.
            int before = expectedTime();
            String token = RequestToken.create(app);
            int after = expectedTime();
            // The last 21 characters are four range digits, one check digit and the 16 hash
            // characters; the rest is nsTime.
            String time = token.substring(0, token.length() - 21);
            int range = Integer.parseInt(token.substring(time.length(), time.length() + 4));
            assertTrue(token, time.equals("" + before) || time.equals("" + after));
            assertTrue(range >= 1000 && range <= 2000);
            assertEquals(range % 9, token.charAt(time.length() + 4) - '0');
            String signed = token.substring(0, token.length() - 16);
            byte[] md5 = MessageDigest.getInstance("MD5").digest((app.getPackageName() + signed).getBytes());
            // %032x keeps leading zeros, matching sign's two-digit padding, and substring(16)
            // takes the second half.
            assertEquals(String.format("%032x", new BigInteger(1, md5)).substring(16), token.substring(signed.length()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Day, hour and minute in UTC plus the first six digits of the zone-shifted clock. */
    private static int expectedTime() {
        long now = System.currentTimeMillis();
        ZonedDateTime utc = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC);
        // getOffset includes daylight saving, matching the zone and DST offsets that utcCalendar
        // subtracts.
        long shifted = now - TimeZone.getDefault().getOffset(now);
        return utc.getDayOfMonth() * 10000 + utc.getHour() * 100 + utc.getMinute()
                + Integer.parseInt(String.valueOf(shifted).substring(0, 6));
    }
}
