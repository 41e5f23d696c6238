/*
 * Holds an AI token quota that Gson decodes from snake_case JSON keys, with setters that return
 * the same instance so they can be chained. The read side turns raw token counts into whole
 * credits by dividing by 1000.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class AICreditsModel implements Serializable {

    @SerializedName("max_tokens")
    private long maxTokens;
    @SerializedName("used_tokens")
    private long usedTokens;
    @SerializedName("expires_at")
    private long expiresAt;
    @SerializedName("pricing")
    private Map<String, Integer> pricing;

    public long getMaxTokens() {
        return maxTokens;
    }

    public AICreditsModel setMaxTokens(long maxTokens) {
        this.maxTokens = maxTokens;
        return this;
    }

    public long getUsedTokens() {
        return usedTokens;
    }

    public AICreditsModel setUsedTokens(long usedTokens) {
        this.usedTokens = usedTokens;
        return this;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public AICreditsModel setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
        return this;
    }

    /**
     * Integer division truncates toward zero. With max 25500 and used 3200 this gives 22300 / 1000
     * = 22. When used exceeds max, Math.max clamps the negative result to 0.
     */
    public long getCredits(){
        return Math.max(0 ,(maxTokens-usedTokens)/1000);
    }

    /**
     * No clamp is applied here. For example, 25500 tokens give 25 credits.
     */
    public long getMaxCredits(){
        return maxTokens/1000;
    }

    public Map<String, Integer> getPricing() {
        return pricing;
    }
}
