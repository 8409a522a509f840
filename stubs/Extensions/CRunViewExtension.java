/* Stand-in for the host runtime: the base class of an extension that shows a view in the frame. */
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import RunObjects.CExtension;
import Services.CBinaryFile;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class CRunViewExtension
{
	public CExtension	ho;
	public CRun			rh;
	public View			view;

	public void setView(View view)
	{
		this.view = view;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ho.hoImgWidth, ho.hoImgHeight);
		params.leftMargin = ho.hoX;
		params.topMargin = ho.hoY;
		ho.hoAdRunHeader.rhApp.controlView.addView(view, params);
	}

	public void setViewX(int x)
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.leftMargin = x;
		view.setLayoutParams(params);
	}

	public void setViewY(int y)
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.topMargin = y;
		view.setLayoutParams(params);
	}

	public void setViewWidth(int width)
	{
		ho.hoImgWidth = width;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.width = width;
		view.setLayoutParams(params);
	}

	public void setViewHeight(int height)
	{
		ho.hoImgHeight = height;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
	}

	public int handleRunObject()
	{
		return 0;
	}

	public void destroyRunObject(boolean bFast)
	{
	}

	public void pauseRunObject()
	{
	}

	public void continueRunObject()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	}

	public boolean condition(int num, CCndExtension cnd)
	{
		return false;
	}

	public void action(int num, CActExtension act)
	{
	}

	public CValue expression(int num)
	{
		return null;
	}

	public int getNumberOfConditions()
	{
		return 0;
	}
}
