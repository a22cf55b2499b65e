package co.kr.lanrivel.toeic;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
