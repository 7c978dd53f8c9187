/*
 * Declares two single-method interfaces, each handing a ConfirmationDialog to its implementer.
 */
package com.priratra.callbacks;

import com.priratra.utils.ConfirmationDialog;

public interface ResponseCallbacks {

	public interface DataCallback {
		public void onData(ConfirmationDialog dialog);
	}
	
	public interface DataListener {
		public void onData(ConfirmationDialog dialog);
	}
}
