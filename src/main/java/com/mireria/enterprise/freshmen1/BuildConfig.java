package com.mireria.enterprise.freshmen1;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
