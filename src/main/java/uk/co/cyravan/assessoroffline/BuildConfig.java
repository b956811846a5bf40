package uk.co.cyravan.assessoroffline;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
