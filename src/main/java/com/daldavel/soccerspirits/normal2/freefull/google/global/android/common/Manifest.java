/*
 * Exposes one custom permission name as a static string constant inside a nested class.
 */
package com.daldavel.soccerspirits.normal2.freefull.google.global.android.common;

public final class Manifest {
	public static final class permission {
		/**
		 * The permission name begins with this file's package name.
		 */
		public static final String C2D_MESSAGE = "com.daldavel.soccerspirits.normal2.freefull.google.global.android.common.permission.C2D_MESSAGE";
	};
}
