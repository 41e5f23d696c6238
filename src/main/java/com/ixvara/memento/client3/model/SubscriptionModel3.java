/*
 * Holds the subscription details of an account, decoded by Gson from subs_ prefixed keys. Each
 * setter stores its value and returns the same instance, so calls can be chained, as in new
 * SubscriptionModel3().setSubsSource(a).setSubsToken(b). It is Serializable, so it can be stored
 * or passed where Java serialization is used.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubscriptionModel3 implements Serializable {

    @SerializedName("subs_source")
    private String subsSource;
    @SerializedName("subs_token")
    private String subsToken;
    @SerializedName("subs_product")
    private String subsProductId;
    @SerializedName("subs_management_url")
    private String subsManagementUrl;

    public String getSubsSource() {
        return subsSource;
    }

    public SubscriptionModel3 setSubsSource(String subsSource) {
        this.subsSource = subsSource;
        return this;
    }

    public String getSubsToken() {
        return subsToken;
    }

    public SubscriptionModel3 setSubsToken(String subsToken) {
        this.subsToken = subsToken;
        return this;
    }

    public String getSubsProductId() {
        return subsProductId;
    }

    public SubscriptionModel3 setSubsProductId(String subsProductId) {
        this.subsProductId = subsProductId;
        return this;
    }

    public String getSubsManagementUrl() {
        return subsManagementUrl;
    }

    public SubscriptionModel3 setSubsManagementUrl(String subsManagementUrl) {
        this.subsManagementUrl = subsManagementUrl;
        return this;
    }
}
