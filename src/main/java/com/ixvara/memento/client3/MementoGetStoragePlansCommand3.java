/*
 * Sends the GET command "storage_plans3" and reads the plan list, which must be present. It also
 * reads the storage and subscription objects, which may be absent and then stay null.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.StoragePlanModel3;
import com.ixvara.memento.client3.model.SubscriptionModel3;
import com.ixvara.memento.client3.model.UserStorageModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the storage plans, the user's storage and the user's subscription, if any.
 */
public class MementoGetStoragePlansCommand3 extends MementoGetCommandWithAuthorizeBase<MementoGetStoragePlansCommand3.StoragePlansResult> {

    public MementoGetStoragePlansCommand3(String session) {
        super(session);
    }

    @Override
    public String getCommandName() {
        return "storage_plans3";
    }

    @Override
    protected StoragePlansResult createResultInstance() {
        return new StoragePlansResult();
    }

    public static class StoragePlansResult extends MementoResultBase3 {
        /**
         * On an error reply the plan list stays the empty ArrayList.
         */
        private List<StoragePlanModel3> plans = new ArrayList<>();
        private UserStorageModel3 storage;
        private SubscriptionModel3 subs;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            Gson gson = new Gson();
            // The plans list is a fixed-size view, so add and remove throw. A missing "plans"
            // throws JSONException, which execute reports as an IOException.
            plans = Arrays.asList(gson.fromJson(body.getJSONArray("plans").toString(), StoragePlanModel3[].class));
            // Both optional objects also stay null on an error reply, so null alone does not tell
            // an error from an absent part; check isHaveError first.
            storage = body.has("storage") ? gson.fromJson(body.getJSONObject("storage").toString(), UserStorageModel3.class) : null;
            subs = body.has("subs") ? gson.fromJson(body.getJSONObject("subs").toString(), SubscriptionModel3.class) : null;
        }

        public List<StoragePlanModel3> getPlans() {
            return plans;
        }

        public UserStorageModel3 getStorage() {
            return storage;
        }

        /** Null when the user has no subscription. */
        public SubscriptionModel3 getSubs() {
            return subs;
        }
    }
}
