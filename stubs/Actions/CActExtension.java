/* Stand-in for the host runtime: an action of an extension, with its evaluated parameters. */
package Actions;

import Expressions.CValue;
import RunLoop.CRun;

public class CActExtension
{
	private final CValue[]	params;

	public CActExtension(CValue... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rh, int num)
	{
		return params[num].getString();
	}

	public int getParamExpression(CRun rh, int num)
	{
		return params[num].getInt();
	}

	public float getParamExpFloat(CRun rh, int num)
	{
		return (float) params[num].getDouble();
	}
}
