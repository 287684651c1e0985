/*
 * Stand-in for the host application framework's BusinessObjectAction: the actions a business
 * object call can take, looked up by the transaction type name as written (upper case).
 */
package com.norritec.base.api.businessObject;

/**
 * Business object actions.
 */
public enum BusinessObjectAction
{
	ADD, READ, CHANGE, UPDATE, DELETE, REPLACE;

	/** The action of that exact name, or null for an unknown name. */
	public static BusinessObjectAction getMappedAction(String pAction)
	{
		for (BusinessObjectAction action : values())
		{
			if (action.name().equals(pAction))
			{
				return action;
			}
		}
		return null;
	}
}
