/*
 * Captures an account's storage state decoded by Gson. This covers used and maximum bytes, quota
 * names, slave user count, plan name, per-file size limit, a feature mask and a corporate flag.
 * The subscription and AI credit objects are nested as their own models. getFree is the only
 * derived value, and every other accessor returns a field unchanged.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Set;

public class UserStorageModel3 {

    @SerializedName("used")
    private long mUsed;
    @SerializedName("max")
    private long mMax;
    /**
     * Starts as an empty set so getQuotas is non-null when the key is absent from the JSON.
     */
    @SerializedName("quotas")
    private Set<String> mQuotas = new HashSet<String>();
    @SerializedName("slave_users")
    private int mSlaveUsers;
    @SerializedName("plan")
    private String mPlan;
    @SerializedName("max_one_file_size")
    private long mMaxOneFileSize;
    @SerializedName("desktop")
    private String mDesktopVersion;
    @SerializedName("features")
    private int features;
    @SerializedName("corporate")
    private boolean corporate;
    /**
     * Nested objects stay null when their keys are missing from the JSON.
     */
    @SerializedName("subs")
    private SubscriptionModel3 subs;
    @SerializedName("ai_credits")
    private AICreditsModel aiCredits;

    public UserStorageModel3(){
    }

    public long getUsed() {
        return mUsed;
    }

    public long getMax() {
        return mMax;
    }

    public Set<String> getQuotas() {
        return mQuotas;
    }

    /**
     * No clamp is applied. With max 1000 and used 1200 the result is -200, unlike the clamped
     * credits in AICreditsModel.
     */
    public long getFree(){
        return mMax - mUsed;
    }

    public int getSlaveUsers(){
        return mSlaveUsers;
    }

    public String getPlan() {
        return mPlan;
    }

    public long getMaxOneFileSize() {
        return mMaxOneFileSize;
    }

    public String getDesktopVersion() {
        return mDesktopVersion;
    }

    public int getFeatures() {
        return features;
    }

    public boolean isCorporate() {
        return corporate;
    }

    public SubscriptionModel3 getSubs() {
        return subs;
    }

    public AICreditsModel getAiCredits() {
        return aiCredits;
    }
}
