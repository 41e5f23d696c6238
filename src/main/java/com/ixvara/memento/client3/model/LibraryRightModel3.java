/*
 * Describes one access-rights entry for a user or group, decoded by Gson from short JSON keys.
 * Scalar levels, a create flag and a management flag sit beside per-field rights, conditional
 * rights and a workplace bit mask. isEqualRight compares two entries by their rights only,
 * delegating list comparison to two private helpers. The remaining accessors derive answers from
 * these fields: read-only and all-deny checks, workplace sharing bits, a public marker login, and
 * a profile built from the identity fields.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.utils.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LibraryRightModel3 implements Serializable {

    private static final long serialVersionUID = 4878923163524158253L;
    /**
     * A right whose login equals this marker is treated as the public right by isPublicRight.
     */
    public static final String ALL_REGISTER_USERS = "_all_memento_users_";
    @SerializedName("user")
    public String mUserLogin;
    @SerializedName("email")
    public String mUserEmail;
    @SerializedName("avatar")
    public String mAvatar;
    @SerializedName("name")
    public String mFullName;

    /**
     * isReadOnly accepts read levels 1 and 2, and createDefaultPublic uses 1.
     */
    @SerializedName("r")
    public int mRead;
    @SerializedName("w")
    public int mWrite;
    @SerializedName("c")
    public boolean mCreate;
    @SerializedName("d")
    public int mDelete;
    @SerializedName("m")
    public boolean mManagement;
    /**
     * Bit mask read by the isShare... and isCanCopyStructure checks below.
     */
    @SerializedName("work")
    public int mWorkplace;

    @SerializedName("fields")
    public List<FieldRightModel3> mFields = new ArrayList<>();

    @SerializedName("group")
    public UserGroupModel3 group;

    @SerializedName("conditions")
    private List<RightConditionModel3> mConditions = new ArrayList<>();

    @SerializedName("wait")
    public boolean wait;

    public LibraryRightModel3(){
    }

    public int getRead() {
        return mRead;
    }

    public int getWrite() {
        return mWrite;
    }

    public boolean isCreate() {
        return mCreate;
    }

    public int getDelete() {
        return mDelete;
    }

    public boolean isAllDeny(){
        return mRead == 0 && mWrite == 0 && mDelete == 0 && !mCreate;
    }

    /**
     * Login, email, avatar, name, group and the wait flag are not compared, so two users with the
     * same rights count as equal.
     */
    public boolean isEqualRight(LibraryRightModel3 r){
        return r != null && mWrite == r.mWrite && mRead == r.mRead && mCreate == r.mCreate
                && mDelete == r.mDelete && r.mManagement == mManagement && isEqualFieldRight(r)
                && mWorkplace == r.mWorkplace
                && isEqualConditionalRight(r);
    }

    /**
     * Two lists that CommonUtils.isEmpty both reports as empty match. Otherwise both must be
     * non-null, and List.equals compares element by element in order, so the same field rights in
     * a different order are unequal.
     */
    private boolean isEqualFieldRight(LibraryRightModel3 r){
        if (CommonUtils.isEmpty(mFields) && CommonUtils.isEmpty(r.mFields)){
            return true;
        }
        if (mFields != null && r.mFields != null){
            return mFields.equals(r.mFields);
        }
        return false;
    }

    /**
     * Uses the same empty, non-null and ordered rules as isEqualFieldRight, applied to the
     * condition lists.
     */
    private boolean isEqualConditionalRight(LibraryRightModel3 r){
        if (CommonUtils.isEmpty(mConditions) && CommonUtils.isEmpty(r.mConditions)){
            return true;
        }
        if (mConditions != null && r.mConditions != null){
            return mConditions.equals(r.mConditions);
        }
        return false;
    }

    public boolean isPublicRight() {
        return ALL_REGISTER_USERS.equals(mUserLogin);
    }

    /**
     * For example, mRead 2 with write 0, delete 0 and no create gives true. mRead 3, or any write
     * level, gives false.
     */
    public boolean isReadOnly(){
        return (mRead==1 || mRead ==2) && mWrite ==0 && mDelete == 0 && !mCreate;
    }

    public boolean isManagement(){
        return mManagement;
    }

    /**
     * Grants read level 1 and nothing else, so the result is both public and read-only.
     */
    public static LibraryRightModel3 createDefaultPublic(){
        LibraryRightModel3 right = new LibraryRightModel3();
        right.mUserLogin = ALL_REGISTER_USERS;
        right.mRead = 1;
        return right;
    }

    public List<FieldRightModel3>  getFields(){
        return mFields;
    }

    /**
     * A linear scan returns the first entry with that number, or null when none matches.
     */
    public FieldRightModel3 findFieldByNumber(int fieldNumber){
        if (mFields == null || mFields.isEmpty()) return null;
        for (FieldRightModel3 f : mFields) {
            if (f.mNumber == fieldNumber) return f;
        }
        return null;
    }

    public UserGroupModel3 getGroup() {
        return group;
    }

    public boolean isRightForGroup(){
        return group != null;
    }

    /**
     * This is derived from the email being empty per CommonUtils.isEmpty, not from the
     * deserialized wait field.
     */
    public boolean isWait(){
        return CommonUtils.isEmpty(mUserEmail);
    }

    /**
     * Bits are 0x1 filters, 0x2 charts, 0x4 prefill, 0x8 copy structure, 0x10 widgets and 0x20
     * presets. For example, 0x13 enables filters, charts and widgets.
     */
    public boolean isShareFilters(){
        return (mWorkplace & 0x1 ) != 0;
    }

    public boolean isShareCharts(){
        return (mWorkplace & 0x2) != 0;
    }

    public boolean isSharePrefill(){
        return (mWorkplace & 0x4) != 0;
    }

    public boolean isShareWidgets(){
        return (mWorkplace & 0x10) != 0;
    }

    public boolean isSharePresets(){
        return (mWorkplace & 0x20) != 0;
    }

    public boolean isCanCopyStructure(){
        return (mWorkplace & 0x8) != 0;
    }

    public List<RightConditionModel3> getConditions() {
        return mConditions;
    }

    /**
     * Returns a new list of conditions whose right string equals the argument. The argument must
     * be non-null because equals is called on it.
     */
    public List<RightConditionModel3> getConditionsByRight(String right) {
        List<RightConditionModel3> result = new ArrayList<>();
        for (RightConditionModel3 c : mConditions) {
            if (right.equals(c.right)) result.add(c);
        }
        return result;
    }

    /**
     * Builds a fresh profile each call from the login, full name, avatar and email.
     */
    public UserProfileModel3 getUserProfile(){
        UserProfileModel3 profile = new UserProfileModel3();
        profile.setUsername(mUserLogin);
        profile.setName(mFullName);
        profile.setAvatar(mAvatar);
        profile.setEmail(mUserEmail);
        return profile;
    }
}
