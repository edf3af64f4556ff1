/*
 * Holds this package's C2D_MESSAGE permission name as a constant.
 */
package com.veldelor.stealthaudioplayer;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.veldelor.stealthaudioplayer.permission.C2D_MESSAGE";
    }
}
