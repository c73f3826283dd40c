/*
 * Holds one shared date format taken from the app constants, plus a private list of user input
 * formats that starts empty.
 */
package app.format;

import app.config.constants.AppConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DateFormats {

    public static final SimpleDateFormat dateFormat = AppConstants.GERMAN_DATE_FORMAT;

    private static final List<SimpleDateFormat> userInputFormats = new ArrayList<>();

}
