/*
 * Builds the site URLs from QueryManager.mainDomain and holds the language and protocol tables.
 * getTermsAnsPrivacyPolicyURLS picks localized legal pages by ISO code, and Languages maps between
 * display names and codes. The arrays at the end list each enum in declaration order, for use as
 * parallel choice lists.
 */
package net.braretro.androidvpn;

import net.braretro.androidvpn.data.network.api.QueryManager;

public class Constants {

    public static final String MAIN_URL = QueryManager.mainDomain;
    public static final String LOGIN_URL = QueryManager.mainDomain + "/login";
    public static final String BUY_SUBSCRIPTION_URL = QueryManager.mainDomain + "/panel/vpn";
    public static final String CONTACTS_URL = QueryManager.mainDomain + "/contacts";
    public static final String FAQ_URL = QueryManager.mainDomain + "/faq";

    public static final String POLICY_RU_URL = QueryManager.mainDomain + "/ru/privacypolicy";
    public static final String POLICY_EN_URL = QueryManager.mainDomain + "/en/privacypolicy";
    public static final String POLICY_ZH_URL = QueryManager.mainDomain + "/cn/privacypolicy";

    public static final String TERMS_RU_URL = QueryManager.mainDomain + "/ru/terms";
    public static final String TERMS_EN_URL = QueryManager.mainDomain + "/en/terms";
    public static final String TERMS_ZH_URL = QueryManager.mainDomain + "/cn/terms";

    public static final String IC_FLAG_PREFIX = "ic_flag_";

    /**
     * Returns a two-element array, terms first and privacy policy second. Matching ignores case,
     * so "RU" works; codes without their own pages, such as "uk" or "es", get the English pair.
     * The argument must not be null, as equalsIgnoreCase is called on it.
     */
    public static String[] getTermsAnsPrivacyPolicyURLS(String selectedLanguage) {
        String terms_url, privacy_policy_url;

        if (selectedLanguage.equalsIgnoreCase(Languages.RUSSIAN.isoCode)) {
            terms_url = TERMS_RU_URL;
            privacy_policy_url = POLICY_RU_URL;
        } else if (selectedLanguage.equalsIgnoreCase(Languages.ENGLISH.isoCode)) {
            terms_url = TERMS_EN_URL;
            privacy_policy_url = POLICY_EN_URL;
        } else if (selectedLanguage.equalsIgnoreCase(Languages.CHINESE.isoCode)) {
            terms_url = TERMS_ZH_URL;
            privacy_policy_url = POLICY_ZH_URL;
        } else {
            terms_url = TERMS_EN_URL;
            privacy_policy_url = POLICY_EN_URL;
        }

        return new String[]{terms_url, privacy_policy_url};
    }

    public enum Protocols {
        UDP,
        TCP
    }

    public enum Languages {
        ENGLISH("English", "en"),
        RUSSIAN("Русский", "ru"),
        CHINESE("中文", "zh"),
        UKRAINIAN("Укра\u00efнська", "uk"),
        SPANISH("Español", "es");

        private final String name, isoCode;

        /**
         * Returns the constant name such as "RUSSIAN", not the display name; use getName for that.
         */
        @Override
        public String toString() {
            return super.toString();
        }

        Languages(String name, String isoCode) {
            this.name = name;
            this.isoCode = isoCode;
        }

        public String getName() {
            return name;
        }

        public String getIsoCode() {
            return isoCode;
        }

        /**
         * Maps an ISO code, ignoring case, to its display name, for example "ZH" to "中文"; unknown
         * codes return null.
         */
        public static String getLanguage(String isoCode) {
            if (isoCode.equalsIgnoreCase(ENGLISH.getIsoCode())) {
                return ENGLISH.getName();
            } else if (isoCode.equalsIgnoreCase(RUSSIAN.getIsoCode())) {
                return RUSSIAN.getName();
            } else if (isoCode.equalsIgnoreCase(CHINESE.getIsoCode())) {
                return CHINESE.getName();
            } else if (isoCode.equalsIgnoreCase(UKRAINIAN.getIsoCode())) {
                return UKRAINIAN.getName();
            } else if (isoCode.equalsIgnoreCase(SPANISH.getIsoCode())) {
                return SPANISH.getName();
            } else {
                return null;
            }
        }
    }

    /**
     * Holds "UDP" and "TCP", taken from Protocols.name().
     */
    public static final String[] allProtocols = new String[]{Protocols.UDP.name(), Protocols.TCP.name()};
    /**
     * allLanguages and allLanguagesCode share indexes: entry 1 is "Русский" in one and "ru" in the
     * other, so the two must be edited together.
     */
    public static final String[] allLanguages = new String[]{Languages.ENGLISH.getName(), Languages.RUSSIAN.getName(), Languages.CHINESE.getName(), Languages.UKRAINIAN.getName(), Languages.SPANISH.getName()};
    public static final String[] allLanguagesCode = new String[]{Languages.ENGLISH.getIsoCode(), Languages.RUSSIAN.getIsoCode(), Languages.CHINESE.getIsoCode(), Languages.UKRAINIAN.getIsoCode(), Languages.SPANISH.getIsoCode()};
}
