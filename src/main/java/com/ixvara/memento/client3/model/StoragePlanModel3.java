/*
 * Describes one storage plan offer decoded by Gson, covering size, price, library limit, product
 * id and team size. Capabilities are packed into a features bit mask tested against the two
 * FEATURE constants. The free plan is recognised by its name string.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

public class StoragePlanModel3 {

    /**
     * These flags are tested with bitwise AND against mFeatures.
     */
    public final static int FEATURE_NO_ADV = 0x0001;
    public final static int FEATURE_PRO = 0x0002;

    @SerializedName("name")
    public String mName;
    @SerializedName("size")
    public long mSize;
    @SerializedName("cur")
    public boolean mCurrent;
    @SerializedName("price")
    public int mPrice;
    @SerializedName("libs")
    public int mMaxLibs;
    @SerializedName("product")
    public String mProductId;
    @SerializedName("features")
    public int mFeatures;
    @SerializedName("team")
    public int mTeam;
    @SerializedName("ext_billing")
    public String extBilling;
    @SerializedName("promo")
    public boolean promo;
    /**
     * The value is boxed, so it stays null when the JSON has no ai_tokens key.
     */
    @SerializedName("ai_tokens")
    public Long aiTokens;

    public StoragePlanModel3(){
    }

    public boolean isFreePlan(){
        return "FREE".equals(mName);
    }

    public boolean isNoAdv() {
        // For example, mFeatures 3 sets both flags, so isNoAdv and isPro are both true.
        return (mFeatures & FEATURE_NO_ADV) != 0;
    }

    public boolean isPro() {
        return (mFeatures & FEATURE_PRO) != 0;
    }

    public boolean isTeam() {
        // Any positive team size counts as a team plan.
        return mTeam > 0;
    }

    public int getTeam() {
        return mTeam;
    }

    public String getExtBilling() {
        return extBilling;
    }

    public boolean isPromo() {
        return promo;
    }

    public Long getAiTokens() {
        return aiTokens;
    }
}
