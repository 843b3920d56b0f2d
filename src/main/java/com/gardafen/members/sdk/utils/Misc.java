/*
 * Static helpers used across the app: asset and stream reading, keyboard control, device details,
 * Joda-Time parsing and formatting of server timestamps, phone-number splitting in request
 * parameters, span and markdown styling, notifications, permission and hardware checks, and
 * location settings. The class keeps no mutable state of its own. The state it reads and writes
 * lives in ApiInstance statics, Cache.dbk, an activity's keyboardOpen flag and the app's shared
 * preferences. getDbk, createKeyStoreEntry, getRawOut and getPsig form one chain: it signs
 * getRawOut's output with a key held in the Android KeyStore and caches the result. The
 * date-format constants define both the strings some methods produce and the strings others parse
 * back.
 */
package com.gardafen.members.sdk.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.security.KeyPairGeneratorSpec;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.location.LocationManagerCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.activeandroid.Cache;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.Data;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.views.BoldClickableSpan;

import in.uncod.android.bypass.Bypass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final holder of static constants and helpers only; every member is static, so nothing here
 * depends on an instance.
 */
public final class Misc {
    /**
     * getSDKPref appends this to the package name to form the preferences file name, so changing
     * it points at a different, empty file.
     */
    public static final String GARDAFEN_SDK_PREFIX = "gardafen_sdk";
    public static final String THREAD_NAME_PREFIX = "td__";
    /**
     * Joda pattern whose trailing Z parses a numeric offset such as +0000. Text parsed with it
     * comes out in UTC through withZoneUTC at the call sites. In Joda, YYYY is year-of-era.
     */
    public static final String messageCenterDateInputFormat = "YYYY-MM-dd'T'HH:mm:ssZ";
    /**
     * Unlike the previous pattern, this one has a quoted literal Z. The text carries no offset of
     * its own, and callers parse it in UTC with withZoneUTC.
     */
    public static final String rawDateFormat = "YYYY-MM-dd'T'HH:mm:ss'Z'";
    /**
     * fullDateTimeFormatWithTimeZonePlus writes this readable form, ending in a zone name.
     * dateFromFullDateFormat parses it back with the same words minus the zone, and that pattern
     * must stay in step with this one.
     */
    public static final String fullDateFormat = "EEEE, MMMM d, yyyy 'at' h:mm a z";
    public static final String messageCenterFullOutputFormat = "hh:mm a z 'on' MM/dd/yy";
    public static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
    public static final String KEY_ALIAS = "td_db_key";
    public static final String TYPE_RSA = "RSA";
    public static final String SIGNATURE_SHA256withRSA = "SHA256withRSA";
    public static final String PUSH_TOKEN_PARAM = "FirebaseToken";
    public static final String NOTIFICATION_CHANNEL_ID_USER_SESSION = "NOTIFICATION_CHANNEL_ID_USER_SESSION";
    public static final String NOTIFICATION_CHANNEL_ID_GENERAL = "NOTIFICATION_CHANNEL_ID_GENERAL";
    /**
     * The three notification ids are distinct, so a notification posted under one id never
     * replaces one posted under another.
     */
    public static final int NOTIFICATION_ID_GENERAL = 1;
    public static final int NOTIFICATION_ID_SESSION = 2;
    public static final int NOTIFICATION_ID_FOREGROUND_SERVICE = 3;
    /**
     * Added to the package name to form the FileProvider authority in actionViewIntent. That
     * authority must match the provider declared in the manifest, or getUriForFile throws.
     */
    public static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".teladocfilesprovider";
    public static final String PICTURES_FILE_PROVIDER_AUTHORITY_SUFFIX = ".teladocpicturesprovider";
    public static final String PUSH_FROM_NOTIFICATION_KEY = "push_from_notification";
    public static final String SDK_INTENT_STANDALONE_ACTIVITY = "sdk_intent_standalone_activity";
    public static final String INTENT_GEOFENCE_LABEL = "intent_geofence_label";
    public static final String INTENT_GEOFENCE_NOTIFICATION_NAME = "intent_geofence_notification_name";
    /**
     * getRawOut reads this string at odd indexes. Editing it changes every value getDbk derives,
     * and ui_state may not be longer than it.
     */
    public static final String USAGE_SETTING = "0aec1fF67X028edd1a7axC9cfca5cL4";

