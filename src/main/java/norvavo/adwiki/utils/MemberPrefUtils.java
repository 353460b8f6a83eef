/*
 * Stores the signed-in member's profile as strings in one private SharedPreferences file, through
 * static helpers that each look up that file by name and, for writes, commit before returning.
 * Login state is derived rather than stored: isLogin compares the member ID with the "0" that
 * getMID returns when no ID has been saved. So setMID marks a login, and clean wipes every key and
 * logs the member out. The save overloads write several profile keys in one commit, while the
 * single setters and getters each cover one key; the other getters fall back to an empty string.
 */
package norvavo.adwiki.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class MemberPrefUtils {
	/**
	 * Every method here opens the file by this name; changing it makes every getter return its
	 * default until values are saved again under the new name.
	 */
	private static final String MEMBER_PREFERENCES_NAME = "norvavo.adwiki_member_preferences";
	private static final String PREF_M_ID     = "pref_m_id";
	private static final String PREF_ACCOUNT  = "pref_account";
	private static final String PREF_NAME     = "pref_name";
	private static final String PREF_BIRTHDAY = "pref_birthday";		 
	private static final String PREF_EMAIL    = "pref_email";
	private static final String PREF_MOBILE   = "pref_mobile";
	private static final String PREF_CITY     = "pref_city";
	private static final String PREF_CLASSLY  = "pref_classly";	
	private static final String PREF_JOB      = "pref_job";
	private static final String PREF_EPAPER   = "pref_epaper";	
	private static final String PREF_AD       = "pref_ad";
	private static final String PREF_ADANALYSIS  = "pref_adanalysis";
	private static final String PREF_LOGINID  = "pref_loginid";
	private static final String PREF_PICTURE_URL  = "pref_picture_url";
	/**
	 * The login reference and the login tag are separate keys ("pref_login_reference" and
	 * "pref_login"), so writing one never changes the other.
	 */
	private static final String PREF_LOGIN_REFERENCE = "pref_login_reference";
	private static final String PREF_LOGIN_REGITSTER_TAG = "pref_login";

	/**
	 * Writes only name and email in one commit; every other key, the member ID included, keeps its
	 * earlier value, so this does not change isLogin.
	 */
	public static void save(Context context, String name, String email) {	
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		// commit() writes to storage synchronously on the calling thread, so calling any setter
		// here from the main thread blocks it for the disk write.
		sp.edit().putString(PREF_NAME,   name).putString(PREF_EMAIL,   email).commit();
	}
	
	/**
	 * Same as the two-value save plus the picture URL, still in a single commit so the three keys
	 * change together.
	 */
	public static void save(Context context, String name, String email, String pictureUrl) {	
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_EMAIL, email).putString(PREF_NAME, name).putString(PREF_PICTURE_URL, pictureUrl).commit();
	}

	/**
	 * Writes account and ten profile fields in one commit, but not the member ID, picture URL,
	 * login reference or tag. Mobile and epaper are written only through this overload, since no
	 * single setter exists for them.
	 */
	public static void save(Context context, String account, String name,
			String email, String birthday, String mobile, String city,
			String classly, String job, String epaper, String ad,
			String adanalysis) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_ACCOUNT,  account).putString(PREF_NAME,   name).putString(PREF_EMAIL,   email)
				 .putString(PREF_BIRTHDAY, birthday).putString(PREF_MOBILE, mobile).putString(PREF_CITY, city)
				 .putString(PREF_CLASSLY,  classly).putString(PREF_JOB,    job).putString(PREF_EPAPER, epaper)
				 .putString(PREF_AD, ad).putString(PREF_ADANALYSIS, adanalysis).commit();
	}

	/**
	 * Removes every key in the file, member ID included, so afterwards isLogin returns false and
	 * the getters return their defaults: "0" for getMID and "" for the rest.
	 */
	public static void clean(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().clear().commit();
	}
	
	/**
	 * Example: with nothing saved, getMID gives "0" and this returns false; after setMID(context,
	 * "123") it returns true; setMID(context, "0") or clean turns it back to false. Any other
	 * stored text, even an empty string, counts as logged in.
	 */
	public static boolean isLogin(Context context) {
		return !TextUtils.equals(getMID(context) ,"0");
	}
	//==============================Set static info to preference.====================================
	//set member ID to preference
	public static void setMID(Context context, String mid) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_M_ID, mid).commit();
	}
	//get member ID from preference
	public static String getMID(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);
		return sp.getString(PREF_M_ID, "0"); //0表示尚未登入
	}
	//set account to preference
	public static void setAccount(Context context, String account) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_ACCOUNT, account).commit();
	}
	//get account from preference
	public static String getPrefAccount(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_ACCOUNT, "");
	}
	//set name to preference
	public static void setName(Context context, String name) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_NAME, name).commit();
	}
	//get name from preference
	public static String getName(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_NAME, "");
	}
	//set email to preference
	public static void setEmail(Context context, String email) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_EMAIL, email).commit();
	}
	//get email from preference
	public static String getEmail(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_EMAIL, "");
	}
	//set birthday to preference
	public static void setBirthday(Context context, String birthday) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_BIRTHDAY, birthday).commit();
	}
	//get birthday from preference
	public static String getBirthday(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_BIRTHDAY, "");
	}
	//get mobile from preference
	public static String getMobile(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_MOBILE, "");
	}
	//set city to preference
	public static void setCity(Context context, String city) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_CITY, city).commit();
	}
	//get city from preference
	public static String getCity(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_CITY, "");
	}
	//set classly to preference
	public static void setClassly(Context context, String classly) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_CLASSLY, classly).commit();
	}
	//get classly from preference
	public static String getClassly(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_CLASSLY, "");
	}
	//set job to preference
	public static void setJob(Context context, String job) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_JOB, job).commit();
	}
	//get job from preference
	public static String getJob(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_JOB, "");
	}
	//get epaper from preference
	public static String getEpaper(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_EPAPER, "");
	}
	//set ad to preference
	public static void setAD(Context context, String ad) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_AD, ad).commit();
	}
	//get ad from preference
	public static String getAD(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_AD, "");
	}
	//set adanlysis to preference
	public static void setADAnalysis(Context context, String adanlysis) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_ADANALYSIS, adanlysis).commit();
	}
	//get adanalysis from preference
	public static String getADAnalysis(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_ADANALYSIS, "");
	}
	
	//set register reference to preference
	public static void setRegisterReference(Context context, String reflogin) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_LOGIN_REFERENCE, reflogin).commit();
	}
	//get register reference from preference
	public static String getRegisterrReference(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_LOGIN_REFERENCE, "");
	}
	
	//set picture url to preference
	public static void setPictureUrl(Context context, String url) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_PICTURE_URL, url).commit();		
	}
	//get picture url from preference
	public static String getPictureUrl(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_PICTURE_URL, "");
	}	
	//set Login_RegisterTag to preference
	public static void setPrefTag(Context context, String tag) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		sp.edit().putString(PREF_LOGIN_REGITSTER_TAG, tag).commit();
	}
	//Get Login_RegisterTag from preference
	public static String getPrefTag(Context context) {
		final SharedPreferences sp = context.getSharedPreferences(MEMBER_PREFERENCES_NAME,Context.MODE_PRIVATE);		
		return sp.getString(PREF_LOGIN_REGITSTER_TAG, "");
	}
}
