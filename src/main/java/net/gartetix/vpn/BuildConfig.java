package net.gartetix.vpn;

public final class BuildConfig {
   public static final boolean DEBUG = Boolean.parseBoolean("true");
   public static final String APPLICATION_ID = "net.gartetix.vpn";
   public static final String BUILD_TYPE = "debug";
   public static final int VERSION_CODE = 2;
   public static final String VERSION_NAME = "1.1.0-beta.1";
   public static final String BUILD_TIME = "20261015.2227";
}
