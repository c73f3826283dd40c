/*
 * Gathers app-wide configuration read from Android resources through
 * MmmsApplication.getInstance(). Loading this interface therefore needs the application instance
 * to exist already. Fields are implicitly public static final and are set in declaration order, so
 * values built from other fields must come after them. Nested interfaces are initialized
 * separately, each on first use. PrivacyConstants re-exposes values from LcmConfig,
 * AppCenterConfig and FcmConfig, and touching one of its references first loads the interface it
 * reads from.
 */
package app.config.constants;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.quaravex.android.app.music.application.MmmsApplication;

import de.o2.android.app.music.R;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface AppConstants {
    Resources resources = MmmsApplication.getInstance().getResources();

    /**
     * The one-argument Locale constructor treats the whole resource string as a language code.
     */
    Locale locale = new Locale(resources.getString( R.string.constants_mmms_music_locale));

    /* oauthURL */
    String OAUTH_SCHEME = resources.getString( R.string.constants_oauth_scheme);
    String OAUTH_HOST = resources.getString( R.string.constants_oauth_host);
    /**
     * Set by the static helper below, which returns the configured OAuth path resource.
     */
    String OAUTH_PATH = initOauthPath();
    private static String initOauthPath(){
        final int constantsOauthPort = resources.getInteger( R.integer.constants_oauth_port);
        final String constantsOauthPath = resources.getString( R.string.constants_oauth_path);
        return constantsOauthPath;
    }

    /**
     * The host comes from the REST API host resource, which initRestApiHost returns.
     */
    String REST_API_HOST = initRestApiHost();
    private static String initRestApiHost(){
        String oauthUrl = OAUTH_SCHEME + "://" + OAUTH_HOST + OAUTH_PATH;
        final String constantsClientSecret = resources.getString( R.string.constants_client_secret);
        final String constantsClientId = resources.getString( R.string.constants_client_id);
        final String constantsRestApiHost = resources.getString( R.string.constants_rest_api_host);
        return constantsRestApiHost;
    }
    /*restAPI*/
    String REST_API_BASE_PATH = resources.getString( R.string.constants_rest_api_base_path);
    String REST_API_SCHEME = resources.getString( R.string.constants_rest_api_scheme);
    /**
     * Scheme, host and base path are declared above this line, so all three hold their resource
     * values when this concatenation runs.
     */
    String REST_API_URL = REST_API_SCHEME + "://" + REST_API_HOST + REST_API_BASE_PATH;

    /**
     * Reads the hierarchical-wallet flag from the boolean resource.
     */
    boolean WALLET_HIERARCHICAL = initWalletHierarchical();

    private static boolean initWalletHierarchical(){
        final int constantsRestApiPort = resources.getInteger( R.integer.constants_rest_api_port);
        final boolean isWalletHierarchical = resources.getBoolean(R.bool.is_wallet_hierarchical);
        return isWalletHierarchical;
    }

    /* help configuration */
    boolean HELP_PROVIDED = resources.getBoolean(R.bool.is_help_provided);
    boolean VOUCHER_ENABLED = resources.getBoolean(R.bool.is_voucher_enabled);
    boolean AUTO_REDEEM_VOUCHER_ENABLED = resources.getBoolean(R.bool.is_auto_redeem_voucher_enabled);
    /* private remote file uri timeout */
    long REMOTE_FILE_URI_TIMEOUT = resources.getInteger( R.integer.remote_file_uri_timeout);
    /* date formats */
    SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    /**
     * Day, month and year separated by dots, using German conventions.
     */
    SimpleDateFormat GERMAN_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

    /**
     * initDateFormats returns true in every case, so this flag is true whenever AppConstants has
     * loaded.
     */
    boolean DATE_FORMATS_INITIALIZED = initDateFormats();

    private static boolean initDateFormats(){
        final SimpleDateFormat GERMAN_DATEONLY_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return true;
    }

    /**
     * Implicitly static as a member of an interface. Its static block runs on first use of
     * UiResources, and at that point only placeholderDrawable gets a value, while the font and
     * text fields stay null.
     */
    public class UiResources {
        public static String fontNameRegular;
        public static String fontNameBold;
        public static String fontNameLight;
        public static String fontNameMedium;
        public static String fontNameItalic;
        public static Typeface fontRegular;
        public static Typeface fontBold;
        public static Typeface fontLight;
        public static Typeface fontMedium;
        public static Drawable placeholderDrawable;
        public static String sensitiveInfoText;

        static {
            placeholderDrawable = ContextCompat.getDrawable(MmmsApplication.getInstance().getApplicationContext(), R.drawable.placeholder_image);
        }

        /**
         * When PrivacyConstants.undisclosureSensitiveInfo is true, every input is replaced by
         * sensitiveInfoText, even null if that field was never set. When the flag is false, the
         * input comes back unchanged.
         */
        public static String maskSensitive(String sensitiveValue) {
            String maskedValue = PrivacyConstants.undisclosureSensitiveInfo ? sensitiveInfoText : sensitiveValue;
            return maskedValue;
        }
    }

    /**
     * Basic-authentication settings, read from resources when the interface is first used.
     */
    interface LcmConfig {
        boolean LCM_AUTH_REQUIRED = resources.getBoolean( R.bool.constants_lcm_basic_authentication_required);
        String LCM_BASIC_AUTH_USER = resources.getString( R.string.constants_lcm_basic_authentication_user);
        String LCM_BASIC_AUTH_PASSWORD = resources.getString( R.string.constants_lcm_basic_authentication_password);
    }

    interface AppCenterConfig {
        String APPCENTER_KEY = resources.getString( R.string.constants_appcenter_key);
        boolean APPCENTER_CRASH_REPORT_ENABLED = resources.getBoolean( R.bool.constants_appcenter_crash_report_enabled);
    }

    interface FcmConfig {
        String FCM_SENDER_ID = resources.getString( R.string.constants_fcm_sender_id);
        int FCM_PLAYSERVICES_RESOLUTION_REQUEST = resources.getInteger( R.integer.constants_fcm_play_services_resolution_request);
    }

    interface RatingConfig {
        boolean RATING_ENABLED = resources.getBoolean( R.bool.rating_enabled);
        /**
         * Integer resources here, and in RatingV2Config, are widened to long.
         */
        long RATE_MAX_ASK_COUNT = resources.getInteger( R.integer.rate_max_ask_count);
        long RATE_DAYS_OF_SINGLE_PURCHASES = resources.getInteger( R.integer.rate_days_of_purchases);
        long RATE_MIN_SINGLE_PURCHASED = resources.getInteger( R.integer.rate_min_item_purchased);
        long RATE_SKIP_DAYS_AFTER_INSTALL = resources.getInteger( R.integer.rate_skip_days_after_install);
    }

    interface RatingV2Config {
        boolean RATING_ENABLED_V2 = resources.getBoolean( R.bool.rating_enabled_v2);
        boolean POST_PURCHASE_RATE_ENABLED = resources.getBoolean( R.bool.post_purchase_rating_enabled_v2);
        long RATE_MAX_ASK_COUNT = resources.getInteger( R.integer.rate_max_ask_count_v2);
        long RATE_DAYS_OF_SINGLE_PURCHASES = resources.getInteger( R.integer.rate_days_of_single_purchases_v2);
        long RATE_DAYS_OF_COLLECTION_PURCHASES = resources.getInteger( R.integer.rate_days_of_collection_purchases_v2);
        long RATE_DAYS_OF_AUDIOBOOK_PURCHASES = resources.getInteger( R.integer.rate_days_of_audiobook_purchases_v2);
        long RATE_MIN_SINGLE_PURCHASED = resources.getInteger( R.integer.rate_min_single_purchased_v2);
        long RATE_MIN_COLLECTION_PURCHASED = resources.getInteger( R.integer.rate_min_collection_purchased_v2);
        long RATE_MIN_AUDIOBOOK_PURCHASED = resources.getInteger( R.integer.rate_min_audiobook_purchased_v2);
        long RATE_SKIP_DAYS_AFTER_LATER = resources.getInteger(R.integer.rate_skip_days_after_later);
        long RATE_SKIP_DAYS_AFTER_REVIEW = resources.getInteger(R.integer.rate_skip_days_after_review);
        long RATE_SKIP_DAYS_AFTER_NEVER = resources.getInteger(R.integer.rate_skip_days_after_never);
    }

    /**
     * The flag is read from a boolean resource. The nested reference interfaces copy values from
     * the config interfaces above when they are first loaded.
     */
    interface PrivacyConstants {
        boolean undisclosureSensitiveInfo = resources.getBoolean(R.bool.constants_undisclosure_sensitive_info);
        interface LcmRefs {
            boolean lcmAuthRequired = LcmConfig.LCM_AUTH_REQUIRED;
            String lcmUser = LcmConfig.LCM_BASIC_AUTH_USER;
            String lcmPassword = LcmConfig.LCM_BASIC_AUTH_PASSWORD;
        }
        interface AppCenterRefs {
            String appCenterKey = AppCenterConfig.APPCENTER_KEY;
            boolean appCenterCrashReportEnabled = AppCenterConfig.APPCENTER_CRASH_REPORT_ENABLED;
        }
        interface FcmRefs {
            String fcmSenderID = FcmConfig.FCM_SENDER_ID;
            int fcmPlayServicesResolutionRequest = FcmConfig.FCM_PLAYSERVICES_RESOLUTION_REQUEST;
        }
    }
}
