/*
 * Keeps a shared list of featured applications, seeded with four built-in entries, and refreshes
 * it on a timer from a backend feed. startUpdateTask creates an instance to capture the package
 * name, then schedules UpdateFeaturedAppsTask on a new Timer that runs at once and then once per
 * period. Each run downloads and parses the feed for the active site and language, starts every
 * icon download, and replaces the list only if all icons arrive; on any failure the previous list
 * stays. Every call to startUpdateTask starts another Timer thread with its own schedule.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.Autour;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.util.Debug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class DynamicAppUpdate {

	/**
	 * The task replaces this reference as a whole rather than editing the list, and volatile lets
	 * getFeaturedApplicationList on another thread see the new list once it is set.
	 */
	private static volatile List<FeaturedApplication> featuredApplicationList = new ArrayList<FeaturedApplication>();
	private String packageName;
	static {
		featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.example.museum_a&hl=en",
				"Museum A"));
		featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.example.museum_b&hl=en",
				"Museum B"));
		featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.example.museum_c&hl=en",
				"Museum C"));
		featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.example.museum_d&hl=en",
				"Museum D"));
	}
  
	public static List<FeaturedApplication> getFeaturedApplicationList() {
		return featuredApplicationList;
	}

	public DynamicAppUpdate (Autour autour) {
		this.packageName = autour.getPackageName();
	}
	public static void startUpdateTask(int updateInterval) {
		DynamicAppUpdate instance = new DynamicAppUpdate(Autour.getActivityContext());
		UpdateFeaturedAppsTask updatetask = instance.new UpdateFeaturedAppsTask();
		Timer timer = new Timer();
		timer.schedule(updatetask, 0, updateInterval);
	}
	
	public static void startUpdateTask() {
		DynamicAppUpdate instance = new DynamicAppUpdate(Autour.getActivityContext());
		UpdateFeaturedAppsTask updatetask = instance.new UpdateFeaturedAppsTask();
		Timer timer = new Timer();
		// The default period is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
		timer.schedule(updatetask, 0, 1000 * 60 * 60 * 24);
	}

	public class UpdateFeaturedAppsTask extends TimerTask {
		@Override
		public void run() {
			List<FeaturedApplication> localFeaturedApplicationList = null;
			try {
				String requestURL = String.format(Locale.US,
						Hosts.backend("https://services.vendor.example/api/1.0/featured?application_id=%s&language=%s&platform=android&bundle_id=%s"),
						Datastore.get_active_site().uid, Datastore.get_language(),
						packageName);
				Debug.print("Start Download Featured App Update: " + requestURL);

				// get() blocks the timer thread until the feed file is downloaded; a failed
				// download surfaces as ExecutionException, so the local list stays null.
				File featuredAppFile = Autour.getFileCache().downloadFile(requestURL, 0,
						0).get();
				localFeaturedApplicationList = Model.objectmapper.readValue(
						featuredAppFile,
						Model.objectmapper.getTypeFactory().constructCollectionType(
								List.class, FeaturedApplication.class));
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} 
			
			String appsNames = "";
			
			// Null here means the feed download or parse threw, so this run changes nothing.
			if (localFeaturedApplicationList != null) {
 
				List<Future<File>> downloadIconList = new ArrayList<Future<File>>(localFeaturedApplicationList.size());
				for (FeaturedApplication app : localFeaturedApplicationList) {
					downloadIconList.add(Autour.getFileCache().downloadFile(app.icon, 0, 0));
					appsNames += app.title + ",";
				}

				// Only switch to the new list once every icon has been downloaded
				int numberOfsuccessedIconDownloads = 0;
				for (Future<File> iconFile : downloadIconList) {
					try {
						if (iconFile.get() != null) {
							numberOfsuccessedIconDownloads++;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Stopping at the first failing icon keeps the count below the list size,
						// so the old list is kept.
						break;
					} 
				}

				// For example, 5 apps with 4 icons gives 4 != 5 and no swap, while an empty feed
				// gives 0 == 0 and replaces the list with an empty one.
				if (numberOfsuccessedIconDownloads == downloadIconList.size()) {
					featuredApplicationList = localFeaturedApplicationList;
				}

				Debug.print("Downloaded Featured Apps Names: " + appsNames
						+ "Number of icons Downlaod: " + numberOfsuccessedIconDownloads);
			}
		}
	}
}
