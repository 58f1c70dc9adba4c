/*
 * Reads bundled default ringtone lists and statistics from country-keyed text files. unzip
 * extracts the raw data archive into the cache directory's files folder, and ensureUnzipped runs
 * it when topnew.d is absent. readLines loads one extracted file. getStatistics and loadRingtones
 * pick the line whose prefix matches the stored country, falling back to the "OT:" line, and
 * parseRingtones turns a ringtone line into Ringtone objects. Extraction must happen before
 * reading, since a missing file yields an empty list.
 */
package com.veldavia.ringtone.remix.data;

import android.content.Context;
import android.os.Build;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.MainApplication;
import com.veldavia.ringtone.remix.R;
import com.veldavia.ringtone.remix.model.Ringtone;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DefaultDataLoader {

    private static String TAG = "DefaultDataManager";
    private static int BUFFER_SIZE = 2048;
    private static Map<String, String> REGION_MAP = new HashMap<>();

    static {
        REGION_MAP.put("TW", ",CN,HK,");
        REGION_MAP.put("TP", ",BR,AO,");
        REGION_MAP.put("ES", ",AR,CO,CR,MX,PA,UY,EC,");
        REGION_MAP.put("NL", ",BE,");
    }

    private static List<String> readLines(Context context, String name) {
        List<String> lines = new ArrayList<>();
        try {
            // A null context falls back to the application context, so callers may pass null.
            if (context == null) {
                context = MainApplication.getInstance().getApplicationContext();
            }
            File dir = AppUtils.createDirectories(context.getCacheDir(), "files");
            File f = new File(dir, name);

            // Files.readAllLines needs API 26; older devices read through AppUtils.readLines.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                lines = Files.readAllLines(f.toPath(), Charset.defaultCharset());
            } else {
                lines = AppUtils.readLines(new FileInputStream(f));
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, is logged and the empty list is returned.
            AppUtils.logException(e, TAG, "loadDefaultData Error: " + name);
        }
        return lines;
    }

    private static List<Ringtone> parseRingtones(String data) {
        List<Ringtone> ringtones = new ArrayList<>();
        // Entries are separated by ';' and fields by '|'. For example, "a|b|c;d|e" yields one
        // Ringtone from a, b and c, and drops "d|e" for not having three fields. Empty data gives
        // an empty list.
        for (String part : data.split(";")) {
            String[] info = part.replace("|", ";").split(";");
            if (info.length == 3) {
                ringtones.add(Ringtone.newRingtone(info[0], info[1], info[2]));
            }
        }
        return ringtones;
    }

    public static void ensureUnzipped(Context context) {
        File dir = AppUtils.createDirectories(context.getCacheDir(), "files");
        File lateNewChart = new File(dir, "topnew.d");
        // Only topnew.d is checked as the marker, so other missing files don't trigger extraction.
        if (!lateNewChart.exists()) {
            unzip(context);
        }
    }

    // Uses the line of the user's country, else the "OT:" line.
    public static List<String> getStatistics(Context context) {
        String country = AppPrefs.getInstance().getCountry().toUpperCase();
        List<String> lines = readLines(context, "statistic.d");

        String other = "";
        // A later "OT:" line replaces an earlier one, and the first country match returns at once,
        // even before any "OT:" line is seen.
        for (String line : lines) {
            if (line.startsWith("OT:")) {
                other = line.replace("OT:", "");
            }
            if (line.startsWith(country)) {
                // For example, country "US" with line "US:5,9" gives ["5", "9"].
                return new ArrayList<>(Arrays.asList(line.replace(country + ":", "").split(",")));
            }
        }

        // With neither line present this is a one-element list holding an empty string.
        return new ArrayList<>(Arrays.asList(other.split(",")));
    }

    private static List<Ringtone> loadRingtones(Context context, String name) {
        String country = AppPrefs.getInstance().getCountry().toUpperCase();
        List<String> lines = readLines(context, name);
        List<Ringtone> other = new ArrayList<>();
        // Same lookup as getStatistics; with no match and no "OT:" line the result is empty.
        for (String line : lines) {
            if (line.startsWith("OT:")) {
                other = parseRingtones(line.replace("OT:", ""));
            }
            if (line.startsWith(country)) {
                return parseRingtones(line.replace(country + ":", ""));
            }
        }
        return other;
    }

    public static List<Ringtone> getTopDownloads(Context context) {
        return loadRingtones(context, "topdown.d");
    }

    public static List<Ringtone> getTopNew(Context context) {
        return loadRingtones(context, "topnew.d");
    }

    public static void unzip(Context context) {
        InputStream ins = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            File dir = AppUtils.createDirectories(context.getCacheDir(), "files");
            ins = context.getResources().openRawResource(R.raw.data);

            // Canonical path of the target directory, used to confirm each entry stays inside it.
            String DIR = dir.getCanonicalPath();
            ZipInputStream zipInputStream = new ZipInputStream(ins);
            ZipEntry ze;

            while ((ze = zipInputStream.getNextEntry()) != null) {
                String fileName = ze.getName();

                File unzipFile = new File(DIR, fileName);
                // Entry names such as "../x" resolve outside DIR and abort the whole extraction
                // with a SecurityException, which the catch below logs.
                if (!unzipFile.getCanonicalPath().startsWith(DIR)) {
                    throw new SecurityException("FileZip Invalid");
                }

                if (!unzipFile.exists()) {
                    unzipFile.createNewFile();
                }

                // An existing file is overwritten from the start.
                FileOutputStream fileOutputStream = new FileOutputStream(unzipFile);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                // Copies the current entry in BUFFER_SIZE chunks; read returns -1 at the end of
                // this entry, not of the archive.
                while ((count = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    bufferedOutputStream.write(buffer, 0, count);
                }

                zipInputStream.closeEntry();
                bufferedOutputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            }

            zipInputStream.close();
        } catch (Exception e) {
            AppUtils.logException(e, TAG, "unzipDataFile Error");
            // On success, closing zipInputStream also closes ins. This branch covers only the
            // failure path, and closes the entry being written too.
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (Exception oe) {
                    AppUtils.logException(oe, TAG, "unzipDataFile Error");
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception ie) {
                    AppUtils.logException(ie, TAG, "unzipDataFile Error");
                }
            }
        }
    }
}
