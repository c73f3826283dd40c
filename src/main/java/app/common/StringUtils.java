package app.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.log.AppLogger;

import com.quaravex.android.app.music.application.MmmsApplication;

import de.o2.android.app.music.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** Generic utilities for String manipulation. */
public class StringUtils {




	/**
	 * Format a number and return the formatted output in String.
	 *
	 * @param number Number to be formatted
	 * @param locale Format the number to which locale.
	 * @return Formatted number in String Object.
	 */
	public synchronized static String formatNumber(Number number, Locale locale) {
		NumberFormat numberFormat = NumberFormat.getInstance(locale);
		return numberFormat.format(number);
	}


	/**
	 * Keeps the text between the last separator and the first '?', e.g. "a\\b/c.mp3?x=1" gives
	 * "c.mp3".
	 */
	public static String fileNameFromPath(String path) {
		if (path == null) {
			return null;
		}
		// Replacing one character with another keeps the length, so an index taken from path is
		// valid here too.
		String systemIndependentPath = path.replace('\\', '/');
    	// split by the first '?' character, which follows the filename on Urls
    	int indexQuestionMark = path.contains("?") ? 
    			path.indexOf("?") : 
    				systemIndependentPath.length();
		// split by the last bar char (which is either '/' or '\') before it
		int indexBar = systemIndependentPath.lastIndexOf("/", indexQuestionMark);
		// -1 means there is no separator, so the name starts at 0; otherwise skip the separator
		// itself.
		if (indexBar == -1) {			
			indexBar = 0;
		}
		else {
			indexBar++;
		}
		return systemIndependentPath.substring(indexBar, indexQuestionMark);
	}

	public static String wrapHtml(String htmlText) {
		if (htmlText == null) {
			return null;
		}
		String returnString = "<html><head><style type=\"text/css\">body{margin:0 auto;text-align:center;}</style></head><body>";
		returnString += htmlText;
		returnString += "</body></html>";

		return returnString;
	}

	/**
	 * Removed only as whole, case-sensitive words, so "and" and "or" stay in the result.
	 */
	private static String[] SEARCH_OPERATORS = { "=", "?", "AND", "OR" };
	/**
	 * Comma grouping and dot decimal: "1,234.5" parses to 1234.5. Parsing stops at the first
	 * character that does not fit, so "12abc" gives 12.
	 */
	public static final NumberFormat US_NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);

	/**
	 * Parse a String to a number. Return null if cannot parse to number.
	 *
	 * @param price
	 * @return Number Price in Number type.
	 */
	public static Number parseNumber(String price) {
		try {
			return US_NUMBER_FORMAT.parse(price);
		} catch (ParseException e) {
			AppLogger.errorThrowable("Error occurred during parsing price.", e);
			// Every failure broadcasts an error and returns null; formatPrice then returns the
			// original string.
			ErrorBroadcaster.broadcastError(MmmsApplication.getInstance().getApplicationContext().getString(R.string.error_wrong_price_format), "PRICE_FORMAT_ERROR");
			return null;
		} catch (NumberFormatException e) {
			AppLogger.errorThrowable("Error occurred during parsing price.", e);
			ErrorBroadcaster.broadcastError(MmmsApplication.getInstance().getApplicationContext().getString(R.string.error_wrong_price_format), "PRICE_FORMAT_ERROR");
			return null;
		}
	}

	/**
	 * check if the String is empty or "null"
	 *
	 * @param text The String to be check
	 */
	public static boolean isEmpty(String text) {
		// The literal text "null" also counts as empty; the check is case-sensitive.
		return TextUtils.isEmpty(text) || "null".equals(text);
	}

	public static String localizeMsisdn(String number) {
		String msisdn = number;
		// Only one leading 0 is replaced, e.g. "0123" becomes country code + "123"; null and other
		// values are returned unchanged.
		if (msisdn != null && msisdn.startsWith("0")) {
			String countryCode = MmmsApplication.getInstance().getResources().getString(R.string.msisdn_country_code);
			msisdn = countryCode + msisdn.substring(1);
		}
		return msisdn;
	}

	/**
	 * Format the input string to price format.
	 *
	 * @param price Input string which is a number.
	 * @param locale Format the number to which locale.
	 * @return Number formated based on the locale.
	 */
	public synchronized static String formatPrice(String price, Locale locale) {

		// Null or empty input is returned as is, without attempting a parse or broadcasting an
		// error.
		if (price == null || "".equals(price)) {
			return price;
		}

		Number num = parseNumber(price);
		if (num != null) {
			return formatNumber(num, locale);
		}
		return price;
	}

	/**
	 * @param fileName
	 * @param contentType
	 * @return true if the url is an apk false otherwise
	 */
	public static boolean isApkFile(String fileName, String contentType) {
		// Either check is enough; the name check ignores case and the content type is compared
		// case-insensitively.
		return endsWithIgnoreCase(fileName, ".apk") || "application/vnd.android.package-archive".equalsIgnoreCase(contentType);
	}

	/**
	 * @see String#endsWith(String)
	 * @param str
	 * @param ending
	 */
	public static boolean endsWithIgnoreCase(String str, String ending) {
		if (str == null || ending == null) {
			return false;
		}
		// Fast path for an exact-case match before allocating a substring.
		if (str.endsWith(ending)) {
			return true;
		}
		if (str.length() < ending.length()) {
			return false;
		}
		String ss = str.substring(str.length() - ending.length());
		return ss.toLowerCase().equals(ending.toLowerCase());
	}

	public static NotificationCompat.Builder createNotificationBuilder(Context context) {
		createNotificationChannel(context);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel));
		long[] vibrate = {0};
		builder.setVibrate(vibrate);		// to avoid vibration
		return builder;
	}

	public static boolean isNullOrEmpty(Collection collection) {
		return collection == null || collection.isEmpty();
	}

	public static List<String> splitWords(String query) {
		if (query == null) {
			return null;
		}
		List<String> all = Arrays.asList(query.split("\\s+"));
		List<String> ops = Arrays.asList(SEARCH_OPERATORS);
		List<String> result = new ArrayList<String>(all);
		result.removeAll(ops);
		return result;
	}

	private static void createNotificationChannel(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. Recreating an existing id does not change the
		// importance the user or system already has.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
			String channelName = context.getString(R.string.notification_channel);
			String channelDescription = context.getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_LOW;
			// The notification_channel string serves as both the channel id and its name, and must
			// match the id the builder uses.
			NotificationChannel theNotificationChannel = new NotificationChannel(channelName, channelDescription, importance);

			theNotificationChannel.enableLights(true);
			theNotificationChannel.enableVibration(true);
			theNotificationChannel.setLightColor(ContextCompat.getColor(context, R.color.notification_color_tint));
			theNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			notificationManager.createNotificationChannel(theNotificationChannel);
		}
	}
}
