package com.daldavel.module.view.util;

import com.galvivo.ResultAPI;

/**
 * The UA share dialog of the promotion module: here only the listener it answers through.
 */
public class PromotionUAShareDialog {

	public interface PromotionShareListener {
		public void onPromotionShare(ResultAPI result);
	}
}
