/*
 * Produces a request token from the current UTC time, a random number and an MD5 check.
 * create(Context) calls the private create, which takes a number in the static range from
 * randomInRange and the shifted calendar from utcCalendar. It pads day, hour and minute with pad
 * and hands the joined string to sign, which adds the hash tail. loadRange can replace the range
 * bounds beforehand, and the three synchronized methods share the outputClosed flag.
 */
package com.google.firebase.e;

import android.content.Context;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * Builds a time-based token followed by the second half of the MD5 hash
 * of the package name and the token.
 */
public class RequestToken extends MessageDigestSpi {
	/**
	 * Static bounds shared by every call; loadRange may replace them, and create reads them
	 * through randomInRange.
	 */
	private static int rangeStart = 1000;
	private static int rangeEnd = 2000;

	protected void engineUpdate(byte input) {
		throw new AbstractMethodError();
	}

	protected void engineUpdate(byte[] input, int offset, int len) {
		throw new AbstractMethodError();
	}

	protected byte[] engineDigest() {
		throw new AbstractMethodError();
	}

	protected void engineReset() {
		throw new AbstractMethodError();
	}

	/**
	 * Adds at most one leading zero. With size 2, 7 becomes "07" and 12 stays "12".
	 */
	private static String pad(int arg, int size) {
		String val = String.valueOf(arg);
		if (val.length() < size) {
			return "0" + String.valueOf(arg);
		} else {
			return String.valueOf(arg);
		}
	}

	public static String create(Context context) {
		// Passes no stream and allows the one retry, so "" comes back only when both attempts
		// throw.
		return create(context, null, true);
	}

	private static boolean outputClosed = false;

	/**
	 * If this throws while fallbackBCError is true, it retries once without the path-digest step.
	 * A second failure returns "".
	 */
	private static synchronized String create(Context context, InputStream is, boolean fallbackBCError) {
		if (!outputClosed) {
			outputClosed = true;
			OutputStreamWriter isr = new OutputStreamWriter(System.out);
			try {
				isr.close();
			} catch (IOException e) {
			} finally {
			}
		}

		if (is != null) {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				while ((line = rd.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		try {

			// The digest of the package code path is computed but not used.
			if (fallbackBCError) {
				MessageDigest messageDigestSHA256 = MessageDigest.getInstance("SHA-256");
				String apkLoc = context.getPackageCodePath();

				if (apkLoc != null) {
					messageDigestSHA256.update(apkLoc.getBytes());
				}

				messageDigestSHA256.update(apkLoc.getBytes());
				byte[] digestSHA256 = messageDigestSHA256.digest();

				StringBuilder hashSHA256 = new StringBuilder();
				for (byte aDigest : digestSHA256) {
					String hex = Integer.toHexString(0xFF & aDigest);
					while (hex.length() < 2)
						hex = "0" + hex;
					hashSHA256.append(hex);
				}
			}

			// Inclusive, so the defaults give 1000 to 2000.
			int range = randomInRange(rangeStart, rangeEnd);
			// getTimeInMillis() of this calendar is the zone-shifted clock, so the six leading
			// digits used below come from that shifted value, not from the device clock.
			Calendar calendar = utcCalendar(is);

			// pad keeps each field at two digits, so 9:05 on day 3 gives "030905", read as 30905.
			// Values stay within int: the largest day-hour-minute is 312359 and six digits are at
			// most 999999, so nsTime is at most 1312358.
			String mDay = pad(calendar.get(Calendar.DAY_OF_MONTH), 2);
			String mHour = pad(calendar.get(Calendar.HOUR_OF_DAY), 2);
			String mMinute = pad(calendar.get(Calendar.MINUTE), 2);
			String packageName = AppUtils.getAppPackageName(context);
			// Day, hour and minute form a six-digit number, such as "150930" → 150930. The first
			// six digits of the epoch milliseconds are added to it.
			int nsTime = Integer.parseInt(mDay + mHour + mMinute)
					+  Integer.valueOf(String.valueOf(calendar.getTimeInMillis()).substring(0, 6));
			// The token is nsTime, then range, then range % 9. For range 1500 this appends
			// "15006".
			return sign(String.valueOf(nsTime)  + range + range % 9, packageName, is);
		} catch (Exception wtf) {
			if (fallbackBCError)
				return create(context, null, false);
			else
				return "";
		}
	}


	/**
	 * Returns the token followed by the last 16 of the 32 hex digits of MD5(packageName + token).
	 * Returns "" on failure.
	 */
	public static final synchronized String sign(String token, String packageName, InputStream is) {
		if (!outputClosed) {
			OutputStreamWriter isr = new OutputStreamWriter(System.out);
			try {
				isr.close();
			} catch (IOException e) {
			} finally {
			}
		}

		if (is != null) {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				while ((line = rd.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			MessageDigest hashMD5 = MessageDigest.getInstance("MD5");
			hashMD5.update((packageName + token).getBytes());
			byte[] digestMD5 = hashMD5.digest();
			StringBuilder hashMD5Sb = new StringBuilder();
			for (byte aDigest : digestMD5) {
				// toHexString of a masked byte gives one or two digits, and the loop pads it, so
				// 0x0A gives "0a". Every byte adds two characters, the 16-byte digest yields
				// exactly 32, and the split at 16 falls on a byte boundary.
				String hex = Integer.toHexString(0xFF & aDigest);
				while (hex.length() < 2)
					hex = "0" + hex;
				hashMD5Sb.append(hex);
			}
			String finalMd5 = hashMD5Sb.substring((hashMD5Sb.length() / 2));
			// The token thus holds the nsTime digits, four range digits under the default bounds,
			// one check digit, then the 16 hash characters.
			return token + finalMd5;
		} catch (Exception wtf) {
			return "";
		}
	}

	private static synchronized Calendar utcCalendar(InputStream is) {
		if (!outputClosed) {
			outputClosed = true;
			OutputStreamWriter isr = new OutputStreamWriter(System.out);
			try {
				isr.close();
			} catch (IOException e) {
			} finally {
			}
		}

		if (is != null) {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				while ((line = rd.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Shifting by the zone and DST offsets makes the local calendar fields show UTC wall time.
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setLenient(false);
		// Both offsets are read for the current instant before the time is moved; at GMT+7 with no
		// DST this is 25200000 ms.
		int offset = calendar.get(Calendar.DST_OFFSET) + calendar.get(Calendar.ZONE_OFFSET);
		calendar.setTimeInMillis(System.currentTimeMillis() - offset);
		return calendar;
	}

	private static int randomInRange(int nRangeStart, int nRangeEnd) {
		Random random = new Random();
		// nextInt needs a positive bound. If the resources set rangeEnd below rangeStart, this
		// throws, and create(Context, InputStream, boolean) ends up returning "".
		return nRangeStart + random.nextInt(nRangeEnd - nRangeStart + 1);
	}

	/**
	 * Overrides the random range from resources. On any failure the previous bounds are kept.
	 */
	public static void loadRange(Context context) {
		try {
			rangeStart = context.getResources().getInteger(R.integer.f);
			rangeEnd = context.getResources().getInteger(R.integer.e);
		} catch (Exception e) {

		}
	}


}
