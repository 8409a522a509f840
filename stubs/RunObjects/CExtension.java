/* Stand-in for the host runtime: the object of an extension, its place, size and event queue. */
package RunObjects;

import Expressions.CValue;
import Extensions.CRunViewExtension;
import RunLoop.CRun;
import Runtime.MMFRuntime;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CExtension
{
	public int						hoOEFlags;
	public int						hoImgWidth;
	public int						hoImgHeight;
	public int						hoX;
	public int						hoY;
	public int						hoFlags;
	public CRun						hoAdRunHeader;
	public CRunViewExtension		ext;
	// conditions pushed for the next loop; pushEvent may come from any thread
	public final Queue<Integer>		events		= new ConcurrentLinkedQueue<Integer>();
	public final Queue<CValue>		expParams	= new ArrayDeque<CValue>();

	public Context getControlsContext()
	{
		return MMFRuntime.inst;
	}

	public void pushEvent(int code, int param)
	{
		events.add(code);
	}

	public int getEventCount()
	{
		return hoAdRunHeader.rh4EventCount;
	}

	public CValue getExpParam()
	{
		return expParams.remove();
	}
}
