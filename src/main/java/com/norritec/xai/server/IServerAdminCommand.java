package com.norritec.xai.server;

/**
 * This interface provides access to the infrastructure that handles server administrator commands.
 * 
 *
 */
public interface IServerAdminCommand {

	/**
	 * These are the codes returned by getCommandType, one for each administrator command.
	 */
	public static final int COMMAND_REFRESH = 1;
	public static final int COMMAND_TRACE = 2;
	public static final int COMMAND_SYSINFO = 3;
	public static final int COMMAND_SCHEMA_DIR = 4;
	public static final int COMMAND_PING = 5;
	
	
	int getCommandType();
	
	String getCommandStamp();
	
	String getCommandId();
		
	Object getCommandArgument(int pArgNumber);

	String toString();
}
