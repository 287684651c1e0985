package com.norritec.xai.servlet;

import java.security.SecureRandom;
import java.util.Random;

/**
 * The following class will provide a level of security when a XAI User header is included.
 */

public class UserValidation
{
	/** The key containing the user that is trying to perform the action. **/
	public static final String USER_HEADER = "XAIUser";

	/** The key containing the validation string for the user **/
	public static final String VALIDATION_HEADER = "XAIUserV";

	private static final Random sRandom = new SecureRandom();


	/**
	* Build a XAIUserV header value for the given string.
	* 
	* @param pStringToValidate
	*
	* @return The validation string.
	*
	*/
	
	private static String buildValidationString(String pStringToValidate)
	{
		// following string hex conversions are arbitrary and can be 
		// changed to represent something meaningful if so desired.
		long BaseRandom = sRandom.nextInt(255);
		String BaseHexStr = getBaseRandomHexString(pStringToValidate, BaseRandom);
		int RandomLen = sRandom.nextInt(29);
		
		//The <3 is for the single hex char, and two more pairs to hold the first number and a possible second pair
		if (RandomLen < BaseHexStr.length() + 3) RandomLen = BaseHexStr.length() + 3 + RandomLen;
		int FirstRandomNumber = sRandom.nextInt(255);
		StringBuffer ValidationStr = new StringBuffer(RandomLen * 2 + 6);
		ValidationStr.append(toHex(FirstRandomNumber));
		if (FirstRandomNumber > 128) ValidationStr.append(toHex((int)BaseRandom));
			
		ValidationStr.append(BaseHexStr);
		for (int i = ValidationStr.length(); i < RandomLen; i++) ValidationStr.append(toHex(sRandom.nextInt(255)));
		if (FirstRandomNumber <= 128) ValidationStr.append(toHex((int)BaseRandom));

		return ValidationStr.toString().toUpperCase();
	}

	/**
	 * 
	 * @param pOriginalString		String value to get the base hexstring on
	 * @param pBaseRandomNumber		Random number to be employed as seed to the algorithm
	 * @return						the hex string coding single string
	 */

	private static String getBaseRandomHexString(String pOriginalString, long pBaseRandomNumber)
	{
		long CurrNum, CurrFactor = 1, CurrRandomAddition = pBaseRandomNumber;
		StringBuffer BaseStrBuf = new StringBuffer(pOriginalString.length()*2);
		//The string is built in reverse character order

		for (int i = pOriginalString.length() - 1; i >= 0; i--)
		{
			CurrNum =  CurrFactor * (pOriginalString.charAt(i) + CurrRandomAddition * (i + 1));
			BaseStrBuf.append(Long.toHexString(CurrNum));
			CurrFactor *= 17;				 //Just a plain odd number so it will do something
		}
		return BaseStrBuf.toString();
	}
	/**
	* This method will provide the calling clients with a XAIUserV header value.
	* 
	* @param pUserId  The user to base validation string on
	*
	* @return The validation string to be returned back to the caller. If the
	* 		verifier does not match, it will return an empty string.
	*
	*/
	public static String getValidationString(String pUserId, long pIntervalUseVerifier)
	{
		if (pUserId.hashCode()+1 != pIntervalUseVerifier) 
			{
			return "";
			}
			
		return buildValidationString(pUserId);
	}

	private static int hexToNum(String oHexValue)
	{
		int firstDigit = Character.digit(oHexValue.charAt(0), 16);
		int secondDigit = Character.digit(oHexValue.charAt(1), 16);
		int NumberValue = (firstDigit * 16) + secondDigit;
		return (NumberValue);
	}

	/** This method will be called when a request comes in
	* @param pUserId			The user to validate
	* @param pValidationString	The validation string from the client
	*
	* @return Returns a true for successful validation and false if failure.
	*/

	protected static boolean isValid(String pUserId, String pValidationString)
		{
		if (pValidationString == null || pValidationString.length() < 4) return false;
	    try  //      to validate everything in a try in case of invalid data issues
		    {
		    return validateString(pUserId,pValidationString);
		    }
	    catch (Throwable e)
		    {
		    return false;
		    }
		}
	

	private static String toHex(int num)
	{
		String rs = Integer.toHexString(num);
		if (rs.length()==1) rs ='0'+rs;
		return rs;
	}

	private static boolean validateString(String pStringToValidate, String pValidationString)
	{
		String HexNum = pValidationString.substring(0,2);
		int BaseStrStartPos;
		long j = hexToNum(HexNum);
		if (j > 128) 
			{
			HexNum = pValidationString.substring(2,4);
			BaseStrStartPos = 4;
			}
		else	{
				HexNum = pValidationString.substring(pValidationString.length()-2);
				BaseStrStartPos = 2;
				}
		j = hexToNum(HexNum);
		String BaseHexStr = getBaseRandomHexString(pStringToValidate, j).toUpperCase();
		if (pValidationString.substring(BaseStrStartPos).startsWith(BaseHexStr)) return true;
		return false;
	}

}
