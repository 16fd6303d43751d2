/*
 * Holds one custom permission name as a string constant for code use.
 */
package com.valmetro.flypost;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valmetro.flypost.permission.C2D_MESSAGE";
    }
}
