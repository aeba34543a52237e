package app.lanrivia.companion;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.lanrivia.companion";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "1.2.4";
  public static final String DASHBOARD_BASE_URL = "https://dashboard.example";
  public static final String BACKGROUND_URL = "https://cdn.example/public/backgrounds/background.png?v=45";
  public static final String SPLASH_BACKGROUND_URL = "https://cdn.example/public/backgrounds/splash-background.png?v=45";
}
