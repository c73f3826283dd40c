package app.common;

/**
 * Generic helpers for checking control conditions.
 *
 */
public class ConditionChecker
{
//------------------------------------------------------------------------------------------------
// Public Static Method
//------------------------------------------------------------------------------------------------
	
	/**
	 * Return the given control condition unchanged; the message is not used.
	 * 
	 * @param condition the control condition to check.
	 * @param message the message describing the condition
	 */
	public static boolean checkCondition(boolean condition, String message)
	{
		// A false condition throws nothing and logs nothing; callers must act on the returned
		// value themselves.
		return condition;
	}
}
