/* Stand-in for the host runtime: the frame's run loop, which creates the objects, calls their
   actions and expressions, and evaluates the conditions they push. */
package RunLoop;

import Actions.CActExtension;
import Application.CRunApp;
import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CRunViewExtension;
import RunObjects.CExtension;
import Services.CBinaryFile;

import java.util.ArrayList;
import java.util.List;

public class CRun
{
	public static final int				HOF_TRIGGERED	= 2;
	public CRunApp						rhApp;
	public int							rh4EventCount;
	private final List<CExtension>		objects			= new ArrayList<CExtension>();

	public CRun(CRunApp app)
	{
		rhApp = app;
	}

	public CExtension createObject(CRunViewExtension ext, int x, int y, byte[] properties)
	{
		CExtension ho = new CExtension();
		ho.hoX = x;
		ho.hoY = y;
		ho.hoAdRunHeader = this;
		ho.ext = ext;
		ext.ho = ho;
		ext.rh = this;
		objects.add(ho);
		ext.createRunView(new CBinaryFile(properties), new CCreateObjectInfo(), 0);
		return ho;
	}

	public void destroyObject(CExtension ho)
	{
		objects.remove(ho);
		ho.ext.destroyRunObject(false);
	}

	public List<CRunViewExtension> extensions()
	{
		List<CRunViewExtension> list = new ArrayList<CRunViewExtension>();
		for (CExtension ho : objects)
			list.add(ho.ext);
		return list;
	}

	public void action(CExtension ho, int num, Object... params)
	{
		ho.ext.action(num, new CActExtension(values(params)));
	}

	public CValue expression(CExtension ho, int num, Object... params)
	{
		ho.expParams.clear();
		for (CValue value : values(params))
			ho.expParams.add(value);
		return ho.ext.expression(num);
	}

	// One frame: each object runs, then each condition it pushed is evaluated as a triggered event.
	// Returns the numbers of the conditions that were true.
	public List<Integer> loop()
	{
		List<Integer> fired = new ArrayList<Integer>();
		rh4EventCount++;
		for (CExtension ho : new ArrayList<CExtension>(objects))
		{
			ho.ext.handleRunObject();
			Integer code;
			while ((code = ho.events.poll()) != null)
			{
				ho.hoFlags |= HOF_TRIGGERED;
				if (ho.ext.condition(code, new CCndExtension()))
					fired.add(code);
				ho.hoFlags &= ~HOF_TRIGGERED;
			}
		}
		return fired;
	}

	private static CValue[] values(Object[] params)
	{
		CValue[] values = new CValue[params.length];
		for (int i = 0; i < params.length; i++)
		{
			values[i] = new CValue(0);
			if (params[i] instanceof Integer)
				values[i].forceInt((Integer) params[i]);
			else if (params[i] instanceof Number)
				values[i].forceDouble(((Number) params[i]).doubleValue());
			else
				values[i].forceString(String.valueOf(params[i]));
		}
		return values;
	}
}
