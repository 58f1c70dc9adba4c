package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.api.HttpFetcher;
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
import java.util.List;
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

    private List<String> logSince(int from) {
        List<String> log = server.log();
        return log.subList(from, log.size());
    }

    @Test
    public void configComesFromPrimaryElseBackupElseDefaults() {
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.put("setting_domain", null);
        ApiConfig.configUrl = host + "/configstorage/none/gz_data.json";
        int from = server.log().size();
        MainApplication.loadAndRefresh(app);
        List<String> log = logSince(from);
        assertTrue(log.get(0).startsWith("GET /configstorage/none/gz_data.json 404"));
        assertTrue(log.get(1), log.get(1).matches("GET /configs/\\w+gz_data\\.json 200.*"));
        assertEquals(host + "/minringtone/rest/", prefs.getString("setting_domain", ""));

        prefs.put("setting_domain", null);
        ApiConfig.backupConfigUrl = host + "/configs/none/gz_data.json";
        from = server.log().size();
        assertFalse(MainApplication.loadAndRefresh(app));
        assertEquals(2, logSince(from).size());
        assertEquals("", prefs.getString("setting_domain", ""));
        AppUtils.initServerUrls(null);
    }

    private String countryFor(String language, String countryPath) {
        Locale.setDefault(new Locale(language));
        AppPrefs.init(app).put("setting_country", null);
        MainApplication.refreshData(app, MainApplication.parseConfig(
                "{\"commonInfo\":{\"countryCodeURL\":\"" + host + countryPath + "\"}}"));
        return ApiConfig.getInstance().getLangCountry();
    }

    @Test
    public void countryFromLocaleElseLookupAndRegionCandidates() {
        Locale locale = Locale.getDefault();
        try {
            int from = server.log().size();
            assertEquals("pt_BR", countryFor("pt", "/country"));
            assertEquals(0, logSince(from).size());
            assertEquals("en_US", countryFor("en", "/country"));
            assertEquals("US", AppPrefs.getInstance().getString("setting_country", ""));
            assertEquals("en_OT", countryFor("en", "/nocountry"));
            // The origin storage names the country of an unknown ("OT") one.
            OriginStorageManager.getInstance().requestStorage();
            assertEquals("en_US", ApiConfig.getInstance().getLangCountry());
            assertEquals("US", AppPrefs.getInstance().getString("setting_country", ""));
        } finally {
            Locale.setDefault(locale);
        }

        String content = "US:a,b;EU:c;ASI:d,e;OT:f";
        assertEquals(Arrays.asList("a", "b"), AppUtils.findRegionCodes("us", content));
        assertEquals(Collections.singletonList("c"), AppUtils.findRegionCodes("FR", content));
        assertEquals(Arrays.asList("d", "e"), AppUtils.findRegionCodes("TH", content));
        assertEquals(Collections.singletonList("f"), AppUtils.findRegionCodes("BR", content));
        assertEquals(0, AppUtils.findRegionCodes("BR", "US:a").size());
    }

    @Test
    public void failedApiAndStorageUrlsFallBackToTheDefaultServerAndStorage() {
        int from = server.log().size();
        assertTrue(HttpFetcher.fetchText(host + "/old/rest/statistic?lang=en_US", false).contains("keyword"));
        assertNotNull(HttpFetcher.openStream(host + "/old/ringstorage/US/remix/summer_hit_remix.mp3"));
        assertTrue(AppHarness.waitFor(() -> logSince(from).size() == 4, 5000));
        List<String> log = logSince(from);
        assertTrue(log.get(1).startsWith("GET /ringtonegz/rest/statistic?lang=en_US&error=true 200"));
        assertTrue(log.get(3).startsWith("GET /ringstorage/US/remix/summer_hit_remix.mp3 200"));
    }

    @Test
    public void tokenIsTimeRangeCheckDigitAndPackageHash() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"));
        try {
            int before = expectedTime();
            String token = com.google.firebase.e.a_2.a(app);
            int after = expectedTime();
            String time = token.substring(0, token.length() - 21);
            int range = Integer.parseInt(token.substring(time.length(), time.length() + 4));
            assertTrue(token, time.equals("" + before) || time.equals("" + after));
            assertTrue(range >= 1000 && range <= 2000);
            assertEquals(range % 9, token.charAt(time.length() + 4) - '0');
            String signed = token.substring(0, token.length() - 16);
            byte[] md5 = MessageDigest.getInstance("MD5").digest((app.getPackageName() + signed).getBytes());
            assertEquals(String.format("%032x", new BigInteger(1, md5)).substring(16), token.substring(signed.length()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Day, hour and minute in UTC plus the first six digits of the zone-shifted clock. */
    private static int expectedTime() {
        long now = System.currentTimeMillis();
        ZonedDateTime utc = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC);
        long shifted = now - TimeZone.getDefault().getOffset(now);
        return utc.getDayOfMonth() * 10000 + utc.getHour() * 100 + utc.getMinute()
                + Integer.parseInt(String.valueOf(shifted).substring(0, 6));
    }
}
