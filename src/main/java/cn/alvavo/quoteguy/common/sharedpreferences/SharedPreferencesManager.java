/*
 * A single shared accessor that reads and writes named app settings through SharePreferenceUtil.
 * Each setting pairs a getter and setter on one fixed key. The helper's login, default,
 * "QuotePriceInfo", others and sys-info stores each get their own calls. Only the API token is
 * also cached in memory; every other value is read from storage on each call. Results are cast to
 * String or boolean, so each key must always hold that type.
 */
package cn.alvavo.quoteguy.common.sharedpreferences;

import android.content.Context;

import org.apache.commons.lang.StringUtils;

public class SharedPreferencesManager {
    private static volatile SharedPreferencesManager instance = null;

    /**
     * Locks on the class for every call, so only one instance is created even when threads race on
     * first use.
     */
    public static SharedPreferencesManager getInstance() {
        synchronized (SharedPreferencesManager.class) {
            if (instance == null) {
                instance = new SharedPreferencesManager();
            }
        }

        return instance;
    }

    /**
     * In-memory copy of the token; blank means not yet loaded.
     */
    private String apiToken = "";

    public String getApiToken(Context context) {
        // A blank or whitespace-only token is re-read from storage on every call, so a stored
        // empty token never stays cached.
        if (StringUtils.isBlank(apiToken)) {
            apiToken = (String) SharePreferenceUtil.getLogin(context.getApplicationContext(), "api_token", "");
        }

        return apiToken;
    }

    public void setApiToken(Context context, String apiToken) {
        // The cache is updated before storage, so a following getApiToken returns the new value
        // without a read.
        this.apiToken = apiToken;
        SharePreferenceUtil.putLogin(context.getApplicationContext(), "api_token", apiToken);
    }

    public String getUserId(Context context) {
        // Passes "" as the default, and the cast requires the stored value to be a String.
        return (String) SharePreferenceUtil.getLogin(context.getApplicationContext(), "user_id", "");
    }

    public void setUserId(Context context, String userId) {
        SharePreferenceUtil.putLogin(context.getApplicationContext(), "user_id", userId);
    }

    public void saveQuotePriceName(Context context, String quotepricename) {
        SharePreferenceUtil.put(context.getApplicationContext(), "quotepricename", quotepricename, "QuotePriceInfo");
    }

    public void saveQuotePricePhone(Context context, String quotepricephone) {
        SharePreferenceUtil.put(context.getApplicationContext(), "quotepricephone", quotepricephone, "QuotePriceInfo");
    }

    public String getQuotePriceName(Context context) {
        return (String) SharePreferenceUtil.get(context.getApplicationContext(), "quotepricename", "", "QuotePriceInfo");
    }

    public String getQuotePricePhone(Context context) {
        return (String) SharePreferenceUtil.get(context.getApplicationContext(), "quotepricephone", "", "QuotePriceInfo");
    }

    public boolean isShowedSetStartup(Context context) {
        // The cast unboxes the stored Boolean; false is passed as the default.
        return (boolean) SharePreferenceUtil.getOthers(context.getApplicationContext(), "showedsetstartup", false);
    }

    public void setShowedSetStartup(Context context, boolean isShowedSetStartup) {
        SharePreferenceUtil.putOthers(context.getApplicationContext(), "showedsetstartup", isShowedSetStartup);
    }

    public void setHomeAgreementDialogShowed(Context context) {
        // The key string itself is the only record; reading any other key would pass the default
        // false and treat the dialog as unshown.
        SharePreferenceUtil.putSysInfo(context, "homeAgreementDialogShowedVersionCode5", true);
    }

    public boolean isHomeAgreementDialogShowed(Context context) {
        return (boolean) SharePreferenceUtil.getSysInfo(context, "homeAgreementDialogShowedVersionCode5", false);
    }
}
