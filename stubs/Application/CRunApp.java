/* Stand-in for the host runtime: the application, with the view group the objects' views live in. */
package Application;

import RunLoop.CRun;

import android.view.ViewGroup;

public class CRunApp
{
	public ViewGroup	controlView;
	public CRun			run;
}
