/*
 * Stand-in for the host application framework's XaiFileHelper: turns a path into a file: URL
 * (a value that already is a URL stays as it is).
 */
package com.norritec.base.support.xaiui;

import com.norritec.shared.common.LoggedException;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * File URL helper.
 */
public final class XaiFileHelper
{
	private static final Logger logger = LoggerFactory.getLogger(XaiFileHelper.class);

	private XaiFileHelper()
	{
	}

	public static URL buildNormalizedFileURL(String pPath)
	{
		try
		{
			return new URL(pPath);
		}
		catch (MalformedURLException notAURL)
		{
			try
			{
				return new File(pPath).toURI().toURL();
			}
			catch (MalformedURLException e)
			{
				throw LoggedException.wrap(logger, "Cannot make a file URL of " + pPath, e);
			}
		}
	}
}
