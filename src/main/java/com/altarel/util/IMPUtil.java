/*
 * Gathers static helpers used across the app: string and format checks, locale-based choice of
 * help and legal URLs, carrier and SIM detection with overrides, phone-number formatting,
 * media-title filtering, and small file, intent and permission helpers. Most methods are
 * independent, and the state they share lives in AppSettings keys such as carrier.override,
 * carrier.mcc.override, carrier.mnc.override, mdn.override and user.phone.number, which the
 * setters write and the getters read back. Carrier detection checks a stored carrier override
 * first, then stored MCC/MNC overrides, then the SIM operator from TelephonyManager, and the last
 * two go through resolveCarrier. getSupportUrl picks help and legal pages from the default Locale,
 * using URL constants built once in the static block or URLs built per call. The only mutable
 * field, the compiled title pattern, is created lazily under a lock.
 */
package com.altarel.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.PermissionRequester;

import unnamed.StorageLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Miscellaneous utility methods.
 * </p>
 *
 */
public final class IMPUtil {

    /**
     * Carriers the app tells apart; getCarrierId and resolveCarrier fall back to Unknown when
     * nothing matches, while fromString uses null instead.
     */
    public enum CarrierId {
        Unknown,
        Verizon,
        KDDI,
        vivo;

        /**
         * Compares the tag with each constant name ignoring case, so "unknown" yields Unknown;
         * null, empty or unmatched tags give null rather than Unknown, so callers must check for
         * null.
         */
        public static CarrierId fromString(String tag)
        {
            CarrierId result = null;

            if (isNotEmpty(tag))
            {
                for (CarrierId k : CarrierId.values())
                {
                    if (tag.equalsIgnoreCase(k.name()))
                    {
                        result = k;
                        break;
                    }
                }
            }

            return result;
        }
    }

    public enum AuthType
    {
        Unknown,
        Cookie,
        OAuth
    }

    /**
     * Parent partners as reported by AppConfiguration; getAuthType and getLoginTokenKey switch on
     * them, and unlike CarrierId there is no Unknown constant to fall back on.
     */
    public enum ParentPartnerId
    {
        Verizon,
        KDDI,
        PublicSDK,
        vivo;

