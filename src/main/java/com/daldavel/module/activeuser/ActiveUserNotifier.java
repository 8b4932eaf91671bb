package com.daldavel.module.activeuser;

/**
 * Receives the result of ActiveUser's active-user check.
 */
public interface ActiveUserNotifier {
	void onActiveUserResult(int result);
}
