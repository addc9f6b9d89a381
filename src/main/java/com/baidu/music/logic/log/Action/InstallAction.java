/*
 * Logs an install event whose parameters are only the base action part, with code install.
 */
package com.baidu.music.logic.log.Action;

public class InstallAction extends BaseAction{
	private static final String INSTALL_ACTION = "install";
	
	@Override
	protected String getActionParams()
	{
		return getAction();
	}
	
	@Override
	public String getActionCode() 
	{
		return INSTALL_ACTION;
	}
}
