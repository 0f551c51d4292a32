/*
 * Works with time stamps of the form two-digit year, day of year and hour, parsed into int triples
 * {year, day, hour}. getExpiresDate adds offsets to a stamp; isExpiredDate orders two triples;
 * isCacheDateValid chains the rest: it parses the entry's stamp and the current time, takes their
 * per-field difference and checks it against an allowed age.
 */
package util;

import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.domainobjects.CachedUrl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeStamp {
	/**
	 * Adds year, day and hour offsets to a yy:D:H stamp, carrying what passes the end of the day
	 * or year, e.g. hour 20 plus 6 gives hour 2 of the next day.
	 */
	public static String getExpiresDate(String formattedDate, int[] dateDifference) {
		int[] baseDate = convertDate(formattedDate);
		int year = baseDate[0] + dateDifference[0];
		int day = baseDate[1] + dateDifference[1];
		int hour = baseDate[2] + dateDifference[2];
		// Carries at most one day, so the hour sum is assumed to stay below 48.
		if (hour > 23) {
			day++;
			hour -= 24;
		}
		// Leap years are taken from the two-digit year, e.g. year 23 day 365 plus one day gives
		// 366, which exceeds 365, so the result is day 1 of year 24.
		if (day > (year % 4 == 0 ? 366 : 365)) {
			day -= (year % 4 == 0 ? 366 : 365);
			year++;
		}
		int[] expires = {year, day, hour};
		String dateExpires = convertDate(expires);
		return dateExpires;
	}

	// Format is year:day-of-year:hour
	public static String getFormattedDate() {
		// Day of year runs 1 to 366 and hour 0 to 23 with no zero padding; Locale.US keeps the
		// digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat("yy:D:H", Locale.US);
		return format.format(new Date());
	}
	
	public static int[] convertDate(String date) {
		int[] dates = null;
		if(date != null) {
			// split drops trailing empty strings, so stamps built by convertDate(int[]) with their
			// trailing colon still parse; null gives null, and fewer than three fields or
			// non-digits throw.
			String[] cacheDate = date.split(":");
			dates = new int[] {Integer.parseInt(cacheDate[0]),
					Integer.parseInt(cacheDate[1]), Integer.parseInt(cacheDate[2])};
		}
		return dates;
	}
	
	public static String convertDate(int[] date) {
		String convert = date[0] + ":" + date[1] + ":" + date[2] + ":";
		return convert;
	}

	/**
	 * Compares year first, then day, then hour, and returns true only when currentDate is strictly
	 * later; equal triples give false.
	 */
	public static boolean isExpiredDate(int[] currentDate, int[] expireDate) {
		if (currentDate[0] != expireDate[0]) {
			return currentDate[0] > expireDate[0];
		}
		if (currentDate[1] != expireDate[1]) {
			return currentDate[1] > expireDate[1];
		}
		return currentDate[2] > expireDate[2];
	}
	
	public static int[] getDifference(int[] cacheDate, int[] curDate) {
		for(int i = 0; i < cacheDate.length; i++) {
			// Overwrites cacheDate in place, taking each field separately, e.g. 23:100:22 against
			// 23:101:1 gives {0,1,21}.
			cacheDate[i] = Math.abs(curDate[i] - cacheDate[i]);
		}
		return cacheDate;
	}
	
	/**
	 * Valid while the entry's age is no more than dateDifference, e.g. a two-hour-old entry fails
	 * when {0,0,1} is allowed.
	 */
	public static boolean isCacheDateValid(CachedUrl cache, int[] dateDifference) {
		boolean valid =false;
		if (cache != null) {
			String date = cache.getTimeStamp();
			Logg.e("CACHE date: " + date);
			if(date != null) {
				int[] cacheDate = convertDate(date);
				int[] curDate = convertDate(getFormattedDate());
				int[] diffDate = getDifference(cacheDate, curDate);
				// The difference {0,1,21} against an allowed {0,2,0} is not later, so the entry is
				// valid.
				valid = !isExpiredDate(diffDate, dateDifference);
			}
		} 
		return valid;
	}
	
	/**
	 * Returns true at the first differing field; diffDate must be at least as long as
	 * dateDifference.
	 */
	public static boolean isDifferent(int[] diffDate, int[] dateDifference) {
		boolean different = false;
		for(int i = 0; i < dateDifference.length; i++) {
			if(dateDifference[i] != diffDate[i]) {
				different = true;
				break;
			}
		}
		return different;
	}

}
