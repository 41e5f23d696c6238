/*
 * Maps a SQL column data type and column name to a field type code such as "ft_int" or "ft_money".
 * Data types are matched exactly and case-sensitively against a fixed list. For DECIMAL, NUMERIC
 * and any type not in the list, the column name is split on underscores and its words are looked
 * up in a static keyword table, with "ft_real" or "ft_string" as the fallback.
 */
package com.ixvara.ai;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SQLParserHelper {

    /**
     * Example: ("VARCHAR", "home_phone") falls through to the name check, which splits it into
     * {"home", "phone"} and returns "ft_phone"; ("DECIMAL", "unit_price") returns "ft_money";
     * ("INT", anything) returns "ft_int" without reading the column name.
     */
    public static String obtainFieldType(String dataType, String columnName) {
        if ("INT".equals(dataType)) {
            return "ft_int";
        } else if ("DECIMAL".equals(dataType) || "NUMERIC".equals(dataType)) {
            return obtainFieldTypeByColumnName(columnName, "ft_real");
        } else if ("DATE".equals(dataType)) {
            return "ft_date";
        } else if ("DATETIME".equals(dataType) || "TIMESTAMP".equals(dataType)) {
            return "ft_date_time";
        } else if ("TIME".equals(dataType)) {
            return "ft_time_interval";
        } else if ("BOOLEAN".equals(dataType) || "BOOL".equals(dataType)) {
            return "ft_boolean";
        } else if ("ENUM".equals(dataType)) {
            return "ft_str_list";
        } else if ("MONEY".equals(dataType)){
            return "ft_money";
        } else if ("LOCATION".equals(dataType)){
            return "ft_map";
        } else if ("PHOTO".equals(dataType)){
            return "ft_img";
        }

        return obtainFieldTypeByColumnName(columnName, "ft_string");
    }

    /**
     * Matching is by whole words and is case-sensitive, so "HomePhone" or "PHONE" match nothing
     * and give the default. A null column name throws here.
     */
    private static String obtainFieldTypeByColumnName(String columnName, String defaultType) {
        Set<String> columnNameWorlds = new HashSet<>(Arrays.asList(columnName.split("_")));
        // HashMap iteration order is not fixed, so when the name holds words from two types, such
        // as "photo_address", which type is returned is not defined.
        for (Map.Entry<String, String[]> typeEntry: typesByNames.entrySet()) {
            for (String word: typeEntry.getValue()){
                if (columnNameWorlds.contains(word)){
                    return typeEntry.getKey();
                }
            }
        }
        return defaultType;
    }

    /**
     * Filled by the static block when the class is initialised, before any method can run, even
     * though it is declared below the methods that read it.
     */
    private static final Map<String, String[]> typesByNames = new HashMap<>();
    static {
        typesByNames.put("ft_img", new String[]{ "photo", "picture", "image", "photograph", "snapshot", "shot", "graphic", "snapshot"});
        typesByNames.put("ft_phone", new String[]{ "phone", "mobile"});
        typesByNames.put("ft_email", new String[]{ "email"});
        typesByNames.put("ft_tags", new String[]{ "tags", "tag"});
        typesByNames.put("ft_psw", new String[]{ "password"});
        typesByNames.put("ft_map", new String[]{ "location", "address"});
        typesByNames.put("ft_color", new String[]{ "color"});
        typesByNames.put("ft_rating", new String[]{ "rating"});
        typesByNames.put("ft_money", new String[]{ "price", "cost"});
    }
}
