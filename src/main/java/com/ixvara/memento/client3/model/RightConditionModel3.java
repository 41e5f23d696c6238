/*
 * Pairs a right name with its condition and gives the pair value equality, so equal conditions
 * match in hash-based sets and maps.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * A condition of a "write" or "delete" right: the number of the user field that must hold the user.
 */
public class RightConditionModel3 implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("right")
    public String right;
    /**
     * Held as a String, so the field number travels as text.
     */
    @SerializedName("condition")
    public String condition;

    public RightConditionModel3() {
    }

    public RightConditionModel3(String right, String condition) {
        this.right = right;
        this.condition = condition;
    }

    public String getRight() {
        return right;
    }

    public String getCondition() {
        return condition;
    }

    @Override
    public boolean equals(Object o) {
        // Null-safe on both parts: two conditions with the same right and a null condition are
        // equal.
        return o instanceof RightConditionModel3 && Objects.equals(right, ((RightConditionModel3) o).right)
                && Objects.equals(condition, ((RightConditionModel3) o).condition);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal conditions hash alike.
        return Objects.hash(right, condition);
    }
}
