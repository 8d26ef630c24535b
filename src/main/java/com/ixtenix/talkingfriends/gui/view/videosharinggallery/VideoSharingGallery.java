/*
 * Keeps one process-wide gallery holding three video lists (top, new, mine) and a blacklist of
 * video ids, and persists them as Gson JSON under fixed storage keys. Lists are filled either from
 * a stored 'videoLists' JSON document or from each list's own stored JSON, and blacklisted ids are
 * filtered out as they are loaded. Posted work runs in order on a single HandlerThread through
 * handler. The loads, saveLists and addToMyList synchronize on lock. listsLoaded reports whether
 * the last load got through.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.Gson;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSharingGallery {
	private static final String PREF_MY_GALLERY_LIST = "myGalleryList";
	private static final String PREF_NEW_GALLERY_LIST = "newGalleryList";
	private static final String PREF_TOP_GALLERY_LIST = "topGalleryList";
	private static final String PREF_GALLERY_BLACKLIST = "galleryBlacklist";

	private List<VideoSharingGalleryObject> topList = Collections.synchronizedList(new LinkedList<VideoSharingGalleryObject>());
	private List<VideoSharingGalleryObject> newList = Collections.synchronizedList(new LinkedList<VideoSharingGalleryObject>());
	private List<VideoSharingGalleryObject> myList = Collections.synchronizedList(new LinkedList<VideoSharingGalleryObject>());
	private Hashtable<String, String> blacklist = new Hashtable<String, String>();

	private Object lock = new Object();

	private static VideoSharingGallery instance;

	/**
	 * handlerThread is declared further down, but as a field initializer it is already set when
	 * this body runs. The thread must be started before getLooper, which waits until its looper
	 * exists, so every later post runs on this one thread.
	 */
	private VideoSharingGallery() {
		handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
	}

	public static synchronized VideoSharingGallery getInstance() {
		if (instance == null) {
			instance = new VideoSharingGallery();

			TalkingFriendsApplication.prefToData(TalkingFriendsApplication.getMainActivity(), PREF_TOP_GALLERY_LIST);
			TalkingFriendsApplication.prefToData(TalkingFriendsApplication.getMainActivity(), PREF_NEW_GALLERY_LIST);
			TalkingFriendsApplication.prefToData(TalkingFriendsApplication.getMainActivity(), PREF_MY_GALLERY_LIST);
			TalkingFriendsApplication.prefToData(TalkingFriendsApplication.getMainActivity(), PREF_GALLERY_BLACKLIST);
		}

		return instance;
	}

	/**
	 * Cleared at the start of each load and set only when a load reaches its end, so an early
	 * return leaves it false.
	 */
	private boolean listsLoaded = false;

	private HandlerThread handlerThread = new HandlerThread("VideoSharingGalleryThread");
	private Handler handler;

	public void loadVideoList(final Context context) {
		handler.post(new Runnable() {
			public void run() {
				synchronized(lock) {
					loadVideoListInternal(context);
				}
			};
		});
	}

	/**
	 * Only when the document has both newList and topList does it refill those two lists, mark
	 * them loaded and store each under its own key. A null string, bad JSON or a missing key
	 * returns with listsLoaded still false.
	 */
	private void loadVideoListInternal(final Context context) {
		listsLoaded = false;

		JSONObject videoListObject;
		try {
			String jsonString = Util.retrieveData(context, "videoLists");
			if (jsonString == null) {
				Logger.warning("'videoLists' from retrieveData() is null");
				return;
			}

			videoListObject = new JSONObject(jsonString);
		} catch (Exception e) {
			Logger.error(e.getMessage());
			return;
		}

		if (videoListObject.has("newList") && videoListObject.has("topList")) {

			try {
				JSONArray jsonArray = videoListObject.getJSONArray("newList");
				loadList(jsonArray, newList);

				jsonArray = videoListObject.getJSONArray("topList");
				loadList(jsonArray, topList);
			} catch (JSONException e) {
				Logger.error(e.getMessage());
				return;
			}

			listsLoaded = true;

			saveList(PREF_TOP_GALLERY_LIST, topList);
			saveList(PREF_NEW_GALLERY_LIST, newList);
		}
	}

	/**
	 * Clears the target, then adds each entry whose id is not blacklisted. Entries that fail
	 * validation come back null and are skipped. A JSONException stops at that index, keeps the
	 * entries added before it and returns false.
	 */
	private boolean loadList(JSONArray jsonArray, List<VideoSharingGalleryObject> list) {
		list.clear();

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				VideoSharingGalleryObject galleryObject = VideoSharingGalleryObject.parseJSONVideoListObject(jsonObject);

				if (galleryObject != null) {
					if (blacklist != null) {
						if (blacklist.get(galleryObject.getVideoId()) == null) {
							list.add(galleryObject);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.error(e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs in order with other posted work on the gallery thread, but unlike the posted loads it
	 * does not take lock.
	 */
	public void saveListAsync(final String preferencesKey, final List<VideoSharingGalleryObject> list) {
		handler.post(new Runnable() {
			public void run() {
				saveList(preferencesKey, list);
			};
		});
	}

	/**
	 * Resetting impressionShown changes the live objects in the list, not only the saved copy. A
	 * write IOException is only printed.
	 */
	private void saveList(String preferencesKey, List<VideoSharingGalleryObject> list) {
		Gson gson = new Gson();
		VideoSharingGalleryObject[] array = new VideoSharingGalleryObject[list.size()];
		for (int i = 0; i < list.size(); i++) {
			array[i] = list.get(i);
			array[i].setImpressionShown(false);
		}

		String jsonString = gson.toJson(array, VideoSharingGalleryObject[].class);

		try {
			Util.storeData(TalkingFriendsApplication.getMainActivity(), preferencesKey, jsonString);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing first means a missing key, a read failure or unparsable JSON leaves the list empty.
	 * Entries that are null, have no videoId or are blacklisted are dropped.
	 */
	private void loadList(String preferencesKey, List<VideoSharingGalleryObject> list) {
		list.clear();

		String jsonData = null;
		try {
			jsonData = Util.retrieveData(TalkingFriendsApplication.getMainActivity(), preferencesKey);
		} catch (IOException e) { }

		if (jsonData == null) {
			return;
		} else {
			Gson gson = new Gson();
			VideoSharingGalleryObject[] array = null;

			try {
				array = gson.fromJson(jsonData, VideoSharingGalleryObject[].class);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			if (array == null) {
				return;
			}

			for (VideoSharingGalleryObject objectElement : array) {
				if (objectElement != null) {
					if (objectElement.getVideoId() != null) {
						if (blacklist == null || blacklist.get(objectElement.getVideoId()) == null) {
							list.add(objectElement);
						}
					}
				}
			}
		}
	}

	/**
	 * Only the values are written, as a JSON string array. This restores correctly because
	 * addToBlacklist and loadHashtable store each id as both key and value.
	 */
	private void saveHashtable(String preferencesKey, Hashtable<String, String> blacklist) {
		Gson gson = new Gson();
		String[] array = new String[blacklist.size()];
		int i = 0;
		for (String element: blacklist.values()) {
			array[i++] = element;
		}

		String jsonString = gson.toJson(array, String[].class);

		try {
			Util.storeData(TalkingFriendsApplication.getMainActivity(), preferencesKey, jsonString);
		} catch (IOException e) { }
	}

	/**
	 * Clears the table first, so a missing key leaves an empty blacklist, then maps each saved id
	 * to itself.
	 */
	private void loadHashtable(String preferencesKey, Hashtable<String, String> blacklist) {
		blacklist.clear();

		String jsonData = null;
		try {
			jsonData = Util.retrieveData(TalkingFriendsApplication.getMainActivity(), preferencesKey);
		} catch (IOException e) { }

		if (jsonData == null) {
			return;
		} else {
			Gson gson = new Gson();
			String[] array = gson.fromJson(jsonData, String[].class);
			if (array == null) {
				return;
			}

			for (String element : array) {
				blacklist.put(element, element);
			}
		}
	}

	/**
	 * Writes synchronously on the caller's thread while holding lock, so it cannot interleave with
	 * a posted load.
	 */
	public void saveLists() {
		synchronized (lock) {
			saveHashtable(PREF_GALLERY_BLACKLIST, blacklist);
			saveList(PREF_TOP_GALLERY_LIST, topList);
			saveList(PREF_NEW_GALLERY_LIST, newList);		
			saveList(PREF_MY_GALLERY_LIST, myList);
		}
	}

	public void loadListsAsync() {
		handler.post(new Runnable() {
			public void run() {
				synchronized (lock) {
					loadLists();
				}
			};
		});
	}

	/**
	 * The blacklist is loaded first so the list loads that follow can filter against it.
	 */
	private void loadLists() {
		listsLoaded = false;
		loadHashtable(PREF_GALLERY_BLACKLIST, blacklist);
		loadList(PREF_TOP_GALLERY_LIST, topList);
		loadList(PREF_NEW_GALLERY_LIST, newList);
		loadList(PREF_MY_GALLERY_LIST, myList);
		listsLoaded = true;
	}

	/**
	 * New items go to the front so the latest addition comes first. contains uses equals, which
	 * VideoSharingGalleryObject does not define, so only the same instance counts as a duplicate
	 * and returns false.
	 */
	public boolean addToMyList(VideoSharingGalleryObject object) {
		synchronized (lock) {
			if (!myList.contains(object)) {
				myList.add(0, object);

				return true;
			}
		}

		return false;
	}

	/**
	 * Filtering only happens on later loads: items already in the lists stay until reloaded, and
	 * the entry is persisted only when saveLists runs.
	 */
	public void addToBlacklist(String videoId) {
		blacklist.put(videoId, videoId);
	}

	/**
	 * Returns the live synchronized list, not a copy. Iterating it still needs a synchronized
	 * block on the list itself.
	 */
	public List<VideoSharingGalleryObject> getTopList() {
		return topList;
	}

	public List<VideoSharingGalleryObject> getNewList() {
		return newList;
	}

	public List<VideoSharingGalleryObject> getMyList() {
		return myList;
	}

	public Hashtable<String, String> getBlacklist() {
		return blacklist;
	}

	public boolean isListsLoaded() {
		return listsLoaded;
	}
}