    /**
     * Synchronized on the Misc class, so concurrent callers decode one at a time. A missing asset
     * is swallowed as an IOException, and an undecodable one makes decodeStream return null.
     * Either way the caller receives null.
     */
    public static synchronized Bitmap getBitmapFromAsset(Context ctx, String assetName) {
        AssetManager assetManager = ctx.getAssets();
        Bitmap bitmap = null;
        InputStream is;
        try {
            is = assetManager.open(assetName);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call. It then decodes the
     * bytes with the platform default charset. A missing file propagates the IOException to the
     * caller.
     */
    public static String loadFileFromAssets(Context context, String filename) throws IOException {
        String result = null;
        InputStream inputStream = context.getAssets().open(filename);

        int size = inputStream.available();
        byte[] buffer = new byte[size];
        inputStream.read(buffer);
        inputStream.close();

        result = new String(buffer);
        return result;
    }

    /**
     * Returns true only when the activity's keyboardOpen flag was set. The flag, not the input
     * method, decides whether onKeyboardHidden fires, and the flag is cleared on both branches. A
     * null activity returns false without touching the input method.
     */
    public static boolean hideSoftKeyboard(ActivityBase activity) {
        if (activity == null) {
            return false;
        }
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View rootView = activity.findViewById(android.R.id.content);
        // The window token of the content root is used, so this works whichever view currently
        // holds focus.
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

        if (activity.keyboardOpen) {
            activity.onKeyboardHidden();
            activity.keyboardOpen = false;
            return true;
        } else {
            activity.keyboardOpen = false;
            return false;
        }
    }

    /**
     * The flag is set only when requestFocus succeeds. If focus is refused, neither the keyboard
     * nor keyboardOpen changes. This keeps hideSoftKeyboard's bookkeeping consistent with
     * showSoftInput calls that actually happened.
     */
    public static void showSoftKeyboard(ActivityBase activity, View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            activity.keyboardOpen = true;
        }
    }

    /**
     * Reads to end of stream in 1024-char chunks, decoding with the platform default charset. The
     * stream is not closed here and stays the caller's to close.
     */
    public static String readInputStream(InputStream inputStream) throws IOException {
        InputStreamReader reader = new InputStreamReader(inputStream);
        StringBuilder sb = new StringBuilder();
        char[] readBuffer = new char[1024];
        int length;
        while ((length = reader.read(readBuffer)) != -1) {
            sb.append(readBuffer, 0, length);
        }
        return sb.toString();
    }

    /**
     * Builds one JSON object describing platform, app, build and device, then returns its string
     * form. Any exception along the way discards the whole object and returns the empty string, so
     * callers get all fields or none.
     */
    public static String getDeviceInfoForApp(Context context) {
        String deviceInfo = "";
        JSONObject json = new JSONObject();
        try {
            json.put("platform", "android");
            json.put("platform_version", Build.VERSION.RELEASE);
            // URL-encoded as UTF-8; the encoder's UnsupportedEncodingException is the kind of
            // checked failure the outer catch absorbs.
            json.put("app_name", URLEncoder.encode(context.getString(R.string.gardafen_app_name), "utf-8"));
            json.put("app_version", context.getString(R.string.APP_VERSION));
            json.put("sdk_version", context.getString(R.string.SDK_VERSION));
            json.put("device_info", Build.BRAND + " " + Build.MODEL);
            json.put("bundle_identifier", SDKConfig.INSTANCE.packageName(context));
            json.put("device_token", Installation.id(context));
            json.put("locale", context.getResources().getConfiguration().locale);
            json.put("timezone", TimeZone.getDefault().getID());
            String piwikId = ApiInstance.getPiwikID();
            if (piwikId != null) {
                json.put("piwik", piwikId);
            }
            // The SDK flag is sent only when isSdk holds. The demo flag is sent only against a
            // non-production endpoint with demo mode on.
            if (isSdk()) {
                json.put("is_sdk", true);
                if (!GardafenAPI.useProductionEndpoint && ApiInstance.sdkDemoModeEnabled) {
                    json.put("demo_mode_enabled", true);
                }
            }
            deviceInfo = json.toString();
        } catch (Exception e) {
        }
        return deviceInfo;
    }

    /**
     * Reads the custom_font typeface attribute from the view's XML. Four fixed names map to
     * preloaded typefaces, and any other non-empty name goes through TDFonts.fontFromString.
     * Nothing is applied in the layout editor, where isInEditMode is true.
     */
    public static void manageTextViewTypeface(Context context, TextView textView, AttributeSet att) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(att, R.styleable.custom_font, 0, 0);
        try {
            String f = typedArray.getString(R.styleable.custom_font_typeface);
            if (!textView.isInEditMode() && f != null && !TextUtils.isEmpty(f)) {
                if (f.equals("effra-medium")) {
                    textView.setTypeface(ApiInstance.EFFRA_MEDIUM);
                } else if (f.equals("effra-regular")) {
                    textView.setTypeface(ApiInstance.EFFRA_REGULAR);
                } else if (f.equals("effra-light-italic")) {
                    textView.setTypeface(ApiInstance.EFFRA_LIGHT_ITALIC);
                } else if (f.equals("effra-light")) {
                    textView.setTypeface(ApiInstance.EFFRA_LIGHT);
                } else {
                    TDFont fontEnum = TDFonts.fontFromString(f);
                    TDFont.setFont(textView, fontEnum);
                }
            }
        } finally {
            // TypedArray instances are pooled; recycling in finally returns it even if a font
            // lookup throws.
            typedArray.recycle();
        }
    }

