/* Stand-in for the host runtime: its activity, which holds the frame and forwards the activity's events to the running objects. */
package Runtime;

import Application.CRunApp;
import Extensions.CRunViewExtension;
import RunLoop.CRun;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMFRuntime extends Activity
{
	public static MMFRuntime		inst;
	public CRunApp					app;
	private final Map<Integer, PermissionsResultAction>	permissionsActions	= new HashMap<Integer, PermissionsResultAction>();
	private final Set<String>							permissionsDenied	= new HashSet<String>();
	private int											permissionsRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
		app = new CRunApp();
		app.controlView = new FrameLayout(this);
		setContentView(app.controlView);
		app.run = new CRun(app);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		for (CRunViewExtension ext : app.run.extensions())
			ext.pauseRunObject();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (CRunViewExtension ext : app.run.extensions())
			ext.continueRunObject();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		for (CRunViewExtension ext : app.run.extensions())
			ext.onActivityResult(requestCode, resultCode, data);
	}

	public boolean hasPermissionGranted(String permission)
	{
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasManifestPermission(String permission)
	{
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
		} catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	// Refused before, and Android shows no rationale any more: it will not ask again
	public boolean hasPermissionBlocked(String permission)
	{
		return !hasPermissionGranted(permission) && permissionsDenied.contains(permission)
				&& !shouldShowRequestPermissionRationale(permission);
	}

	public void askForPermission(String[] permissions, PermissionsResultAction action)
	{
		permissionsActions.put(++permissionsRequest, action);
		requestPermissions(permissions, permissionsRequest);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		PermissionsResultAction action = permissionsActions.remove(requestCode);
		if (action == null)
			return;
		for (int i = 0; i < permissions.length; i++)
		{
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
			{
				permissionsDenied.add(permissions[i]);
				action.onDenied(permissions[i]);
				return;
			}
		}
		// an interrupted request comes back with no permission answered: it is refused
		if (permissions.length == 0)
			action.onDenied(null);
		else
			action.onGranted();
	}
}
