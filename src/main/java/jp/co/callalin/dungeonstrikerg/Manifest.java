package jp.co.callalin.dungeonstrikerg;

/*  This stub is for reference only. Example usage:

        <uses-permission android:name="jp.co.callalin.dungeonstrikerg.permission.C2D_MESSAGE"/>

*/
public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="jp.co.callalin.dungeonstrikerg.permission.C2D_MESSAGE";
    }
}
