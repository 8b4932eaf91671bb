package com.daldavel.peppermint;

import org.json.JSONObject;

/**
 * Receives the JSON answer of a Peppermint call.
 */
public interface PeppermintCallback {
	void run(JSONObject response);
}
