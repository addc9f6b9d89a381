/*
 * Declares the action code and URL that each log action supplies.
 */
package com.baidu.music.logic.log.Action;

public interface ILogAction {
	public String getActionCode();
	public String getUrl();
}
