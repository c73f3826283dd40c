package app.credential;

import android.content.Context;

import com.quaravex.android.app.music.application.MmmsApplication;

/**
 * Persist data in Shared Preference.
 *
 */
public class CredentialStore extends PreferenceStore
{
//------------------------------------------------------------------------------------------------
// Public Method
//------------------------------------------------------------------------------------------------
	/**
	 * Return Msisdn
	 * 
	 * @param context
	 *            Application context.
	 * @return Msisdn, or "Unknown" if context is null
	 */
	public static String getMsisdn(Context context, String defaultVal)
	{
		// Only this getter guards against a null context; the others pass it on to
		// getApplicationContext.
		if (null == context) {
			return "Unknown";
		}
		return getString(context, credential.KEY_MSISDN, defaultVal);
	}

	/**
	 * Return user ID
	 * 
	 * @param context
	 * @param defaultVal
	 */
	public static String getUserId(Context context, String defaultVal)
	{
		return getString(context, credential.KEY_USER_ID, defaultVal);
	}

	/**
	 * Return refresh token
	 * 
	 * @param context
	 * @param defaultVal
	 */
	public static String getUserRefreshToken(Context context, String defaultVal)
	{
		return getString(context, credential.KEY_USER_REFRESH_TOKEN, defaultVal);
	}

	/**
	 * Set MSISDN
	 * 
	 * @param context
	 * @param msisdn
	 */
	public static void setMsisdn(Context context, String msisdn)
	{
		putString(context, credential.KEY_MSISDN, msisdn);
	}

	/**
	 * Set Password
	 * 
	 * @param context
	 * @param password
	 */
	public static void setPassword(Context context, String password)
	{
		putString(context, credential.KEY_PASSWORD, password);
	}

	/**
	 * Set User ID
	 * 
	 * @param context
	 * @param userId
	 */
	public static void setUserId(Context context, String userId)
	{
		putString(context, credential.KEY_USER_ID, userId);
	}

	/**
	 * Set User Token
	 * 
	 * @param context
	 * @param userToken
	 */
	public static void setUserToken(Context context, String userToken)
	{
		putString(context, credential.KEY_USER_TOKEN, userToken);
	}

	/**
	 * Set expiration date.
	 * 
	 * @param context
	 * @param expirationDate
	 */
	public static void setExpirationDate(Context context, long expirationDate)
	{
		putLong(context, credential.KEY_EXPIRATION_DATE, expirationDate);
	}


	public static void setUserRefreshToken(Context context, String refreshToken)
	{
		putString(context, credential.KEY_USER_REFRESH_TOKEN, refreshToken);
	}
	public static void setForceManualLogin(Context context, boolean status)
	{
		putBoolean(context, credential.KEY_FORCE_MANUAL_LOGIN, status);
	}

	/**
	 * Mark the privacy policy upgrade as not displayed yet.
	 */
	public static void resetPrivacyPolicyUpgradeDisplayed(Context context) {
		putBoolean(context, credential.PRIVACY_POLICY_UPGRADE_IS_ALREADY_DISPLAYED, false);
	}

//------------------------------------------------------------------------------------------------
// Public Inner Field
//------------------------------------------------------------------------------------------------
	public static class credential
	{
	/** Preference : user ID after Authentificaion */
		public static final String KEY_USER_ID = "credential.KEY_USER_ID";
		/** Preference : user token after Authentificaion */
		public static final String KEY_USER_TOKEN = "credential.KEY_USER_TOKEN";
		/** Preference : user refresh token after Authentificaion */
		public static final String KEY_USER_REFRESH_TOKEN = "credential.KEY_USER_REFRESH_TOKEN";
		/** Preference : MSISDN digit. */
		public static final String KEY_MSISDN = "credential.KEY_MSISDN";
		/** Password. */
		public static final String KEY_PASSWORD = "credential.KEY_PASSWORD";
		/** Expiration date of user token. */
		public static final String KEY_EXPIRATION_DATE = "credential.KEY_EXPIRATION_DATE";
		/** Preference : manual login forcible */
		public static final String KEY_FORCE_MANUAL_LOGIN = "credential.KEY_FORCE_MANUAL_LOGIN";
		/**
		 *  Preference : whether the privacy policy upgrade was already displayed
		 *  */
		public static final String PRIVACY_POLICY_UPGRADE_IS_ALREADY_DISPLAYED = "credential.PRIVACY_POLICY_UPGRADE_IS_ALREADY_DISPLAYED";

	}
	/**
	 * Clear the current credential.
	 */
	public static void clear()
	{
		// Each setter commits separately, so clearing costs six synchronous writes. The
		// force-manual-login and privacy-policy flags are left untouched.
		Context context = MmmsApplication.getInstance()
				.getApplicationContext();
		// Putting null removes the key, so getMsisdn afterwards returns the caller's default.
		setMsisdn(context, null);
		setPassword(context, null);
		setExpirationDate(context, 0L);
		setUserToken(context, null);
		setUserRefreshToken(context, null);
		// Stored as the literal "NULL" rather than removed, so getUserId returns "NULL", not the
		// caller's default.
		setUserId(context, "NULL");
	}
	/**
	 *  Return whether the privacy policy upgrade was already displayed.
	 */
	public static boolean isPrivacyPolicyUpgradeDisplayed(Context context) {
		// Absent and explicitly reset both read as false.
		return getBoolean(context, credential.PRIVACY_POLICY_UPGRADE_IS_ALREADY_DISPLAYED, false);
	}
}