        /**
         * Same case-insensitive name lookup as CarrierId.fromString, but it returns early on null
         * or empty input; an unmatched tag also ends with null.
         */
        public static ParentPartnerId fromString(String tag)
        {
            ParentPartnerId result = null;

            if (!isNotEmpty(tag))
                return result;

            for (ParentPartnerId k : ParentPartnerId.values())
            {
                if (tag.equalsIgnoreCase(k.name()))
                {
                    result = k;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Pairs of display name and country code; the "Automatic" entry matches the default that
     * getHomeCountryOverride returns when no override is stored.
     */
    public static final String[][] COUNTRIES = { { "Automatic", "Automatic" }, { "USA", "us" }, { "Japan", "jp" },
            { "China", "cn" }, { "Germany", "de" }, { "France", "fr" }, { "Brazil", "br" }, };

    /**
     * Two forms of the same store listing: a market: scheme URI for an installed store app and an
     * https page that a browser can open.
     */
    public static final Uri PLAY_STORE_URI = Uri.parse("market://details?id=com.example.player");
    public static final Uri WEB_STORE_URI = Uri.parse("https://play.google.com/store/apps/details?id=com.example.player");

    /**
     * Log tag for every Logger call in this class except the two title checks, which log under
     * "RP-Photo".
     */
    private static final String TAG_STR = "RP-Application";
    private static final String HTTPS_PROTOCOL = "https";
    private static final String HTTP_PROTOCOL = "http";

    /**
     * Relative help paths on the media host; buildLocalizedUrl appends "&lang=" to them, which
     * only forms a valid query because each already carries "?dest=app".
     */
    static private final String SHARE_AUDIO_VIDEO_SUPPORT_URL_BUSA = "howto/share?dest=app";
    static private final String DEVICE_SHARING_SUPPORT_URL_BUSA = "howto/devicesharing?dest=app";
    static private final String COLLECTION_SUPPORT_URL_BUSA = "howto/collections?dest=app";

    /**
     * Host for the terms, privacy and service-terms pages that getSupportUrl builds in cases 3, 7
     * and 8.
     */
    private static final String PRIVACY_POLICY_HOST = "www.vendor.example";

    /**
     * Path prefixes on PRIVACY_POLICY_HOST; getSupportUrl appends a language or country suffix
     * after the trailing slash, or nothing for unlisted languages in cases 3 and 7.
     */
    static private final String TERMS_OF_USE_URL = "terms/";
    static private final String PRIVACY_POLICY_URL = "privacy-policy/";
    static private final String SERVICE_TERMS_PATH = "terms_service/";

    /**
     * Language codes compared, mostly ignoring case, with Locale.getLanguage in getSupportUrl.
     */
    static private final String LANGUAGE_CODE_EN = "en";
    static private final String LANGUAGE_CODE_ES = "es";
    static private final String LANGUAGE_CODE_FR = "fr";
    static private final String LANGUAGE_CODE_DE = "de";
    static private final String LANGUAGE_CODE_IT = "it";
    static private final String LANGUAGE_CODE_JA = "ja";
    static private final String LANGUAGE_CODE_PT = "pt";
    static private final String LANGUAGE_CODE_PT_BR = "pt_br";
    static private final String LANGUAGE_CODE_KO = "ko";
    static private final String LANGUAGE_CODE_TW = "tw";

    /**
     * Page suffixes where the page code differs from the language code, such as "jp" for language
     * "ja" and "br-pt" for Portuguese.
     */
    static private final String TERMS_OF_USE_COUNTRY_CODE_JA = "jp";
    static private final String TERMS_OF_USE_COUNTRY_CODE_PT_BR = "br-pt";
    static private final String TERMS_OF_USE_COUNTRY_CODE_PT_TW = "tw";
    static private final String TERMS_OF_USE_COUNTRY_CODE_KO = "ko";

    /**
     * Service terms use "pt-br" for Portuguese, the reverse order of the "br-pt" used by the terms
     * and privacy pages.
     */
    static private final String SERVICE_TERMS_COUNTRY_CODE_PT_BR = "pt-br";

    /**
     * Setting keys for the login token, picked by getLoginTokenKey from the parent partner;
     * DEVICE_COOKIE_CONSTANT is the key for every partner without its own.
     */
    private static final String DEVICE_COOKIE_CONSTANT = "dev.co.login";
    private static final String DEVICE_COOKIE_KEY_KDDI = "dev.co.login.kddi.token";
    private static final String DEVICE_COOKIE_KEY_VIVO = "dev.co.login.vivo";

    /**
     * The Chinese (China) locale string as Locale.toString gives it; normalizeLocale and
     * getSupportUrl group it with the other Chinese locales.
     */
    private static final String ZH_CN_MARKETO_LOC = "zh_CN";

    /**
     * Help-center section URLs that getSupportUrl case 1 picks from the default locale;
     * SUPPORT_URL_DEFAULT serves whenever no language branch yields one.
     */
    private static final URL SUPPORT_URL_DEFAULT;
    private static final URL SUPPORT_URL_EN_US;
    private static final URL SUPPORT_URL_EN_GB;
    private static final URL SUPPORT_URL_FR;
    private static final URL SUPPORT_URL_DE;
    private static final URL SUPPORT_URL_ES;
    private static final URL SUPPORT_URL_JA;
    private static final URL SUPPORT_URL_PT_BR;
    private static final URL SUPPORT_URL_IT;
    private static final URL SUPPORT_URL_KO;
    private static final URL SUPPORT_URL_ZH_TW;
    private static final URL SUPPORT_URL_JA_PARTNER;

    /**
     * Fills the final URL fields once at class load, so getSupportUrl case 1 returns shared
     * instances instead of building a URL on each call.
     */
    static
    {
        new URL("https://help.vendor.example/hc/ja/sections/201105887-App-for-Partner-Android");

        SUPPORT_URL_DEFAULT = new URL("https://help.vendor.example/hc/sections/200624313");

        // locale: en_US
        SUPPORT_URL_EN_US = new URL("https://help.vendor.example/hc/en-us/sections/200624313");

        // locale: en_GB
        SUPPORT_URL_EN_GB = new URL("https://help.vendor.example/hc/en-gb/sections/200624313");

        // locale: fr
        SUPPORT_URL_FR = new URL("https://help.vendor.example/hc/fr/sections/200624313");

        // locale: de
        SUPPORT_URL_DE = new URL("https://help.vendor.example/hc/de/sections/200624313");

        // locale: es
        SUPPORT_URL_ES = new URL("https://help.vendor.example/hc/es/sections/200624313");

        // locale: ja
        SUPPORT_URL_JA = new URL("https://help.vendor.example/hc/ja/sections/200624313");

        // locale: pt_br
        SUPPORT_URL_PT_BR = new URL("https://help.vendor.example/hc/pt-br/sections/200624313");

        // locale: it
        SUPPORT_URL_IT = new URL("https://help.vendor.example/hc/it/sections/200624313");

        // locale: ko
        SUPPORT_URL_KO = new URL("https://help.vendor.example/hc/ko/sections/200624313");

        // locale: zh_TW
        SUPPORT_URL_ZH_TW = new URL("https://help.vendor.example/hc/zh-tw/sections/200624313");

        // locale: ja, partner build
        SUPPORT_URL_JA_PARTNER = new URL("https://help.vendor.example/hc/ja/sections/201105887");
    }

    /**
     * Lazily compiled title pattern; it is read and written only inside getTitlePattern while
     * PATTERN_LOCK is held.
     */
    private static Pattern cachedTitlePattern = null;

    /**
     * Guards the first compile of cachedTitlePattern so concurrent callers end up sharing one
     * Pattern instance.
     */
    private static final Object PATTERN_LOCK = new Object();

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------
    private static final Pattern PHONE_PATTERN = Pattern.compile("(\\+[0-9]+[\\- \\.]*)?" +  //country code
            "(1?[ ]*\\([0-9]+\\)[\\- \\.]*)?" +        //area code
            "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])");   //phone number

    /**
     * The whole string must fit PHONE_PATTERN: an optional "+" and country digits, an optional
     * parenthesised area code that may start with 1, then a number that starts and ends with a
     * digit and is at least four characters long. So "+1 (800) 555 0100" passes and "123" fails;
     * null or empty returns false.
     */
    public static boolean isValidPhoneNumber(String phone) {

        return (TextUtils.isEmpty(phone)) ? false : PHONE_PATTERN.matcher(phone).matches();
    }

    private static final Pattern EMAIL_PATTERN = Pattern.compile(".+@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    public static boolean isValidEmail(String email) {

        // Null or empty input returns false without running the pattern; matches() requires the
        // whole address to fit, not just a part of it.
        return (TextUtils.isEmpty(email)) ? false : EMAIL_PATTERN.matcher(email).matches();
    }


    public static boolean isNotEmpty(String value)
    {
        // True only for a non-null string of at least one character; whitespace counts, so " " is
        // not empty here although isBlank treats it as blank.
        return (value != null) && (value.length() > 0);
    }

    public static boolean isEmpty(String value)
    {
        return !isNotEmpty(value);
    }

    public static boolean isEmpty(java.util.Collection<?> values)
    {
        // Null counts as empty, so callers need no separate null check.
        return (values == null) || values.isEmpty();
    }

    public static boolean isBlank(String value)
    {
        // Trims before measuring, so a string of only spaces, tabs or other characters up to
        // U+0020 is blank.
        return (value == null) || (value.trim().length() < 1);
    }

    /**
     * Lower-cases the text and, when it contains non-ASCII characters, strips its diacritical marks.
     * @param text Text to normalize.
     * @return Normalized text, or an empty string for null.
     */
    public static String removeDiacritics(String text)
    {
        if (text == null)
        {
            return "";
        }

        String lower = text.toLowerCase();
        // Looks for any character at or above 128; plain ASCII text returns the lower-cased string
        // without the costlier NFD pass.
        for (int index = 0; index < lower.length(); index++)
        {
            if (lower.codePointAt(index) >= 128)
            {
                // NFD splits an accented letter into its base letter and combining marks, and the
                // regex drops the marks, so "Crème Brûlée" becomes "creme brulee"; letters with no
                // decomposition, such as "ø", stay as they are.
                return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            }
        }

        return lower;
    }

    /**
     * @return The default locale as language, '-' and country.
     */
    public static String getLocaleTag()
    {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // With en_US the result is "en-US"; with a language but no country the dash is skipped and
        // only the language remains, such as "fr", which isEnglishLocale relies on.
        StringBuilder builder = new StringBuilder(6);
        if (language != null)
        {
            builder.append(language);
            if (country != null && country.length() > 0)
            {
                builder.append('-');
            }
            builder.append(country);
        }
        return builder.toString();
    }

    /**
     * Normalize a locale to known values.
     * @param locale Locale to normalize.
     * @return Normalized locale.
     */
    public static String normalizeLocale(String locale)
    {
        // The argument must be non-null, since equalsIgnoreCase is called on it. "DEFAULT" becomes
        // "en", any of zh, zh_CN, zh_TW or zh_HK in any case becomes "zh_tw", and "pt" becomes
        // "pt_br"; anything else, including "pt_PT", passes through unchanged.
        if (locale.equalsIgnoreCase("DEFAULT"))
        {
            locale = LANGUAGE_CODE_EN;
        }
        else if (locale.equalsIgnoreCase("zh") || locale.equalsIgnoreCase(ZH_CN_MARKETO_LOC) || locale.equalsIgnoreCase("zh_tw") || locale.equalsIgnoreCase("zh_hk"))
        {
            locale = "zh_tw";
        }
        else if (locale.equalsIgnoreCase(LANGUAGE_CODE_PT))
        {
            locale = LANGUAGE_CODE_PT_BR;
        }

        return locale;
    }
    /**
     * Builds a localized service URL using the given language in the suffix.
     * @param urlSubPart Sub part URL.
     * @return The final URL
     */
    private static URL buildLocalizedUrl(String urlSubPart, String locale)
    {
        URL retval = null;
        // Gives null only for a null sub-path. Example: "howto/share?dest=app" with locale "pt"
        // becomes "howto/share?dest=app&lang=pt_br" on the media host.
        if (urlSubPart != null)
        {
            retval = buildServiceUrl(urlSubPart + "&lang=" + normalizeLocale(locale));
        }
        return retval;
    }

    public static URL buildServiceUrl(String path)  {

        // Always https, on host "media." followed by the name CloudEnvironment currently reports,
        // so the address follows the active environment at call time.
        return new URL(HTTPS_PROTOCOL, "media." + CloudEnvironment.getInstance().getEnvironment(), path);
    }

    /**
     * @return Returns the customer support ULR given the current locale.
     */
    public static URL getSupportUrl(int urlType) {

        URL           retval   = null;
        String        language = null;
        final Locale  locale   = Locale.getDefault();

        language = locale.getLanguage();

        if (language == null)
        {
            language = "DEFAULT";
        }

        // urlType picks the page: 1 the SUPPORT_URL help sections, 2 the password page, 3 the
        // TERMS_OF_USE_URL path, 4 to 6 help topics on the media host, 7 the PRIVACY_POLICY_URL
        // path and 8 the SERVICE_TERMS_PATH page; any other value is logged and yields null.
        switch (urlType)
        {
            case 1:
            {
                if (language.equalsIgnoreCase(LANGUAGE_CODE_EN) || language.equalsIgnoreCase("DEFAULT"))
                {
                    // Only an English locale with country GB gets the en-gb page; en_US, en_AU and
                    // every other English region get en-us.
                    if (locale.getCountry().equalsIgnoreCase("gb"))
                    {
                        retval = SUPPORT_URL_EN_GB;
                    }
                    else
                    {
                        retval = SUPPORT_URL_EN_US;
                    }
                }
                else if (language.equalsIgnoreCase(LANGUAGE_CODE_ES))
                {
                    retval = SUPPORT_URL_ES;
                }
                else if (language.equalsIgnoreCase(LANGUAGE_CODE_DE))
                {
                    retval = SUPPORT_URL_DE;
                }
                else if (language.equalsIgnoreCase(LANGUAGE_CODE_FR))
                {
                    retval = SUPPORT_URL_FR;
                }
                else if (language.equalsIgnoreCase(LANGUAGE_CODE_JA))
                {
                    // AppConfiguration.chooseUrl decides which of the two Japanese help sections
                    // is returned.
                    retval = AppConfiguration.getInstance().chooseUrl(SUPPORT_URL_JA, SUPPORT_URL_JA_PARTNER);
                }
                else if (language.equalsIgnoreCase(LANGUAGE_CODE_PT))
                {
                    // Only exactly pt_BR, compared with "pt_br" ignoring case, gets the pt-br
                    // page; pt_PT leaves retval null and so falls through to SUPPORT_URL_DEFAULT
                    // below.
                    if (locale.toString().equalsIgnoreCase(LANGUAGE_CODE_PT_BR) )
                    {
                        retval = SUPPORT_URL_PT_BR;
                    }
                }
                else if (language.equalsIgnoreCase(LANGUAGE_CODE_IT))
                {
                    retval = SUPPORT_URL_IT;
                }
                else if (language.equalsIgnoreCase(LANGUAGE_CODE_KO))
                {
                    retval = SUPPORT_URL_KO;
                }
                else if (locale.toString().equalsIgnoreCase("zh") || locale.toString().equalsIgnoreCase(ZH_CN_MARKETO_LOC) || locale.toString().equalsIgnoreCase("zh_tw") || locale.toString().equalsIgnoreCase("zh_hk"))
                {
                    // Compared on locale.toString(), so zh_CN and zh_HK land on the zh-tw page
                    // along with zh_TW; zh with another region, such as zh_SG, misses and gets the
                    // default.
                    retval = SUPPORT_URL_ZH_TW;
                }

                // Catches every language without a branch, and also pt other than pt_BR and
                // Chinese regions outside the list.
                if (retval == null)
                {
                    retval = SUPPORT_URL_DEFAULT;
                }
                break;
            }
            case 2:
            {
                if (language.equalsIgnoreCase("DEFAULT"))
                {
                    retval = new URL("https://password.vendor.example/player?dest=app&languagecode=en");
                }
                else if (locale.toString().equalsIgnoreCase("zh") || locale.toString().equalsIgnoreCase(ZH_CN_MARKETO_LOC))
                {
                    // Plain zh and zh_CN send languagecode=zh, while zh_TW and zh_HK send tw;
                    // other zh regions reach the last branch, which also sends zh.
                    retval = new URL("https://password.vendor.example/player?dest=app&languagecode=zh");
                }
                else if (locale.toString().equalsIgnoreCase("zh_tw") || locale.toString().equalsIgnoreCase("zh_hk"))
                {
                    retval = new URL("https://password.vendor.example/player?dest=app&languagecode=tw");
                }
                else
                {
                    // Any other language goes through as it is, so "ko" gives languagecode=ko.
                    retval = new URL("https://password.vendor.example/player?dest=app&languagecode=" + language);
                }
                break;
            }
            case 4:
            {
                // Cases 4 to 6 build media-host URLs at call time, so they follow the current
                // CloudEnvironment; normalizeLocale maps the language, so "zh" becomes "zh_tw".
                retval = buildLocalizedUrl(DEVICE_SHARING_SUPPORT_URL_BUSA, language);
                break;
            }
            case 5:
            {
                retval = buildLocalizedUrl(SHARE_AUDIO_VIDEO_SUPPORT_URL_BUSA, language);
                break;
            }
            case 6:
            {
                retval = buildLocalizedUrl(COLLECTION_SUPPORT_URL_BUSA, language);
                break;
            }
            case 7:
            {
                // Stays empty unless a listed language matches, so a language such as "nl" gets
                // the bare "privacy-policy/" path.
                String coll="";

                // "de" is compared exactly while the others ignore case; Locale language codes are
                // lower-case, so both kinds of check behave the same here.
                if ("de".equals(language)) {
                    coll = LANGUAGE_CODE_DE;
                }
                else if(LANGUAGE_CODE_ES.equalsIgnoreCase(language))
                {
                    coll = LANGUAGE_CODE_ES;
                }
                else if(LANGUAGE_CODE_FR.equalsIgnoreCase(language))
                {
                    coll = LANGUAGE_CODE_FR;
                }
                else if(LANGUAGE_CODE_IT.equalsIgnoreCase(language))
                {
                    coll = LANGUAGE_CODE_IT;
                }
                else if(LANGUAGE_CODE_PT_BR.equalsIgnoreCase(language) || LANGUAGE_CODE_PT.equalsIgnoreCase(language))
                {
                    // Both "pt" and "pt_br" map to the "br-pt" page; Locale.getLanguage gives only
                    // "pt", so every Portuguese region, Portugal included, gets it.
                    coll = TERMS_OF_USE_COUNTRY_CODE_PT_BR;
                }
                else if(LANGUAGE_CODE_JA.equalsIgnoreCase(language))
                {
                    coll = TERMS_OF_USE_COUNTRY_CODE_JA;
                }
                else if(LANGUAGE_CODE_KO.equalsIgnoreCase(language))
                {
                    coll = TERMS_OF_USE_COUNTRY_CODE_KO;
                }
                else if(LANGUAGE_CODE_TW.equalsIgnoreCase(language))
                {
                    coll = TERMS_OF_USE_COUNTRY_CODE_PT_TW;
                }

                // Example: language "ja" gives the path "privacy-policy/jp" on PRIVACY_POLICY_HOST
                // over https.
                retval = new URL(IMPUtil.HTTPS_PROTOCOL,
                        IMPUtil.PRIVACY_POLICY_HOST,
                        IMPUtil.PRIVACY_POLICY_URL + coll);
                break;
            }
            case 3:
            {
                // Same mapping as case 7 but without Korean and "tw", so a Korean locale gets the
                // bare "terms/" path.
                String coll="";

                if ("de".equals(language)) {
                    coll = LANGUAGE_CODE_DE;
                }
                else if(LANGUAGE_CODE_ES.equalsIgnoreCase(language))
                {
                    coll = LANGUAGE_CODE_ES;
                }
                else if(LANGUAGE_CODE_FR.equalsIgnoreCase(language))
                {
                    coll = LANGUAGE_CODE_FR;
                }
                else if(LANGUAGE_CODE_IT.equalsIgnoreCase(language))
                {
                    coll = LANGUAGE_CODE_IT;
                }
                else if(LANGUAGE_CODE_PT_BR.equalsIgnoreCase(language) || LANGUAGE_CODE_PT.equalsIgnoreCase(language))
                {
                    coll = TERMS_OF_USE_COUNTRY_CODE_PT_BR;
                }
                else if(LANGUAGE_CODE_JA.equalsIgnoreCase(language))
                {
                    coll = TERMS_OF_USE_COUNTRY_CODE_JA;
                }
                // Example: language "es" gives the path "terms/es".
                retval = new URL(IMPUtil.HTTPS_PROTOCOL, IMPUtil.PRIVACY_POLICY_HOST, IMPUtil.TERMS_OF_USE_URL + coll);
                break;
            }
            case 8:
            {
                // Starts at "en" instead of empty, so an unlisted language gets "terms_service/en"
                // rather than a bare path.
                String coll = LANGUAGE_CODE_EN;

                if ("de".equals(language)) {
                    coll = LANGUAGE_CODE_DE;
                }
                else if(LANGUAGE_CODE_ES.equalsIgnoreCase(language))
                {
                    coll = LANGUAGE_CODE_ES;
                }
                else if(LANGUAGE_CODE_FR.equalsIgnoreCase(language))
                {
                    coll = LANGUAGE_CODE_FR;
                }
                else if(LANGUAGE_CODE_IT.equalsIgnoreCase(language))
                {
                    coll = LANGUAGE_CODE_IT;
                }
                else if(LANGUAGE_CODE_PT_BR.equalsIgnoreCase(language) || LANGUAGE_CODE_PT.equalsIgnoreCase(language))
                {
                    // Portuguese uses "pt-br" here, and Japanese below uses "ja", not the "jp" of
                    // cases 3 and 7.
                    coll = SERVICE_TERMS_COUNTRY_CODE_PT_BR;
                }
                else if(LANGUAGE_CODE_JA.equalsIgnoreCase(language))
                {
                    coll = LANGUAGE_CODE_JA;
                }
                // Built with the http scheme, unlike the https legal pages in cases 3 and 7.
                retval = new URL(IMPUtil.HTTP_PROTOCOL,
                        IMPUtil.PRIVACY_POLICY_HOST,
                        IMPUtil.SERVICE_TERMS_PATH + coll);
                break;
            }
            default:
                // Unknown types fall through with retval still null, so callers must handle a null
                // URL.
                Logger.warn(IMPUtil.TAG_STR, "Do not have a localized URL for this tag!");
        }

        return retval;
    }


    /**
     * Phone number formatting
     *
     * @param strPhoneNumber
     * @return
     */
    @SuppressLint("NewApi")
    public static String formatPhoneNumber(String strPhoneNumber)
    {
        // Null or empty input comes back unchanged, and so does any number that
        // StringIds.hasCountryCode reports as already having a country code.
        if ((strPhoneNumber != null) && (strPhoneNumber.length() > 0))
        {
            if (!StringIds.hasCountryCode(strPhoneNumber))
            {
                // The stored user number, which is empty unless setUserPhoneNumber ran, and the
                // SIM country, which is null when unavailable, decide which branch rewrites the
                // input.
                String userPhNumber  = IMPUtil.getUserPhoneNumber();
                String userPhCountry = IMPUtil.getHomeCountryFromSim();

                if ((userPhNumber != null) && (userPhNumber.isEmpty() == false)) {
                    // With a stored number, it is normalized and, when a SIM country is known,
                    // StringIds.completeNumber combines it with the input, and addCountryCode's
                    // result replaces the input; without a SIM country nothing changes.
                    userPhNumber = IMPUtil.normalizePhoneNumber(userPhNumber);

                    if (userPhCountry != null) {
                        userPhNumber = StringIds.completeNumber(userPhNumber, userPhCountry, strPhoneNumber);
                        strPhoneNumber = StringIds.addCountryCode(userPhCountry, userPhNumber);
                    }
                } else if (userPhCountry != null) {
                    // With no stored number, only input whose first non-space character is '0'
                    // gets the SIM country code added, and the untrimmed input is what is passed
                    // on.
                    String trimmed = strPhoneNumber.trim();
                    if (!trimmed.isEmpty() && trimmed.charAt(0) == '0') {
                        strPhoneNumber = StringIds.addCountryCode(userPhCountry, strPhoneNumber);
                    }
                }
            }
        }
        return strPhoneNumber;
    }

    /**
     * @param context Application context
     * @param uri Content uri to find the real path
     *
     * @return Will return the real path of an uri.
     */
    public static String getPathFromUri(Context context, Uri uri)
    {
        String  path           = null;
        String  filemanagerstring;
        String  selectedImagePath;
        String[] projection    = {MediaStore.MediaColumns.DATA};
        Cursor  cursor         = null;
        try
        {
            //Try with a content resolver.
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null)
            {
                // getColumnIndexOrThrow throws when the provider has no DATA column, and on an
                // empty cursor moveToFirst fails and getString throws; both land in the catch,
                // leaving path null for the fallback.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                cursor.moveToFirst();
                selectedImagePath = cursor.getString(column_index);
                if (selectedImagePath != null)
                {
                    path = selectedImagePath;
                }
            }
        } catch (Exception ex)
        {
            Logger.error(TAG_STR, "Failed to get path from cotent resolver ", ex);
            path = null;
        }
        finally
        {
            // The cursor is closed whether the query succeeded, failed or returned null.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        //Try #2
        if (path == null)
        {
            filemanagerstring = uri.getPath();
            if (filemanagerstring != null)
            {
                try {
                    path = new File(filemanagerstring).getCanonicalPath();
                    String sdcardpath = new File("/sdcard").getCanonicalPath();
                    // A canonical path under the canonical /sdcard gets that prefix swapped for
                    // Environment.getExternalStorageDirectory(); replaceFirst reads the prefix as
                    // a regular expression.
                    if (path.startsWith(sdcardpath))
                    {
                        path = path.replaceFirst(sdcardpath, Environment.getExternalStorageDirectory().getPath());
                    }
                } catch (Exception e) {
                    Logger.error(TAG_STR, "Failed to get filemanagerPath ", e);
                    path = null;
                }
            }
        }

        // Null when neither the resolver nor the file-path fallback produced a path.
        return path;
    }

    /**
     * Reports the preinstall activation with the advertising id in the background.
     * @param context Context used to read the advertising id.
     */
    public static void reportPreinstallActivation(final Context context)
    {
        // Runs in an AsyncTask because AdvertisingIdClient.getAdvertisingIdInfo blocks and must
        // not run on the main thread; the method returns at once and reports no outcome to the
        // caller.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The advertising id fills the %1$s slot; if fetching it throws, the outer
                    // catch logs the error and no request is sent.
                    String urlString = String.format("https://PUBLISHER_ID.measurementapi.com/serve?action=click&publisher_id=PUBLISHER_ID&site_id=SITE_ID&my_publisher=ExampleCarrier_preinstall&my_placement=manual&google_aid=%1$s&response_format=json",
                            AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                    java.net.URL url = new java.net.URL(urlString);
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();
                        // getResponseCode sends the request; any status other than 200 is only
                        // logged, with no retry.
                        int responseCode = connection.getResponseCode();
                        if (responseCode != 200) {
                            Logger.error(TAG_STR, "reportExampleCarrierPreinstallActivation failed with response: " + responseCode);
                        }
                    } catch (IOException e) {
                        Logger.error(TAG_STR, "reportExampleCarrierPreinstallActivation open connection failed", e);
                    } finally {
                        // Disconnect runs after success or failure and releases the connection.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG_STR, "reportExampleCarrierPreinstallActivation failed", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Serializes the carrier and environment overrides to the first storage root.
     */
    public static void writeSettingsFile()
    {
        // Values are null when the matching override is unset; HashMap keeps those entries, so
        // readers of the file find the key with a null value.
        Map<String, Object> settings = new HashMap<>();
        settings.put("version", "1.0");
        settings.put("carrier.mcc.override", getMccOverride());
        settings.put("carrier.mnc.override", getMncOverride());
        settings.put("mdn.override", getMdnOverride());
        settings.put("carrier.override", AppSettings.get("carrier.override", (String) null));
        CloudEnvironment environment = CloudEnvironment.getInstance();
        if (environment != null)
        {
            // The environment key is added only when a CloudEnvironment instance exists.
            settings.put("environment", environment.getEnvironment());
        }
        settings.put("OVERRIDE.VERSION.POSTFIX", AppVersion.getVersionPostfix());

        ObjectOutputStream stream = null;
        try
        {
            // Writes into the first root from StorageLocator, overwriting any existing file.
            // With no roots, next() throws NoSuchElementException; the catch below logs it and no
            // file is written.
            File directory = StorageLocator.getInstance().getRoots(0).iterator().next();
            // The map is written with Java serialization to rtsetting.ser, so a reader needs
            // ObjectInputStream and gets back a HashMap<String, Object>.
            stream = new ObjectOutputStream(new FileOutputStream(directory.getPath() + "/rtsetting.ser"));
            stream.writeObject(settings);
        }
        catch (Exception e)
        {
            Logger.error(TAG_STR, " Failed to write out setting serialization file", e);
        }
        finally
        {
            // Closing also flushes the stream; a failure there is logged with the same message as
            // a failed write.
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                    Logger.error(TAG_STR, " Failed to write out setting serialization file", e);
                }
            }
        }
    }

    /**
     * @param s1 String 1
     * @param s2 String 2
     * @return Positive if s1 is the higher version, zero if equal and negative if s1 is the lower version.
     */
    public static Integer compareVersions(String s1, String s2)
    {
        // Both arguments must be non-null, dot-separated versions; split takes a regex, hence the
        // escaped dot.
        String[] vals1 = s1.split("\\.");
        String[] vals2 = s2.split("\\.");
        int i = 0;

        // Set index to first non-equal ordinal or length of shortest version string.
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]))
        {
            i++;
        }

        // Segments are compared as strings first and only the first differing pair is parsed, so
        // "1.2.10" against "1.2.9" gives 1, "01" against "1" gives 0, and a non-numeric differing
        // segment throws NumberFormatException.
        if (i < vals1.length && i < vals2.length)
        {
            // compare first non-equal ordinal number.
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
        }

        // the strings are equal or one string is a substring of the other.
        // Example: 1.2.3 to 1.2.3 -> i == 3
        // Example: 1.2.3 to 1.2.3.4 -> i == 3
        else
        {
            // The longer version wins when one is a prefix of the other, so "1.2" against "1.2.0"
            // returns -1.
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * @return the carrier the application runs for.
     */
    public static CarrierId getCarrierId()
    {
        // Returns the first known carrier in a fixed order: stored carrier override, a fixed tag
        // lookup, stored MCC/MNC overrides, then the SIM operator; Unknown if none of them names
        // one.
        CarrierId result = CarrierId.Unknown;

        // check for override value
        CarrierId carrierOverride = getCarrierOverride();
        if (carrierOverride != CarrierId.Unknown)
            return carrierOverride;

        CarrierId flavorCarrier = CarrierId.fromString("d2c");
        if (flavorCarrier != null) {
            return flavorCarrier;
        }

        String mccOverride = getMccOverride();
        String mncOverride = getMncOverride();
        // Both overrides must be set. Integer.valueOf parses them, so a non-numeric stored value
        // throws NumberFormatException out of this method, and the empty carrier name means the
        // name match in resolveCarrier cannot apply.
        if (mccOverride != null && mncOverride != null)
        {
            int mcc = Integer.valueOf(mccOverride);
            int mnc = Integer.valueOf(mncOverride);

            result = resolveCarrier(mcc, mnc,"");
            if (CarrierId.Unknown != result)
            {
                return result;
            }
        }

        TelephonyManager telephonyManager = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator is read only when the SIM is ready; otherwise the result stays Unknown.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
        {
            String simOperator = telephonyManager.getSimOperator();
            String carrierName = telephonyManager.getSimOperatorName();
            if (IMPUtil.isNotEmpty(simOperator))
            {
                // getSimOperator gives the MCC followed by the MNC; the first three characters are
                // the MCC and the rest the MNC, so "310004" gives 310 and 4 once parsing drops the
                // leading zeros.
                String simOperatorMcc = simOperator.substring(0,3);
                String simOperatorMnc = simOperator.substring(3);

                int mcc = Integer.valueOf(simOperatorMcc);
                int mnc = Integer.valueOf(simOperatorMnc);
                result = resolveCarrier(mcc,mnc,carrierName);
                if (CarrierId.Unknown != result)
                {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Maps numeric codes plus the SIM operator name: mcc 310 with mnc 4 to 6 or 12, and mcc 311
     * with mnc 12 or 480 to 489, give the carrier isUsCarrier tests for; mcc 440 with mnc 50 or
     * 70, or with the operator-name literal below whatever the mnc, gives the one isJapanCarrier
     * tests for. carrierName must be non-null.
     */
    private static CarrierId resolveCarrier(int mcc, int mnc,String carrierName)
    {
        CarrierId result = CarrierId.Unknown;

        if (mcc == 310 && (
                (mnc >= 4 && mnc <=6) ||       // ...004, ...005, ...006
                        (mnc == 12)
        )
                )
        {
            result = CarrierId.Verizon;
        }
        else if (mcc == 311 && (
                (mnc == 12) ||                 // ...012
                        (mnc >= 480 && mnc <=489) // ...480 through ...489
        )
                )
        {
            result = CarrierId.Verizon;
        }
        else if (mcc == 440 && (
                carrierName.equals("ExampleCarrier") ||
                        (mnc == 70) ||                 // ...070
                        (mnc == 50)               // ...050
        )
                )
        {
            result = CarrierId.KDDI;
        }

        return result;
    }

    public static CarrierId getCarrierOverride()
    {
        CarrierId override           = CarrierId.Unknown;
        String    overrideAsString   = AppSettings.get("carrier.override", (String) null);

        if (isNotEmpty(overrideAsString))
        {
            // valueOf is case-sensitive and throws IllegalArgumentException for a stored value
            // that names no constant, unlike CarrierId.fromString; setCarrierOverride stores the
            // exact constant name, so any value it wrote reads back.
            override = CarrierId.valueOf(overrideAsString);
        }

        return override;
    }

    public static String getMccOverride()
    {
        String overrideAsString   = AppSettings.get("carrier.mcc.override", (String) null);

        return  overrideAsString;
    }

    /**
     * A stored MNC override wins; otherwise it is the SIM operator after its first three
     * characters, so "44050" gives "50", and "UNKNOWN" when the SIM is not ready or reports no
     * operator. Being a string, it keeps leading zeros that getCarrierId drops.
     */
    public static String getMnc()
    {
        String mnc = getMncOverride();
        if (mnc != null)
            return mnc;

        TelephonyManager telephonyManager = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
        {
            String simOperator = telephonyManager.getSimOperator();
            if (IMPUtil.isNotEmpty(simOperator))
            {
                String simOperatorMnc = simOperator.substring(3);

                mnc = simOperatorMnc;
            } else {
                mnc = "UNKNOWN";
            }
        } else {
            mnc = "UNKNOWN";
        }

        return mnc;
    }

    /**
     * Mirrors getMnc with the first three characters of the SIM operator, so "44050" gives "440".
     */
    public static String getMcc()
    {
        String mcc = getMccOverride();
        if (mcc != null)
            return mcc;

        TelephonyManager telephonyManager = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
        {
            String simOperator = telephonyManager.getSimOperator();
            if (IMPUtil.isNotEmpty(simOperator))
            {
                String simOperatorMcc = simOperator.substring(0, 3);

                mcc = simOperatorMcc;
            } else {
                mcc = "UNKNOWN";
            }
        } else {
            mcc = "UNKNOWN";
        }

        return mcc;
    }

    public static void setCarrierOverride(CarrierId override)
    {
        // Unknown removes the stored key, leaving getCarrierOverride at its default; any other
        // constant is stored by name so that valueOf can read it back.
        if (override == CarrierId.Unknown)
        {
            AppSettings.remove("carrier.override");
        } else {
            AppSettings.set("carrier.override", override.toString());
        }
    }

    public static void setMccOverride(String override)
    {
        // Null or empty removes the key, so getMccOverride returns null again and getCarrierId,
        // which needs both MCC and MNC overrides, skips that stage; setMncOverride behaves the
        // same way.
        if (!isNotEmpty(override))
        {
            AppSettings.remove("carrier.mcc.override");
        }
        else
        {
            AppSettings.set("carrier.mcc.override", override);
        }
    }

    public static void setMdnOverride(String override)
    {
        // Unlike the MCC and MNC setters, stores whatever it is given; getMdnTokenKey treats a
        // stored empty string as no MDN.
        AppSettings.set("mdn.override", override);
    }

    public static void setMncOverride(String override)
    {
        if (!isNotEmpty(override))
        {
            AppSettings.remove("carrier.mnc.override");
        }
        else
        {
            AppSettings.set("carrier.mnc.override", override);
        }
    }

    public static void setHomeCountryOverride(String countryCode)
    {
        // Stores the code and also passes it to User.setOverrideDevice, so both hold the same
        // value; getHomeCountryOverride returns "Automatic" until this runs.
        AppSettings.set("home.country.override", countryCode);

        com.altarel.IMP.device.User.setOverrideDevice(countryCode);
    }

    public static String getHomeCountryOverride()
    {
        String countryOverrideAsString   = AppSettings.get("home.country.override", "Automatic");
        return  countryOverrideAsString;
    }

    public static String getMncOverride()
    {
        String overrideAsString   = AppSettings.get("carrier.mnc.override", (String) null);

        return  overrideAsString;
    }

    public static String getMdnOverride()
    {
        String overrideAsString   = AppSettings.get("mdn.override", (String) null);

        return  overrideAsString;
    }

    public static void setManualDeviceId(String deviceId)
    {
        AppSettings.set("manual.device.id", deviceId);
    }

    public static String getManualDeviceId()
    {
        // Empty string, not null, when no id was ever stored.
        return AppSettings.get("manual.device.id", "");
    }

    public static String getUserPhoneNumber()
    {
        // Empty string, not null, when never set; formatPhoneNumber checks for both null and
        // empty.
        return AppSettings.get("user.phone.number", "");
    }

    public static void setUserPhoneNumber(String phoneNumber)
    {
        AppSettings.set("user.phone.number", phoneNumber);
    }

    /**
     * @return The SIM country code, or null if it is not available.
     */
    public static String getHomeCountryFromSim()
    {
        try
        {
            // An empty ISO code becomes null, and any exception from the telephony lookup is
            // logged and also gives null, so callers need only a null check.
            String simCountryIso = ((TelephonyManager) App.getInstance().getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            if (simCountryIso == null || simCountryIso.isEmpty())
            {
                return null;
            }
            return simCountryIso;
        }
        catch (Exception e)
        {
            Logger.error(TAG_STR, "determineDeviceHomeCountryFromAndroid failed, will use cloud info", e);
            return null;
        }
    }

    public static boolean isOAuthParentPartner() {
        ParentPartnerId partner = ParentPartnerId.fromString("d2c");
        return (partner != null && partner.equals(ParentPartnerId.vivo));
    }

    public static String getPartnerId()
    {
        if (isOAuthParentPartner())
            return ParentPartnerId.vivo.name();

        // Asks DeviceManager for device 8; when it exists, the result is its user's avatar id,
        // null if it has no user, and the stored partner_id setting is read only when no such
        // device exists.
        CloudDevice cloudDevice = (CloudDevice)DeviceManager.getInstance().getDevice(8);

        String avatar = null;

        if (cloudDevice != null)
        {
            User user = cloudDevice.getUser();
            if (user != null)
                avatar = user.getAvatarId();
        } else {
            avatar = AppSettings.get("partner_id", (String) null);
        }

        return avatar;
    }

    public static boolean isUsCarrier() {
        // Each call runs getCarrierId again, with its settings and telephony reads.
        return CarrierId.Verizon == getCarrierId();
    }

    public static boolean isJapanCarrier() {
        return CarrierId.KDDI == getCarrierId();
    }

    public static boolean isOAuthPartnerFlavor() {
        return ParentPartnerId.vivo.name().equalsIgnoreCase("d2c");
    }

    public static AuthType getAuthType()
    {
        // Only one parent-partner value maps to OAuth; every other value and a null partner leave
        // Unknown, and this method never returns Cookie.
        AuthType result = AuthType.Unknown;

        ParentPartnerId p = AppConfiguration.getInstance().getParentPartnerId();
        if (p != null) {
            switch (p) {
                case vivo:
                    result = AuthType.OAuth;
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    public static boolean canHandleIntent(Intent intent) {

        // Throws on null, unlike isAvailable, which returns false instead.
        if (intent == null) {
            throw new IllegalArgumentException("Intent can't be null!");
        }

        PackageManager pm = App.getInstance().getPackageManager();
        // MATCH_DEFAULT_ONLY limits the query to activities in the default category, the ones
        // startActivity can resolve for an implicit intent.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return (list.size() > 0);
    }

    public static boolean areAllExternal(List<MediaItem> items) {

        // Stops at the first item that is not external; an empty list gives true and a null list
        // throws NullPointerException.
        boolean allExternal = true;

        for (MediaItem item : items) {
            if (!isExternalItem(item)) {
                allExternal = false;
                break;
            }
        }

        return allExternal;
    }

    public static boolean isExternalItem(MediaItem item) {

        // Null items and items without an id count as not external; the test is a case-sensitive
        // "ext" prefix.
        String id = (item != null) ? item.getItemId() : null;

        return ((id != null) && id.startsWith("ext"));
    }

    public static String getLoginTokenKey()
    {
        // Null when AppConfiguration reports no parent partner; two partners get their own key and
        // every other partner shares DEVICE_COOKIE_CONSTANT.
        ParentPartnerId p = AppConfiguration.getInstance().getParentPartnerId();

        String result;

        if (p != null) {
            switch (p) {
                case KDDI:
                    result = IMPUtil.DEVICE_COOKIE_KEY_KDDI;
                    break;
                case vivo:
                    result = IMPUtil.DEVICE_COOKIE_KEY_VIVO;
                    break;
                default:
                    result = IMPUtil.DEVICE_COOKIE_CONSTANT;
            }
        }
        else {
            result = null;
        }

        return result;
    }

    public static String getMdnTokenKey()
    {
        String result;
        String mdn = getMdnOverride();

        // A stored MDN "5550100" gives "token_5550100"; null or empty gives null.
        if (isNotEmpty(mdn))
        {
            result = "token_" + mdn;
        } else {
            result = null;
        }

        return result;
    }

    @SuppressLint("NewApi")
    public static String normalizePhoneNumber(String phoneNumber)
    {
        // From API 21 the platform normalizer runs, which also turns keypad letters into digits;
        // earlier versions keep only '+' and digits, so "(03) 1234-5678" becomes "0312345678", and
        // a null input throws on trim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return PhoneNumberUtils.normalizeNumber(phoneNumber);
        else
            return phoneNumber.trim().replaceAll("[^+0-9]", "");
    }

    public static String stripPhoneNumber(String phoneNumber)
    {
        return PhoneNumberUtils.stripSeparators(phoneNumber);
    }

    public static boolean isDebuggable(Context context)
    {
        // Tests the FLAG_DEBUGGABLE bit in the flags of the context's ApplicationInfo.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * @return Determines if the current thread is running on the UI thread.
     */
    public static boolean isMainThread() {

        // Compares thread identity with the main Looper's thread, so it can be called from any
        // thread.
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    /**
     * @return true if the app is in English locale, false otherwise
     */
    public static boolean isEnglishLocale() {

        String language = getLocaleTag();

        // Depends on the dash from getLocaleTag: "en-US" and "en-GB" count as English, but a bare
        // "en" with no country does not.
        return language.contains("en-");
    }

    public static boolean isAutoGeneratedTitle(String realTitle)
    {
        boolean  result = false ;

        //Titles shorter than 7 characters are never treated as auto generated
        if (realTitle != null && realTitle.length()>=7)
        {
            try {
                Pattern pattern = getTitlePattern();
                Matcher matcher = pattern.matcher(realTitle);
                result = matcher.matches();
            }
            catch (Exception ex)
            {
                // A failure is only logged and result stays false, so the title is kept.
                Logger.info("RP-Photo", "Pattern title crashed");
            }
        }
        return result;
    }

    private static Pattern getTitlePattern() {

        // Only the first caller compiles; later callers take the lock briefly and get the same
        // instance.
        synchronized (PATTERN_LOCK) {
            if (cachedTitlePattern == null)
            {
                   // Every alternative must cover the whole title, since the caller uses
                   // matches(); CASE_INSENSITIVE lets "vid_1234" match like "VID_1234", and
                   // "100_0001" matches the three-digit-number alternative.
                   cachedTitlePattern = Pattern.compile("(20\\d{6}_.*)|" +
                            "(VID( 20\\d{2}-.*|_\\d{4}.*|0\\d{4}.*|EO\\d{4}.*))|" +
                            "(\\d{4}-\\d{2}-\\d{2} \\d{2}\\.\\d{2}\\.\\d{2})|" +       // YYYY-MM-DD HH.MM.SS
                            "(\\d{2}[a-c0-9]\\d{5})|" +
                            "(IM(G_|AG|GP|G\\d{1}|\\d{2})(\\d{4}|\\d.*))|" +
                            "(IMG-.*)|" +
                            "(D(SC(0|_|N|F|I)|C(P\\d{1}|FC)?)\\d{4}(L|M|S)?)|" +
                            "(screenshot_(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}.*|(\\d)*))|" + // screenshots
                            "(image-.*)|" +
                            "(realtime_.*)|" +
                            "(IMG_COL_.*)|" +
                            "(SA(M_|\\d{2}|NY)\\d{4})|" +
                            "(P[a-c0-9]\\d{6})|" +
                            "(p(ic(t|_)|dr(m|_)|ANA)\\d{4})|" +
                            "(C(AM\\d{1}|IMG)\\d{4})|" +                                 // CAM10000, CIMG0000
                            "(E(X\\d{2}|PSN)\\d{4})|" +
                            "(G(EDC|OPR)\\d{4})|" +
                            "(HPIM\\d{4})|" +                                            // HPIM0001
                            "(KIMG\\d{4})|" +                                            // KIMG0001
                            "(KVID\\d{4})|" +                                            // KVID0001
                            "(KI(F_|CX)\\d{4})|" +                                       // KIF_0001
                            "(L\\d{7})|" +                                               // L1110000
                            "(mvc[-0-9]\\d{4})|" +
                            "(R(IMG|\\d{3}|MOV)\\d{4})|" +                               // RIMG0001, RMOV0001
                            "(1\\d{2}(-|_)\\d{4}(_.*)?)|" +                             // 100_0000
                            "(S(DC\\d{1}|N\\d{2}|TH\\d{1}|V\\d{2})\\d{4})|" +
                            "(VCLP\\d{4})|" +                                            // VCLP0000
                            "(WP_\\d{8}_\\d{2}_\\d{2}_\\d{2})|" +                        // WP_YYYYMMDD_HH_MM_SS
                            "(_(DSC|MG_)(\\d)*)",
                            Pattern.CASE_INSENSITIVE);
                }
            }
        return cachedTitlePattern;
    }

    /**
     * @param duration video duration value
     * @return video duration string
     */
    public static String formatDuration(long duration)
    {
        // The input is in milliseconds; zero, negative values and anything under one second all
        // print "0:00".
        if (duration <= 0)
            return "0:00";

        // Example: 3,725,000 ms is 3725 s, giving hours 1, mins 2 and secs 5, so "1:02:05"; 65,000
        // ms gives "1:05", since minutes get a leading zero only when hours are shown.
        long durationInSeconds = duration / 1000;
        long secs = durationInSeconds % 60;
        long mins = (durationInSeconds / 60) % 60;
        long hours = durationInSeconds / 60 / 60;

        StringBuilder stringBuilder = new StringBuilder();

        if (hours > 0)
        {
            stringBuilder.append(hours).append(':');
            if (mins < 10)
                stringBuilder.append('0');

            stringBuilder.append(mins).append(':');
        } else {
            stringBuilder.append(mins).append(':');
        }

        if (secs < 10)
            stringBuilder.append('0');

        stringBuilder.append(secs);

        return stringBuilder.toString();
    }

    public static String filterAutoTitle(String originalTitle) {

        String  retval             = null;

        // Returns null both for a null title and for one that isAutoGeneratedTitle flags, so
        // callers cannot tell the two apart; any other title comes back unchanged.
        if (originalTitle != null) {
            if (IMPUtil.isAutoGeneratedTitle(originalTitle)) {
                Logger.info("RP-Photo", "Ignoring the title: " + originalTitle + " since it fit our autogeneration criteria.");
            } else {
                retval = originalTitle;
            }
        }
        return retval;
    }

    public static boolean isAudioStratTimeSet() {

        // Defaults to true when the setting has never been written.
        return AppSettings.get("application.set.audio.strat.time", true);
    }

    public static void setAudioStratTimeSet(boolean set) {

        AppSettings.set("application.set.audio.strat.time", set);
    }
    /**
     * Marks the first carrier sign in as completed.
     */
    public static void markFirstCarrierSignInCompleted()
    {
        AppSettings.set("first_kddi_sign_in_completed",true);
    }

    public static boolean isCountryCode(String s) {
        // Only the length is checked, so any 2- or 3-character string, such as "us" or "abc",
        // passes.
        return s != null && (s.length() == 2 || s.length() == 3 );
    }

    public static void checkReadContactsPermission(final Runnable granted, final Runnable rationale, final Runnable denied) {
        // At most one of the three callbacks runs, and any of them may be null: granted runs at
        // once when no request is needed, otherwise the outcome of the request picks granted,
        // rationale or denied.
        final App app = App.getInstance();

        if (app.shouldRequestPermission(Manifest.permission.READ_CONTACTS)) {
            app.requestPermission(
                    Manifest.permission.READ_CONTACTS,
                    new  PermissionRequester.Listener() {
                        @Override
                        public void onRequestCompleted(String[] permissions, boolean[] granteds) {
                            try {
                                // Only READ_CONTACTS was requested, so the first slot of granteds
                                // holds its result; on denial, rationale runs if the system still
                                // offers a rationale, and denied runs if it does not.
                                if (granteds[0]) {
                                    if (granted != null)
                                        granted.run();
                                } else {
                                    // check if rationale
                                    if (app.shouldShowPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                                        if (rationale != null)
                                            rationale.run();
                                    } else {
                                        if (denied != null)
                                            denied.run();
                                    }
                                }
                            } catch (Exception ex) {
                                // Exceptions thrown by the callbacks are logged and swallowed,
                                // here and in the direct-grant branch below.
                                Logger.error(TAG_STR, "checkForReadContactsPermission result", ex);
                            }
                        }
                    });
        } else {
            if (granted != null) {
                try {
                    granted.run();
                } catch (Exception ex) {
                    Logger.error(TAG_STR, "checkForReadContactsPermission", ex);
                }
            }
        }
    }

    public static boolean isWatermarkEnabled() {
        // Defaults to true when the setting is unset.
        return AppSettings.get("useWatermark", true);
    }

    /**
     * @return The system HTTP user agent.
     */
    /** Whether every cloud photo's artwork URL names its owner, set or not (a setting, off unless set). */
    public static boolean useOwnerIdForPhotos() {
        return com.altarel.IMP.configuration.AppSettings.getBoolean("use_owner_id_for_photos", false);
    }

    /** Whether the user lets this app post notifications. */
    public static boolean isNotificationsEnabled() {
        return android.support.v4.app.NotificationManagerCompat.from(App.getInstance()).areNotificationsEnabled();
    }

    public static String getHttpUserAgent() {

        // Returns null when the http.agent system property is not set.
        return System.getProperty("http.agent");
    }

    /**
     * Asks the media scanner to scan the given file.
     * @param file File to scan.
     */
    public static void requestMediaScan(File file)
    {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * @param filePrefix Prefix of the numbered files.
     * @param directory Directory to scan.
     * @return Will return the number of the next possible index.
     */
    public static int nextFileIndex(String filePrefix, File directory)
    {
        // Starting at 0 means an empty directory, or one with only prefixed names that have no
        // digits after the prefix, still yields 1.
        int file_index = 0;

        File[] thumbs = directory.listFiles();
        // listFiles returns null for a missing path, a non-directory or an I/O error, and that
        // case yields 0 rather than 1.
        if (thumbs == null)
            return 0;

        for (File f : thumbs)
        {
            String fileName = f.getName();
            if (fileName.startsWith(filePrefix))
            {
                int v = 0;
                int i = filePrefix.length();

                // read file number
                while (i < fileName.length() && Character.isDigit(fileName.charAt(i)))
                {
                    // Builds the decimal number written right after the prefix, stopping at the
                    // first non-digit; with prefix "thumb", thumb3.jpg and thumb12.jpg read 3 and
                    // 12, so the method returns 13.
                    v = (10 * v) + (fileName.charAt(i++) - '0');
                }

                file_index = Math.max(file_index, v);
            }
        }
        return file_index + 1;
    }

    /**
     * Copies a file given its path.
     *
     * @param inputPath Path of the source.
     * @param outputPath Path of the destination.
     * @return True is the copy succeeded, false otherwise.
     */
    public static boolean copyFile(String inputPath, String outputPath)
    {
        // On any IOException, including a missing source or an unwritable destination, the method
        // returns false after the finally block closes the streams it opened; a partly written
        // destination file is left in place.
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            // Copies in 1 KB chunks; read returns -1 at end of file and never 0 for a non-empty
            // buffer, so the > 0 test ends the loop at end of file.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
        }

        catch (IOException exception)
        {
            Logger.warn(TAG_STR, "Error copying file: " + exception.getMessage());
            return false;
        }

        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }

                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException exception)
            { /* Failures while closing are ignored */ }
        }

        return true;
    }


    public static Date addDays(Date date, int numParam)
    {
        // Uses a Calendar in the default time zone, so month and year rollovers work: the last day
        // of a month plus 1 becomes the first of the next, and a negative count moves backwards.
        Calendar calender = GregorianCalendar.getInstance();
        calender.setTime(date);
        calender.add(Calendar.DATE, numParam);
        return calender.getTime();
    }

    /** True if the entity's location flags hold at least one of the given flags. */
    public static boolean hasLocationFlags(MediaEntity entity, int flags)
    {
        // Example: location flags 0b0110 with flags 0b0010 gives true, and with 0b1000 gives
        // false.
        return (entity.getLocationFlags() & flags) != 0;
    }

    /**
     * @param entity A media item representation with possible sub-hierarchy
     * @param flags The facility flags to look for
     * @return true if the specified entity and every entity of its sub-hierarchy has at least one
     *      of the flags in <code>flags</code>; false otherwise
     */
    public static boolean hasFlagsRecursive(MediaEntity entity, int flags)
    {
        // Tests getDeviceCode, not getLocationFlags, against the mask. The entity itself must
        // share a bit first; for a group, every item and then every subgroup is checked
        // recursively, returning false at the first miss, so a group with no children passes on
        // its own code alone.
        int deviceCode = entity.getDeviceCode();

        if ((deviceCode & flags) != 0)
        {
            if (entity instanceof MediaItemGroup)
            {
                for (MediaItem mediaItem : ((MediaItemGroup)entity).getItems())
                {
                    if (!hasFlagsRecursive(mediaItem, flags))
                    {
                        return false;
                    }
                }

                for (MediaItemGroup mediaItemGroup : ((MediaItemGroup)entity).getSubGroups())
                {
                    if (!hasFlagsRecursive(mediaItemGroup, flags))
                    {
                        return false;
                    }
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }



    /** True when some installed activity handles the intent. */
    public static boolean isAvailable(android.content.Intent intent) {
        // Unlike canHandleIntent, null returns false and the query uses flags 0 instead of
        // MATCH_DEFAULT_ONLY, so activities outside the default category also count.
        return intent != null && !com.altarel.IMP.ui.application.App.getInstance().getContext().getPackageManager()
                .queryIntentActivities(intent, 0).isEmpty();
    }

    /** True for text holding more than whitespace. */
    public static boolean hasText(String value)
    {
        // Null and whitespace-only text both give false.
        return !isBlank(value);
    }

    public static boolean isVerizon() {
        return isUsCarrier();
    }

    /** Large and extra-large screens count as tablets. */
    public static boolean isTablet(Context context) {
        // Screen size buckets are ordered small, normal, large, xlarge, so >= LARGE covers both
        // large and xlarge, and an undefined size of 0 is not a tablet.
        int size = context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
