package net.pelratra.android.apart_en;

/**
 * 自動生成のビルド情報クラス
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.pelratra.android.apart_en";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 240;
  public static final String VERSION_NAME = "2.4.0";
}
