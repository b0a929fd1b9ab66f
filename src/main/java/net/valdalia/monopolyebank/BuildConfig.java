package net.valdalia.monopolyebank;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
