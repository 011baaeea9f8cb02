package com.callalin.npaccount;

/*  This stub is for reference only. Example usage:

        <uses-permission android:name="jp.co.callalin.dungeonstrikerg.permission.C2D_MESSAGE"/>

*/
public final class Manifest {
    /**
     * Holds the package-scoped C2D_MESSAGE permission name, identical in all three Manifest
     * classes.
     */
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="jp.co.callalin.dungeonstrikerg.permission.C2D_MESSAGE";
    }
}