    /**
     * Returns -1 for null, empty or unparsable input. An input of "-1" gives the same result, so
     * -1 cannot tell failure from a real value. Leading or trailing spaces also fail: " 240"
     * yields -1.
     */
    public static int parseInt(String str) {
        try {
            if (str == null || str.isEmpty()) {
                return -1;
            } else {
                return Integer.parseInt(str);
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Returns null instead of throwing. Empty or unparsable text gives null, and so does a null
     * argument, because the NullPointerException from isEmpty is caught by the same handler.
     */
    public static Float parseFloat(@NonNull String str) {
        try {
            if (str.isEmpty()) {
                return null;
            } else {
                return Float.parseFloat(str);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Nullable
    public static Object screenDataObject(Screen screen, String key) {
        if (screen == null) {
            return null;
        }
        Object screenData = screen.data.get("screen_data");
        if (screenData instanceof JSONObject) {
            JSONObject screenJson = (JSONObject) screenData;
            return screenJson.opt(key);
        }
        return null;
    }

    /**
     * Same lookup as screenDataObject, but inside a field's "field_data" entry, with the same null
     * results.
     */
    public static Object fieldDataObject(Field field, String key) {
        if (field == null) {
            return null;
        }
        Object fieldData = field.data.get("field_data");
        if (fieldData instanceof JSONObject) {
            JSONObject fieldJson = (JSONObject) fieldData;
            return fieldJson.opt(key);
        }
        return null;
    }

    /**
     * Null, empty or the text "null" in any case maps to UTC. Any other value goes to forID, which
     * throws IllegalArgumentException for an unknown id, so callers wrap this in try.
     */
    public static DateTimeZone timeZone(String timezone) {
        if (timezone == null || timezone.isEmpty() || timezone.toLowerCase().equals("null")) {
            return DateTimeZone.UTC;
        } else {
            return DateTimeZone.forID(timezone);
        }
    }

    /**
     * Parses a numeric-offset timestamp as UTC and reformats it with fullDateFormat in the
     * requested zone. On any failure it logs the stack trace and returns the input unchanged, so
     * callers always get displayable text.
     */
    public static String fullDateTimeFormatWithTimeZonePlus(String timezone, String time) {
        try {
            DateTimeFormatter inputFormat = DateTimeFormat.forPattern(messageCenterDateInputFormat).withZoneUTC();
            String normalizedTime = inputFormat.parseDateTime(time).toString(DateTimeFormat.forPattern(fullDateFormat).withZone(timeZone(timezone)));
            return normalizedTime;
        } catch (Exception e) {
            e.printStackTrace();
            return time;
        }
    }

    /**
     * Turns a readable day-and-time string such as "Today, 03:30 PM" into the raw UTC format. It
     * splits on the comma, giving "Today" and " 03:30 PM", and strips spaces to get "03:30PM". It
     * then prefixes the current day in tz and parses the result as YYYY-MM-dd-hh:mmaa.
     */
    public static String rawFormatFromReadableFormat(String time, String timezone) {
        try {
            String[] split = time.split(",");
            // Exactly one comma is required; text with none or several returns null rather than
            // guessing.
            if (split.length != 2) return null;
            String date = split[0];
            String time2 = split[1].replace(" ", "");

            DateTimeZone tz = timeZone(timezone);
            DateTime now = new DateTime(System.currentTimeMillis());
            DateTimeFormatter shorterFormat = DateTimeFormat.forPattern("YYYY-MM-dd").withLocale(new Locale("en_US_POSIX"));

            // Only two day words are recognised. "Tomorrow" adds one day, and any word other than
            // "Today" is taken as two days ahead.
            if (date.equals("Tomorrow")) {
                now = now.plusDays(1);
            } else if (!date.equals("Today")) {
                now = now.plusDays(2);
            }

            // The day number comes from formatting now in tz. So the calendar day is the one
            // current in the requested zone, not in the device zone.
            String shortNow = now.toString(shorterFormat.withZone(tz));
            String normalizedDateTime = shortNow + "-" + time2;
            DateTimeFormatter inputFormat = DateTimeFormat.forPattern("YYYY-MM-dd-hh:mmaa").withZone(tz).withLocale(new Locale("en_US_POSIX"));
            // Parsed in tz and then written in UTC with the literal-Z raw pattern. The hour
            // therefore shifts by the zone's offset at that moment.
            String normalizedTime = inputFormat.parseDateTime(normalizedDateTime).toString(DateTimeFormat.forPattern(rawDateFormat).withZoneUTC());
            return normalizedTime;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inverse of fullDateTimeFormatWithTimeZonePlus. The last space-separated token is taken as
     * the zone name and removed from the text. The rest is parsed in that zone. Any failure is
     * logged and yields null.
     */
    public static DateTime dateFromFullDateFormat(String date) {
        DateTime date_obj;
        String timeZoneMarker = null;
        try {

            String[] parts = date.split(" ");
            timeZoneMarker = parts[parts.length - 1];

            // replace removes every occurrence of the marker, not only the last. The space before
            // it remains, which is why the pattern below ends in a space.
            date = date.replace(timeZoneMarker, "");

            DateTimeZone zone;
            DateTimeFormatter formatter = DateTimeFormat.forPattern("z");
            // AKDT is mapped to an explicit zone id instead of going through the "z" parser used
            // for every other marker.
            if (timeZoneMarker.equalsIgnoreCase("AKDT")) {
                zone = DateTimeZone.forID("America/Anchorage");
            } else {
                zone = formatter.parseDateTime(timeZoneMarker).getZone();
            }
            DateTimeFormatter inputFormat = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy 'at' h:mm a ").withZone(zone);
            DateTime dateTime = inputFormat.parseDateTime(date);
            date_obj = dateTime.withZone(zone);

        } catch (Exception e) {
            String str = e.getMessage();
            Logger.TDLogE(Misc.class, " dateFromFullDateFormat conversion error: " + date + "\n" + str);
            date_obj = null;
            date = null;
        }

        return date_obj;
    }

    /**
     * Formats a raw UTC timestamp as a short M/d/yy date in the given zone, returning the input on
     * failure. Null or "null" means UTC. Unlike timeZone(), an empty string reaches forID, which
     * throws, so the raw input is returned.
     */
    public static String shortStyleDateFormatWithTimeZone(String timezone, String time) {
        try {
            //"YYYY-MM-dd'T'HH:mm:ss'Z'"
            DateTimeFormatter inputFormat = DateTimeFormat.forPattern(rawDateFormat).withZoneUTC();
            DateTimeZone zone = timezone != null && !timezone.toLowerCase().equals("null") ? DateTimeZone.forID(timezone) : DateTimeZone.UTC;
            String normalizedTime = inputFormat.parseDateTime(time).toString(DateTimeFormat.forPattern("M/d/yy").withZone(zone));
            return normalizedTime;
        } catch (Exception e) {
            e.printStackTrace();
            return time;
        }
    }

    /**
     * Parses the literal-Z raw format as UTC. Bad or null input is logged and gives null.
     */
    public static DateTime dateFromRawFormat(String date) {
        DateTime date_obj;

        try {
            //"YYYY-MM-dd'T'HH:mm:ss'Z'"
            DateTimeFormatter inputFormat = DateTimeFormat.forPattern(rawDateFormat).withZoneUTC();
            date_obj = inputFormat.parseDateTime(date);
        } catch (Exception e) {
            String str = e.getMessage();
            Logger.TDLogE(Misc.class, " dateFromRawFormat conversion error: " + date + "\n" + str);
            date_obj = null;
        }
        return date_obj;
    }

    /**
     * Parses a timestamp with a numeric offset, such as +0000, and returns the instant in UTC.
     * Failures are logged and give null.
     */
    public static DateTime dateFromPlusRawFormat(String date) {
        DateTime date_obj;
        try {
            DateTimeFormatter inputFormat = DateTimeFormat.forPattern(messageCenterDateInputFormat).withZoneUTC();
            date_obj = inputFormat.parseDateTime(date);
        } catch (Exception e) {
            String str = e.getMessage();
            Logger.TDLogE(Misc.class, " dateFromPlusRawFormat conversion error: " + date + "\n" + str);
            date_obj = null;
        }

        return date_obj;
    }

    /**
     * Same pattern as dateFromPlusRawFormat but without withZoneUTC. Joda therefore returns the
     * same instant expressed in the device default zone. The log text reuses the other method's
     * name.
     */
    public static DateTime dateTimeFromRawFormatMCV2(String date) {
        DateTime date_obj;
        try {
            DateTimeFormatter inputFormat = DateTimeFormat.forPattern(messageCenterDateInputFormat);
            date_obj = inputFormat.parseDateTime(date);
        } catch (Exception e) {
            String str = e.getMessage();
            Logger.TDLogE(Misc.class, " dateFromPlusRawFormat conversion error: " + date + "\n" + str);
            date_obj = null;
        }

        return date_obj;
    }

    /**
     * Sets NumberPicker's private selection divider through reflection, matched by field name. If
     * no field has that name, the loop ends and nothing changes. After the first match it stops.
     * Reflection errors are printed and otherwise ignored.
     */
    public static void setNumberPickerDividerColor(NumberPicker np, int color) {
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(np, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Removes only parentheses, hyphens and spaces. "(212) 555-0147" becomes "2125550147", while a
     * plus sign or dots stay in place.
     */
    public static String removeSpecialPhoneNumberCharacters(String str) {
        String number = str.replaceAll("\\(", "");
        number = number.replaceAll("\\)", "");
        number = number.replaceAll("-", "");
        number = number.replaceAll(" ", "");
        return number;
    }

    /**
     * Splits the first two phone entries in request params into area code and number. With forPCP,
     * every key gets the "pcp." prefix, and each split phone also gets its phone/fax type. A
     * stripped value counts only when it has exactly 10 digits, so other lengths are left in
     * params as they were, unstripped. The request is changed in place and also returned.
     */
    public static URLRequest formatPhonesInURLRequest(URLRequest urlRequest, boolean forPCP) {
        String prefix = (forPCP ? "pcp." : "");

        if (urlRequest.params.containsKey(prefix + "phone_faxes.0.phone_number")) {
            String phone0 = (String) urlRequest.params.get(prefix + "phone_faxes.0.phone_number");
            phone0 = removeSpecialPhoneNumberCharacters(phone0);
            // For "(212) 555-0147" the stripped "2125550147" splits into area code "212" and
            // number "5550147", and the number key is overwritten.
            if (phone0.length() == 10) {
                String areaCode0 = phone0.substring(0, 3);
                phone0 = phone0.substring(3);
                urlRequest.params.put(prefix + "phone_faxes.0.area_code", areaCode0);
                urlRequest.params.put(prefix + "phone_faxes.0.phone_number", phone0);
                if (forPCP) {
                    urlRequest.params.put(prefix + "phone_faxes.0.phone_fax_type_cd", "PHONEFAXTYPE_WORK");
                }
            }
        }

        if (urlRequest.params.containsKey(prefix + "phone_faxes.1.phone_number")) {
            String phone1 = (String) urlRequest.params.get(prefix + "phone_faxes.1.phone_number");
            // The second entry is skipped when empty; the first has no such check, but an empty
            // first entry fails the length test anyway.
            if (!phone1.isEmpty()) {
                phone1 = removeSpecialPhoneNumberCharacters(phone1);
                if (phone1.length() == 10) {
                    String areaCode1 = phone1.substring(0, 3);
                    phone1 = phone1.substring(3);
                    urlRequest.params.put(prefix + "phone_faxes.1.area_code", areaCode1);
                    urlRequest.params.put(prefix + "phone_faxes.1.phone_number", phone1);

                    if (forPCP) {
                        urlRequest.params.put(prefix + "phone_faxes.1.phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX");
                    }
                }
            }
        }
        return urlRequest;
    }

    /**
     * Convenience overload that keeps the phone/fax type label (omitLabel false).
     */
    public static URLRequest formatPhoneForURLRequest(URLRequest request, String prefix) {
        return formatPhoneForURLRequest(request, prefix, false);
    }

    /**
     * Single-phone version of formatPhonesInURLRequest. prefix selects the key group, with null
     * treated as no prefix, and the same 10-digit split applies. When split, the type label is set
     * only for the two pcp.phone_faxes prefixes. With omitLabel the type key is removed instead.
     */
    public static URLRequest formatPhoneForURLRequest(URLRequest urlRequest, String prefix, boolean omitLabel) {

        if (prefix == null) {
            prefix = "";
        }

        if (urlRequest.params.containsKey(prefix + "phone_number")) {
            String phone0 = (String) urlRequest.params.get(prefix + "phone_number");
            phone0 = removeSpecialPhoneNumberCharacters(phone0);
            if (phone0.length() == 10) {
                String areaCode0 = phone0.substring(0, 3);
                phone0 = phone0.substring(3);
                urlRequest.params.put(prefix + "area_code", areaCode0);
                urlRequest.params.put(prefix + "phone_number", phone0);
                if (!omitLabel) {
                    // The label is picked by prefix start, so "pcp.phone_faxes.0." gets the
                    // work-phone type and "pcp.phone_faxes.1." the work-fax type. Other prefixes
                    // get no label.
                    if (prefix.startsWith("pcp.phone_faxes.0")) {
                        urlRequest.params.put("pcp.phone_faxes.0.phone_fax_type_cd", "PHONEFAXTYPE_WORK");
                    } else if (prefix.startsWith("pcp.phone_faxes.1")) {
                        urlRequest.params.put("pcp.phone_faxes.1.phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX");
                    }
                } else {
                    urlRequest.params.remove(prefix + "phone_fax_type_cd");
                }
            }
        }
        return urlRequest;
    }

    public static RadioButton createRadioButton(Context context) {
        RadioButton toReturn = new RadioButton(context);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Six dp converted to pixels. At density 2.0 this gives a 12 px top and bottom margin.
        int margin = Math.round(6 * context.getResources().getDisplayMetrics().density);
        params.topMargin = margin;
        params.bottomMargin = margin;

        toReturn.setLayoutParams(params);
        toReturn.setTextColor(Color.BLACK);
        TDFont.setFont(toReturn, TDFonts.regularFont().withMediumBodySize(context));
        return toReturn;
    }

    /**
     * Copies every key of toAdd into destination, overwriting keys already there. A JSONException
     * for one key skips only that key.
     */
    public static void addEntriesFromJson(JSONObject destination, JSONObject toAdd) {
        Iterator<String> iter = toAdd.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object value = toAdd.get(key);
                destination.put(key, value);
            } catch (JSONException e) {
                // Something went wrong!
            }
        }
    }

    /**
     * HashMap variant of the copy above, with the same overwrite and skip rules.
     */
    public static void addEntriesFromJson(HashMap<String, Object> destination, JSONObject toAdd) {
        Iterator<String> iter = toAdd.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object value = toAdd.get(key);
                destination.put(key, value);
            } catch (JSONException e) {
                // Something went wrong!
            }
        }
    }

    /**
     * Returns -1 in SDK mode and for a null object. Otherwise it hashes the JSON text, so objects
     * with the same content and key order hash alike.
     */
    public static int getScreenHash(JSONObject json) {
        if (Misc.isSdk()) {
            return -1;
        }
        if (json == null) {
            return -1;
        }

        String jsonString = json.toString();
        if (jsonString == null) return -1;

        return jsonString.hashCode();
    }

    /**
     * Deletes each direct child of the shared documents folder, logging each name whether or not
     * delete succeeded. getSharedDocumentsDir creates the folder when missing, so an empty one may
     * be left behind.
     */
    public static void deleteGardafenSharedDocuments(Context context) {
        File subDir = getSharedDocumentsDir(context);
        if (subDir.exists() && subDir.isDirectory()) {
            String[] files = subDir.list();

            for (int i = 0; i < files.length; i++) {
                File shared = new File(subDir, files[i]);
                shared.delete();
                Logger.TDLogI(Misc.class, "deleted shared document file: " + String.valueOf(shared));
            }
        }
    }

    /**
     * The "shared" folder sits under the app's private files directory. It is created on first
     * use, and mkdir's result is not checked.
     */
    static public File getSharedDocumentsDir(Context context) throws SecurityException {
        File subDir = new File(context.getFilesDir() + "/" + "shared");
        if (!subDir.exists()) {
            subDir.mkdir();
        }
        return subDir;
    }

    /**
     * Opens file in another app through a FileProvider content URI. It grants read access to every
     * matching package, then starts the view intent. When nothing can handle mimeType, it shows a
     * localized error naming the extension. errorAction is then posted to the activity's handler,
     * so it runs later, not inside this call.
     */
    public static void actionViewIntent(MainActivity mainAct, File file, String mimeType, Runnable errorAction) {
        Uri localFileUri = FileProvider.getUriForFile(mainAct, mainAct.getPackageName() + Misc.FILE_PROVIDER_AUTHORITY_SUFFIX, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(localFileUri, mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        List<ResolveInfo> resInfoList = mainAct.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfoList.size() > 0) {
            for (ResolveInfo resolveInfo : resInfoList) {
                // Each resolving package is granted read access explicitly as well as through the
                // intent flag, so whichever app the user picks can open the URI.
                mainAct.grantUriPermission(resolveInfo.activityInfo.packageName, intent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            mainAct.startActivity(intent);
        } else {
            String extension = ResponseFile.Extensions.extensionForType(mimeType);
            mainAct.showError(ApiInstance.activityHelper.getLocalizedString("error_cant_open_file_type", extension));
            if (errorAction != null) {
                mainAct.getHandler().post(errorAction);
            }
        }
    }

    /**
     * Bolds each "label:" prefix, line by line. The first span runs from 0 through the first
     * colon. Each later span starts at the newline found after the previous start. For "Name:
     * A\nAge: 3" the spans are [0,5) and [7,12), and the second includes the newline. str and
     * original must share indexes.
     */
    public static void applyBoldToPrefix(SpannableStringBuilder str, String original) {
        // determine the positions of the breaks
        int previousIndex = 0;
        int colonIndex = original.indexOf(":");

        // A colon at index 0, or no colon at all, ends the loop at once. The colon search after a
        // newline can land on a later line if the current line has none.
        while (colonIndex > 0) {
            CustomTypefaceSpan boldFontTypefaceSpan = new CustomTypefaceSpan(TDFonts.fieldBodyFont().inMedium().inBold().getTypeface());
            str.setSpan(boldFontTypefaceSpan, previousIndex, colonIndex + 1, 0);

            previousIndex = previousIndex + 1;
            previousIndex = original.indexOf("\n", previousIndex);
            if (previousIndex > 0) {
                colonIndex = original.indexOf(":", previousIndex);
            } else {
                break;
            }
        }
    }

    /**
     * Returns the cached value when present, so the KeyStore work runs at most once per process
     * unless Cache.dbk is cleared. A KeyStore failure throws and caches nothing, so a later call
     * tries again.
     */
    public static String getDbk() {
        if (Cache.dbk != null) return Cache.dbk;
        String dbk;
        // Below API 18 the value is getRawOut's output unsigned. On newer systems it is that
        // output signed with the KeyStore key, so the two paths give different values.
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                KeyStore keyStore = KeyStore.getInstance(Misc.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keyStore.load(null);
                if (keyStore.containsAlias(Misc.KEY_ALIAS)) {
                    KeyStore.Entry keyEntry = keyStore.getEntry(Misc.KEY_ALIAS, null);
                    // An alias that holds something other than a private key entry is deleted and
                    // replaced with a fresh key pair. The value derived from the old entry cannot
                    // be reproduced after that.
                    if (!(keyEntry instanceof KeyStore.PrivateKeyEntry)) {
                        keyStore.deleteEntry(Misc.KEY_ALIAS);
                        dbk = createKeyStoreEntry();
                    } else {
                        String rawOut = Misc.getRawOut();
                        dbk = Misc.getPsig(rawOut, ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey());
                    }
                } else {
                    dbk = createKeyStoreEntry();
                }
            } catch (Exception ex) {
                String message = ex.getMessage();
                Logger.TDLogE(Misc.class, "KeyStore exception: " + message);
                throw new IllegalStateException("KeyStore exception: " + message, ex);
            }
        } else {
            dbk = Misc.getRawOut();
        }
        Cache.dbk = dbk;
        return dbk;
    }

    @TargetApi(18)
    private static String createKeyStoreEntry() throws Exception {
        String rawOut = Misc.getRawOut();
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 1);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ApiInstance.getContext())
                .setAlias(Misc.KEY_ALIAS)
                .setSubject(new X500Principal("CN=" + Misc.KEY_ALIAS))
                .setSerialNumber(BigInteger.valueOf(1337))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance(Misc.TYPE_RSA, Misc.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        generator.initialize(spec);
        KeyPair keyPair = generator.generateKeyPair();
        return Misc.getPsig(rawOut, keyPair.getPrivate());
    }

    /**
     * Builds a string as long as the ui_state resource, one step per index. Index 5 adds "cx4",
     * index 11 adds "Yp", other even indexes copy ui_state's character and other odd ones copy
     * USAGE_SETTING's character at that index. So ui_state must be no longer than USAGE_SETTING,
     * or charAt throws.
     */
    public static String getRawOut() {
        String r = "";
        String uiState = ApiInstance.getContext().getResources().getString(R.string.ui_state);
        for (int i = 0; i < uiState.length(); i++) {
            if (i == 5) {
                r += "cx4";
            } else if (i == 11) {
                r += "Yp";
            } else {
                if (i % 2 == 0) {
                    r += uiState.charAt(i);
                } else {
                    r += USAGE_SETTING.charAt(i);
                }
            }
        }
        return r;
    }

    /**
     * Signs the bytes of rawIn, in the platform default charset, with SHA256withRSA and
     * Base64-encodes the result. This RSA scheme is deterministic, so the same key and input give
     * the same string on every call. Flag 0 is Base64.DEFAULT, which wraps lines and ends with a
     * newline, and these are part of the value.
     */
    public static String getPsig(String rawIn, PrivateKey privateKey) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, NullPointerException {
        byte[] data = rawIn.getBytes();
        Signature sign = Signature.getInstance(SIGNATURE_SHA256withRSA);
        sign.initSign(privateKey);
        sign.update(data);
        byte[] signature = sign.sign();
        return Base64.encodeToString(signature, 0);
    }

    /**
     * Returns the method name four frames down the current stack, or an empty string if the stack
     * is shorter. Adding or removing a wrapper between the caller and this method shifts which
     * method is named.
     */
    public static String getCallingMethodName() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (stackTraceElements.length > 4)
            return stackTraceElements[4].getMethodName();
        else
            return "";
    }

    /**
     * Joins frames from index 3 onward as "method.class(line) - ". Starting at 3 leaves out the
     * topmost frames, this method among them.
     */
    public static String printStackTrace() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String result = "";
        int length = stackTraceElements.length;
        for (int i = 3; i < length; i++) {
            result += stackTraceElements[i].getMethodName() + "." + stackTraceElements[i].getClassName() + "(" + stackTraceElements[i].getLineNumber() + ") - ";
        }
        return result;
    }

    /**
     * Presence check only: true when the named class can be loaded, without loading any other part
     * of that library.
     */
    public static boolean doesHaveCardIO() {
        try {
            Class.forName("io.card.payment.CardIOActivity");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Same classpath probe as doesHaveCardIO, for a different class name.
     */
    public static boolean doesHavePubNub() {
        try {
            Class.forName("com.pubnub.api.PubNub");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Measures view with at most the full display width and height. This gives it a measured size
     * before layout, which getVerticalSpaceForView reads. A null context or view is ignored.
     */
    public static void measureViewToMax(Context context, View view) {
        if (context == null || view == null) return;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.AT_MOST);
        view.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Converts the stored screen height from pixels to dp and picks a padding dimension. For
     * example, 1024 px at density 2.0 is 512 dp, which is under 580 and selects the small padding.
     * 1920 px at density 3.0 is 640 dp and gets the regular one.
     */
    public static int getTopPadding(Context context) {
        if (context == null) {
            return 0;
        }
        int screenHeight = Math.round(ApiInstance.getApiInstance().screenHeight / context.getResources().getDisplayMetrics().density);
        int px;
        if (screenHeight < 580) {
            px = context.getResources().getDimensionPixelSize(R.dimen.gardafen_topPaddingSmall);
        } else {
            px = context.getResources().getDimensionPixelSize(R.dimen.gardafen_topPadding);
        }
        return px;
    }

    /**
     * SDK mode means ApiInstance.data is exactly Data, compared by class name. A subclass of Data
     * therefore counts as not SDK.
     */
    public static boolean isSdk() {
        Class clss = ApiInstance.data.getClass();
        return clss.getName().equals(Data.class.getName());
    }

    /**
     * Lower-cases the name and turns hyphens into underscores to match drawable naming, so
     * "Review-Star" looks up "review_star". Null, empty or unknown names give 0.
     */
    public static int getImageResourceId(Context context, String review_img) {
        if (review_img == null || review_img.isEmpty()) {
            return 0;
        }
        review_img = review_img.toLowerCase().replace("-", "_");
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(review_img, "drawable", context.getPackageName());
        return resId;
    }

    /**
     * True only when the manifest meta-data holds a non-empty string under the geo API key name.
     * Any other type, an empty value or a missing package gives false.
     */
    public static boolean doesHaveGeoApiKey(Context context) {
        boolean retVal = false;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData.get("com.google.android.geo.API_KEY");
            if (value instanceof String) {
                String strValue = (String) value;
                if (!strValue.isEmpty()) {
                    retVal = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            String message = e.getMessage();
            Logger.TDLogE(Misc.class, " error reading geo api key: " + message);
            retVal = false;
        }
        return retVal;
    }

    /**
     * Classpath probe for the maps class, as with doesHaveCardIO.
     */
    public static boolean doesHaveGoogleMaps() {
        try {
            Class.forName("com.google.android.gms.maps.GoogleMap");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Queries the content URI from the intent for the MediaStore DATA column and returns the first
     * row's path. A missing URI, a null or empty cursor, or an unreadable column returns null, and
     * the cursor is closed on every path that opens one.
     */
    public static String getFilePathFromIntentData(Context context, Intent data) {

        Uri contentUri = data.getData();
        if (contentUri == null) return null;

        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        cursor.moveToFirst();
        int dataIndex = cursor.getColumnIndex(proj[0]);
        try {
            String path = cursor.getString(dataIndex);
            cursor.close();
            return path;
        } catch (Exception e) {
            cursor.close();
            return null;
        }
    }

    /**
     * Checks run in order, and each can return false before the next runs: OS level, automated
     * testing, the fingerprint permission, then the manager service. Only then are hardware and
     * enrolled fingerprints checked. An IllegalStateException from the manager is logged and
     * treated as unavailable.
     */
    @SuppressLint("MissingPermission")
    public static boolean canUseFingerprintSI(Context context) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false; //Android version is too old for fingerprint support
        }
        if (ApiInstance.isAutomatedTesting) {
            return false;
        }
        boolean usesPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) == 0;
        if (!usesPermission) {
            return false; //app does not have permission to use fingerprints
        }
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        if (fingerprintManager == null) {
            return false; //device does not have fingerprint hardware
        }
        try {
            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } catch (IllegalStateException e) {
            String str = e.getMessage();
            Logger.TDLogE(Misc.class, "canUseFingerprintSI exception: " + str);
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, and that exception is the
     * false signal here.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Compares dotted versions part by part and returns -1, 0 or 1. "1.2.10" against "1.2.9"
     * differs at index 2 and compares 10 with 9, giving 1. "1.2" against "1.2.0" has no differing
     * part, so the longer wins and the result is -1. A non-numeric differing part throws
     * NumberFormatException.
     */
    public static int versionCompare(String str1, String str2) {
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");

        int i = 0;
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        if (i < vals1.length && i < vals2.length) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        }
        return Integer.signum(vals1.length - vals2.length);
    }

    /**
     * Tries the store app's market scheme first. If no activity handles it, it opens the same
     * listing as a web page. A failure of that second start is not caught.
     */
    public static void launchPlayStore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Gives "brand, model, release ". When a user is signed in, it adds Y or N for a non-empty PIN
     * and then, after a comma, Y or N for the fingerprint setting.
     */
    public static String getDebugString() {
        String debugString = Build.BRAND + ", " + Build.MODEL + ", " + Build.VERSION.RELEASE + " ";
        if (ApiInstance.currentUser != null) {
            boolean hasPIN = (ApiInstance.currentUser.pin != null && !ApiInstance.currentUser.pin.isEmpty());
            boolean fp = ApiInstance.currentUser.getFingerprintSI();
            debugString += hasPIN ? "Y, " : "N, ";
            debugString += fp ? "Y" : "N";
        }
        return debugString;
    }

    public static Map<String, String> getDebugProperty() {
        Map<String, String> debugProperty = new HashMap<>();
        debugProperty.put("debug", getDebugString());
        return debugProperty;
    }

    public static SharedPreferences getSDKPref(Context context) {
        // The file name is the package name plus ".gardafen_sdk"; changing it starts from empty
        // preferences.
        return context.getSharedPreferences(context.getPackageName() + "." + Misc.GARDAFEN_SDK_PREFIX, Context.MODE_PRIVATE);
    }

    /**
     * Every newline is doubled before rendering, so single line breaks in the source become
     * paragraph breaks in the markdown output. The view is set only when given, but the spans are
     * always returned.
     */
    public static CharSequence setTextWithMarkdown(Context context, TextView tv, String text) {
        Bypass bypass = new Bypass(context);
        String text2 = text.replaceAll("\n", "\n\n");
        CharSequence result = bypass.markdownToSpannable(text2);
        if (tv != null) {
            tv.setText(result);
        }
        return result;
    }

    public static Notification createForegroundNotification(Context context, String channelId) {
        return createForegroundNotification(context, channelId, null);
    }

    /**
     * A null title falls back to a fixed default. The channel id is applied only on API 26 and
     * later, where channels exist, and ignored before that. The notification is ongoing.
     */
    public static Notification createForegroundNotification(Context context, String channelId, String title) {
        if (title == null) {
            title = "Carelink";
        }
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.icn_stat)
                .setOngoing(true);
        String channel = Build.VERSION.SDK_INT >= 26 ? channelId : null;
        if (channel != null) {
            builder.setChannelId(channel);
        }
        return builder.build();
    }

    /**
     * Creates two channels under the public id constants: a default-importance session channel
     * without vibration and a high-importance general channel with vibration. Callers must be on
     * API 26 or later, as the annotation states.
     */
    @TargetApi(26)
    public static void setNotificationChannels(Context context) {
        NotificationManager notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null){
            return;
        }
        NotificationChannel channelUserSession = new NotificationChannel(Misc.NOTIFICATION_CHANNEL_ID_USER_SESSION,"User session events", NotificationManager.IMPORTANCE_DEFAULT);
        channelUserSession.enableVibration(false);
        notificationManager.createNotificationChannel(channelUserSession);

        NotificationChannel channelGeneral = new NotificationChannel(Misc.NOTIFICATION_CHANNEL_ID_GENERAL,"General", NotificationManager.IMPORTANCE_HIGH);
        channelGeneral.enableVibration(true);
        notificationManager.createNotificationChannel(channelGeneral);
    }

    /**
     * Counts non-overlapping matches: each search resumes after the previous match. "aaaa" with
     * "aa" gives 2, not 3. Null or empty arguments give 0.
     */
    public static int countStringMatches(String string, String toMatch) {
        if (string == null || string.isEmpty() || toMatch == null || toMatch.isEmpty()) {
            return 0;
        }
        int end = 0;
        int matches = 0;
        while (true) {
            int offset = string.indexOf(toMatch, end);
            if (offset == -1) {
                break;
            } else {
                matches += 1;
                end = offset + toMatch.length();
            }
        }
        return matches;
    }

    /**
     * Luhn check: from the rightmost digit, every second digit is doubled, and a doubled value
     * above 9 becomes its last digit plus one. For 79927398713 the sum is 70, so it is valid. Any
     * non-digit throws NumberFormatException. An empty string sums to 0 and passes.
     */
    public static boolean validateCreditCard(String creditCardNumber) {
        int sum = 0;
        boolean alternate = false;
        for (int i = creditCardNumber.length() - 1; i >= 0; i--) {
            String nn = creditCardNumber.substring(i, i + 1);
            int n = Integer.parseInt(nn);
            if (alternate) {
                n *= 2;
                if (n > 9) {
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            alternate = !alternate;
        }
        return (sum % 10 == 0);
    }

    /**
     * Reads "{width,height}" into a Rect at the origin; "{320,240}" gives a 320 by 240 Rect.
     * Missing parts return null. A part with spaces, such as "{320, 240}", gives -1 for that side
     * through parseInt.
     */
    public static Rect parseImageSize(String imageSize) {
        try {
            imageSize = imageSize.replace("{", "");
            imageSize = imageSize.replace("}", "");
            String[] split = imageSize.split(",");
            return new Rect(0, 0, Misc.parseInt(split[0]), Misc.parseInt(split[1]));
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Finds the field just before this one in its screen's list and its view. A missing screen or
     * list, a field not in the list, or the first field gives a pair of nulls.
     */
    public static Pair<Field, View> getPreviousField(Field field) {
        if (field.screen == null || field.screen.fields == null) {
            return new Pair<>(null, null);
        }
        int index = field.screen.fields.indexOf(field);
        if (index == -1 || index <= 0) {
            return new Pair<>(null, null);
        }
        Field previousField = field.screen.fields.get(index - 1);
        View previousView = null;
        if (previousField != null) {
            previousView = previousField.view;
        }
        return new Pair<>(previousField, previousView);
    }

    /**
     * Measured height plus top and bottom margins. The view must already be measured and use
     * MarginLayoutParams, or the cast throws. Views that are GONE count 0, while INVISIBLE views
     * still count.
     */
    public static int getVerticalSpaceForView(View v) {
        if (v == null || v.getVisibility() == View.GONE) {
            return 0;
        }
        int height = v.getMeasuredHeight();
        height += ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin;
        height += ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).bottomMargin;
        return height;
    }

    /**
     * Package-name prefix test; the two methods below instead test for a substring anywhere in the
     * name.
     */
    public static boolean isGardafen(Context context) {
        return context.getPackageName().startsWith("com.gardafen");
    }

    public static boolean isBestDoctors(Context context) {
        return context.getPackageName().contains("com.bestdoctors.members");
    }

    public static boolean isCVS(Context context) {
        return context.getPackageName().contains("com.cvs");
    }

    /**
     * Reads a resource declared as a float value; getFloat on another resource type does not give
     * a meaningful number.
     */
    public static float getFloatResource(Context context, int id) {
        TypedValue tv = new TypedValue();
        context.getResources().getValue(id, tv, true);
        return tv.getFloat();
    }

    /**
     * The float resource is scaled by scaledDensity, so spacing follows the user's font-size
     * setting as well as screen density.
     */
    public static float getDefaultLetterSpacing(Context context) {
        float spacing = getFloatResource(context, R.dimen.tdfont_letter_spacing);
        return spacing * context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Applies each of the field's links to its text: bold spans for the bold sentinel url,
     * clickable spans for all others. Only the first occurrence of each link string is styled. The
     * spans are set on the view and also returned. Each link resets the movement method, so the
     * last link processed decides which one the view keeps.
     */
    public static SpannableStringBuilder setLinks(final Field field, TextView textView, final int colorId, final IFieldControllerActions actions, ActivityBase activity) {
        String text = field.text;
        // An empty text falls back to the title. With the HTML option, the title is parsed
        // instead. Link positions are then found in the plain text of that parsed HTML.
        if (text.isEmpty() && !field.title.isEmpty()) {
            text = field.title;
        }
        SpannableStringBuilder spannableString = new SpannableStringBuilder(text);

        //parse out html
        if (field.params.contains("TDFieldOptionHTML")) {
            Spanned sp = Html.fromHtml(field.title);
            text = sp.toString();
            spannableString = new SpannableStringBuilder(sp);
        }

        for (int i = 0; i < field.links.size(); i++) {
            final Link link = field.links.get(i);
            if (!link.string.isEmpty() && text.contains(link.string)) {
                int start = text.indexOf(link.string);

                // This url is a marker meaning "bold this text", not a destination, so no click
                // action is attached.
                if (link.url.equals("http://bold")) {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    CustomTypefaceSpan customSpan = new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface());
                    spannableString.setSpan(customSpan, start, start + link.string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    textView.setMovementMethod(new LinkTouchMovementMethod());
                    ClickableSpan clickableSpan = new BoldClickableSpan(colorId) {
                        @Override
                        public void onClick(@NonNull View textView) {
                            // Clicks are ignored while a context menu is open. They are also
                            // ignored when isTalkbackEnabled reports true and the field has more
                            // than one link. Otherwise the link's url is passed to actions.openUrl
                            // with the field.
                            if (!activity.contextMenuOpen) {
                                if (!ApiInstance.isTalkbackEnabled() || !(field.links != null && field.links.size() > 1)) {
                                    actions.openUrl(link.url, field);
                                }
                            }
                        }
                    };
                    spannableString.setSpan(clickableSpan, start, start + link.string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        textView.setText(spannableString);
        return spannableString;
    }

    /**
     * Is an SDK front entry activity
     */
    public static boolean isSdkStandaloneActivity(Activity activity) {
        // False when the extra is absent, so only intents that set it explicitly mark an activity
        // standalone.
        return activity.getIntent().getBooleanExtra(Misc.SDK_INTENT_STANDALONE_ACTIVITY, false);
    }

    /**
     * Casts R.id... string value to the target view type within the parent
     */
    public static <T extends View> T findViewByName(Activity parent, String idString) {
        // Resolves the id by name at run time. The cast is unchecked, so a mismatched view type
        // surfaces as ClassCastException where the result is assigned.
        int id = parent.getResources().getIdentifier(idString, "id", parent.getPackageName());
        return (T) parent.findViewById(id);
    }

    /**
     * Current Android version+code of the app
     */
    public static int getBuildVersionCode(Context context) {
        // Returns 0 when the app's own package info cannot be read.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Bluetooth turned-on?
     */
    public static boolean isBluetoothEnabled() {
        // A device without Bluetooth has no default adapter, and the resulting exception is caught
        // and reported as false, as is any other failure.
        try {
            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
            return bta.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ensure certain permissions are granted
     * @param permission The permission to check
     * @return {@code true} if the permission has been granted to the given package.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        // Wraps the support-library check, so it returns a correct answer on every API level
        // without a version test here.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Location services turned-on?
     */
    public static boolean isLocationEnabled(Context context) {
        // Any failure getting or querying the location service is reported as disabled.
        try {
            return LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Callback for a location settings check
     */
    public interface LocationServiceResult {
        void onSuccess(LocationSettingsResponse settingsResponse);
        void onFailure(@NonNull Exception exception);
    }

    /**
     * Asks the location settings client whether a location request can be satisfied and reports
     * through result. Both listeners are bound to the activity, so they are removed when the
     * activity stops and may never fire after that.
     */
    public static void locationServicesStatus(@NonNull Activity activity, @NonNull LocationServiceResult result) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(0);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());
        task.addOnSuccessListener(activity, result::onSuccess);
        task.addOnFailureListener(activity, result::onFailure);
    }

    /**
     * Define {@code view} as accessibility button
     */
    public static void defineViewAsButton(View view) {
        // Replaces any existing accessibility delegate on the view. Accessibility services then
        // see it as a Button while keeping the default node info from super.
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
    }
}
