/*
 * Holds two custom permission name strings as constants in a nested class.
 */
package org.fenvavia.ngn;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.elvitro.heyu.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.elvitro.heyu.permission.MAPS_RECEIVE";
    }
}
