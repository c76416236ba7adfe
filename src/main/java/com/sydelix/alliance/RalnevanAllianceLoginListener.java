/*
 * A one-method callback: finishLogin gets a boolean success flag.
 */
package com.sydelix.alliance;

public interface RalnevanAllianceLoginListener {

	void finishLogin(boolean success);
}
