/*
 * Maps one field right to the short JSON keys n and r, and gives it value equality.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user's right on one field: 1 read only, 0 hidden.
 */
public class FieldRightModel3 implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("n")
    public int mNumber;
    @SerializedName("r")
    public int mRight;

    public FieldRightModel3() {
    }

    public FieldRightModel3(int number, int right) {
        mNumber = number;
        mRight = right;
    }

    public int getNumber() {
        return mNumber;
    }

    public int getRight() {
        return mRight;
    }

    /**
     * Returns this so calls can be chained.
     */
    public FieldRightModel3 setRight(int right) {
        mRight = right;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Two rights are equal only when both the field number and the right match.
        return o instanceof FieldRightModel3 && ((FieldRightModel3) o).mNumber == mNumber && ((FieldRightModel3) o).mRight == mRight;
    }

    @Override
    public int hashCode() {
        // Hashes the same two values, so equal rights hash alike; for example, field 2 with right
        // 1 gives 2 * 31 + 1 = 63.
        return mNumber * 31 + mRight;
    }
}
