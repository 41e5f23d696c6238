/*
 * Filters user fields by usernames, plugged into MultipleValuesFilterBase through its hooks.
 * Candidate users are the library's team users from SelectUserController, shown by display name.
 * The selection matches them by username, and saving stores the checked users' usernames. toExpr
 * builds list expressions over the alias. The rule compares the usernames of the entry's user
 * objects with its stored set, and create builds such a rule directly.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.controllers.SelectUserController;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.UserFieldController;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.util.StringConverter;

public class UserFieldFilter extends MultipleValuesFilterBase<UserProfileModel3, UserFieldFilter.UserFieldFilterRule> {

    @Override
    protected StringConverter<UserProfileModel3> getValuesStringConverter(FieldTemplate templateField) {
        // Users are listed by display name, while username is what the rule stores and matches.
        return TextUtils.creteStringConverter(UserProfileModel3::getDisplayName);
    }

    @Override
    protected List<UserProfileModel3> getAllowedValues(FieldTemplate templateField) {
        // Candidates are fetched for this field's library UUID.
        return SelectUserController.getLibraryTeamUsers(templateField.getLibUUID(), Collections.emptySet());
    }


    @Override
    protected List<UserProfileModel3> getSelectedValues(UserFieldFilterRule rule, List<UserProfileModel3> allowedValues) {
        // Keeps the candidate order. A stored username with no matching team user is not shown as
        // checked.
        return allowedValues.stream().filter(u -> rule.users.contains(u.getUsername())).collect(Collectors.toList());
    }

    @Override
    protected void saveRuleItems(UserFieldFilterRule rule, ObservableList<UserProfileModel3> checked) {
        // Replaces the username set with a new set built from the checked users.
        rule.users = checked.stream().map(UserProfileModel3::getUsername).collect(Collectors.toSet());
    }

    @Override
    public String toExpr(String alias, UserFieldFilterRule rule, FieldTemplate fieldTemplate) {
        // Usernames are quoted into a list, e.g. ["ann","bob"]. HashSet order leaves list order
        // unspecified, so EQUAL compares the users as sets in either order.
        String valuesArray = "[" + rule.users.stream().map(c -> "\"" + c + "\"").collect(Collectors.joining(",")) + "]";
        String sameUsers = sameValuesExpr(alias, valuesArray);
        return switch (rule.getType()) {
            // Matches when any user in the field is listed. Field users [ann] against
            // ["ann","bob"] is true.
            case IS_ONE_OF -> "any(" + alias + ", # in " + valuesArray + ")";
            case IS_NOT_ONE_OF -> "not any(" + alias + ", # in " + valuesArray + ")";
            case EQUAL -> sameUsers;
            case NOT_EQUAL -> "not " + sameUsers;
            case EMPTY -> alias + " == nil";
            case NOT_EMPTY -> alias + " != nil";
            // Matches only when every listed user is in the field.
            case CONTAINS_ALL -> "all(" + valuesArray + ", # in " + alias + ")";
        };
    }

    @Override
    public UserFieldFilterRule createDefaultRules() {
        return new UserFieldFilterRule();
    }


    public static class UserFieldFilterRule extends FilterMultipleValuesRulesBase {
        protected Set<String> users = new HashSet<>();

        /**
         * Copies the given usernames into the new rule's set and sets its condition type.
         */
        public static UserFieldFilterRule create(MultipleValuesConditionTypes type, Collection<String> users) {
            UserFieldFilterRule rule = new UserFieldFilterRule();
            rule.users.addAll(users);
            rule.setType(type);
            return rule;
        }

        @Override
        protected Set<String> getFieldValues(EntryField field) {
            // The field's controller must be a UserFieldController. Each user object is reduced to
            // its username.
            return ((UserFieldController) field.getController()).getObjects(field).stream()
                    .map(UserFieldController.UserObject::getUsername).collect(Collectors.toSet());
        }

        @Override
        protected Set<String> getFilterValues(FieldTemplate templateField) {
            return users;
        }

        /**
         * Returns the rule's own set, so changes to it alter the rule.
         */
        public Set<String> getUsers() {
            return users;
        }
    }
}
