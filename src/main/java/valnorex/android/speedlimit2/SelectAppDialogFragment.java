/*
 * Builds a dialog that lists the installed applications by label, sorts four map and navigation
 * packages to the top, and saves the package the user taps under Constants.naviAppName in private
 * preferences. onCreateDialog fills localApps and the label array in the same sorted order, so the
 * index the click listener receives maps straight back to an entry in localApps. The show
 * overloads add the fragment in the caller's transaction and can commit while allowing state loss.
 */
package valnorex.android.speedlimit2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SelectAppDialogFragment extends DialogFragment  {

	/**
	 * Packages in this list sort ahead of all others, matched on the exact package name string.
	 */
	private List<String> mapsApp = Arrays.asList("ru.yandex.yandexmaps", "ru.yandex.yandexnavi",
			"com.google.android.apps.maps","ru.dublgis.dgismobile"); 
	
	/**
	 * Refilled on every onCreateDialog call. Its order must stay equal to the label array given to
	 * setItems, because the clicked index is looked up here.
	 */
	private List<AppInfo> localApps = null;

	/**
	 * Written by the three-argument show; mBackStackId keeps the identifier that the commit
	 * returns.
	 */
	boolean mRemoved;
	int mBackStackId;

	public static SelectAppDialogFragment newInstance() {
		SelectAppDialogFragment frag = new SelectAppDialogFragment();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		PackageManager p = getActivity().getPackageManager();

		List<ApplicationInfo> installedApps = p.getInstalledApplications(0);
		// Rebuilt from scratch each time the dialog is created, so a recreated dialog shows the
		// current set of installed apps.
		localApps = new ArrayList<AppInfo>();
		for (Iterator<ApplicationInfo> iterator = installedApps.iterator(); iterator
				.hasNext();) {
			ApplicationInfo applicationInfo = iterator.next();

			String packageId = applicationInfo.packageName;
			if (packageId != null) {
				AppInfo appInfo = new AppInfo();
				appInfo.setPackageName(packageId);
				// If the label lookup fails, the entry is still added, named by its package.
				try {
					Log.i(Constants.tag, packageId);
					
					CharSequence appName = p.getApplicationLabel(p.getApplicationInfo(
							packageId, PackageManager.GET_META_DATA));
					String name = appName.toString();
					
					Log.i(Constants.tag, name);
					
					appInfo.setName(name);
				} catch (android.content.pm.PackageManager.NameNotFoundException e) {
					appInfo.setName(packageId);
				}
				localApps.add(appInfo);
			}
		}
		
		// Map and navigation apps are listed first
		Collections.sort(localApps, new Comparator<AppInfo>() {
			// Example: Google Maps against an app labelled "Alarm" returns -1 because only the
			// left side is in mapsApp, so the map app goes first even though "Alarm" sorts earlier
			// by name. Two map apps, or two ordinary apps, are compared by label with
			// String.compareTo, which is case-sensitive, so "Zoom" sorts before "alarm".
			@Override
			public int compare(AppInfo lhs, AppInfo rhs) {
				String packageName1 = lhs.getPackageName();
				String packageName2 = rhs.getPackageName();
				String name1 = lhs.getName();
				String name2 = rhs.getName();
				
				if(mapsApp.contains(packageName1)){
					if(mapsApp.contains(packageName2)){
						return name1.compareTo(name2);
					}else{
						return -1;
					}
				}
				if(mapsApp.contains(packageName2)){
					return 1;
				}
				return name1.compareTo(name2);
			}
		});
		
		
		// Labels are copied in sorted order, so dialog row i is localApps.get(i).
		List<String> appName = new ArrayList<String>();
		for (Iterator<AppInfo> iterator = localApps.iterator(); iterator.hasNext();) {
			AppInfo appInfo = iterator.next();
			appName.add(appInfo.getName());
		}
		
		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.select_app).setItems(
				appName.toArray(new String[]{}), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Shows the chosen package name as a toast and then stores it. A setItems
						// dialog dismisses itself after the click.
						Toast.makeText(getActivity(),""+localApps.get(which).getPackageName(),Toast.LENGTH_LONG).show();
						saveNaviApp(localApps.get(which).getPackageName());
					}
				});

		// Create the AlertDialog object and return it
		return builder.create();
	}

	private void saveNaviApp(String naviAppName){
		// The preferences file is named by Constants.tag; StelsActivity and WaitingService read
		// the same key from the same file.
		SharedPreferences preferences = getActivity().getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Constants.naviAppName, naviAppName);
		editor.commit();
	}
	
	
	@Override
	public int show(FragmentTransaction transaction, String tag) {
		return show(transaction, tag, false);
	}
	/**
	 * Adds this fragment under the given tag and commits. When allowStateLoss is true it uses
	 * commitAllowingStateLoss, so committing after the host has saved its state does not throw.
	 * Returns the commit identifier, which is also kept in mBackStackId.
	 */
	public int show(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
		transaction.add(this, tag);
		mRemoved = false;
		mBackStackId = allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
		return mBackStackId;
	}
}
