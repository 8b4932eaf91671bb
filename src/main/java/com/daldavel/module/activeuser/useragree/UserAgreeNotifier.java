package com.daldavel.module.activeuser.useragree;

/**
 * Receives the player's answer to a terms-agreement popup of the notice server.
 */
public interface UserAgreeNotifier {
	void onUserAgreeResult(int result);
}
