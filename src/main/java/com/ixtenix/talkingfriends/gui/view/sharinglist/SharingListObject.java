package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Pair;

import com.google.gson.Gson;
import com.ixtenix.funnetworks.util.Logger;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Sharing Lists Object. Contains a list of packages, a list of text parameters and a name of sharing list.
 * 
 */
public class SharingListObject {

	private static final String TAG = SharingListObject.class.getSimpleName();
	
	
	
	/**
	 * packageNames and parameters are parallel: index i of each comes from the same input line,
	 * and filterByIntentsList reads them in step.
	 */
	private LinkedList<String> packageNames = new LinkedList<String>();
	private LinkedList<String> parameters = new LinkedList<String>();
	private String groupID;
	/**
	 * IDs that appear in the fallback arrays without a package. Such entries carry a null package.
	 */
	public static final String HARDCODED_GALLERY = "GALLERY";
	public static final String HARDCODED_MMS	 = "MMS";
	public static final String HARDCODED_RINGTONE = "RINGTONE";
		
	public SharingListObject(String groupID) {
		this.groupID = groupID;
	}
	
	/**
	 * Generate a list of sharing list objects from a given input. Input should be in the format:
	 *  id:package:parameter. The package is optional, leaving an empty string or ommitting it. 
	 *  The parameter is also optional, could be the same as the ID or something else
	 *  Example: APS:com.ixtenix.tomsapartment:LOL, GP
	 *  Lines with any other number of fields are skipped.
	 * @param input String array containing information about each group
	 * @return list of sharing list objects
	 */
	public static LinkedList<SharingListObject> parseInput(String[] input) {
		LinkedList<SharingListObject> result = new LinkedList<SharingListObject>();
		
		for (String line : input){
			String uid = null;	//unique id
			String packn = null;//package name
			String param = null;//parameter
			
			// split drops trailing empty strings, so "ID:" and "ID::" give one field, "ID::P"
			// gives three with an empty package, and ":" gives none and is skipped.
			String[] fields = line.split(":");
			
			switch(fields.length) {
				// One field: a hardcoded entry with null package and parameter.
				case 1: uid = fields[0];
						break;
				case 2: uid = fields[0];
						packn = fields[1];
						break;
				case 3: uid = fields[0];
						packn = fields[1];
						// An empty package becomes null, so in filtering it behaves like a
						// hardcoded entry.
						if (packn==null||packn.equals(""))
							packn = null;
						param = fields[2];
						break;
				default:
						 continue;
			}
			SharingListObject sharingList = null;
			
			//If we already created a sharinglist with the same uid use that one
			for(SharingListObject listObj : result){
				// IDs group case-insensitively, and the first spelling seen is kept as the group
				// ID.
				if (listObj.getGroupID().equalsIgnoreCase(uid)){
					sharingList = listObj;
					break;
				}		
			}
			
			//Create a new Sharing List Object
			if (sharingList==null)
				sharingList = new SharingListObject(uid);
			
			//Set the package name
			sharingList.addPackageName(packn);
			
			//Add the parameter
			sharingList.addParameter(param);
			// Runs for found groups too, so a group appears once per line: "A:p1","A:p2" gives two
			// references to one object holding both packages.
			result.add(sharingList);
		}
		return result;
	}

	/**
	 * Loads and parses grid data for Image sharing. If not found uses fallback value.
	 * @param prefs The shared preferences.
	 * @return LinkedList<SharingListObject>
	 */
	public static LinkedList<SharingListObject> getImageListFromGridDataOrUseFallback(SharedPreferences prefs){
		// Both image getters read this key and differ only in fallback.
		String imageKey = "androidImageShare";
		return getListFromGridDataOrUseFallback(prefs, imageKey, SharingListObject.IMAGE_SHARING_PACKAGES);
	}
	
	/**
	 * Loads and parses grid data for Image sharing. If not found uses fallback value.
	 * Returns sharing list specifically for Icon display.
	 * @param prefs The shared preferences.
	 * @return LinkedList<SharingListObject>
	 */
	public static LinkedList<SharingListObject> getImageIconsListFromGridDataOrUseFallback(SharedPreferences prefs){
		String imageKey = "androidImageShare";
		return getListFromGridDataOrUseFallback(prefs, imageKey, SharingListObject.IMAGE_SHARING_ICONS_PACKAGES);
	}
	
	/**
	 * Loads and parses grid data for Video sharing. If not found uses fallback value.
	 * @param prefs The shared preferences.
	 * @return LinkedList<SharingListObject>
	 */
	public static LinkedList<SharingListObject> getVideoListFromGridDataOrUseFallback(SharedPreferences prefs){
		String videoKey = "androidVideoShare";
		return getListFromGridDataOrUseFallback(prefs, videoKey, SharingListObject.VIDEO_SHARING_PACKAGES);
	}
	
	/**
	 * Loads and parses grid data for Link sharing. If not found uses fallback value.
	 * @param prefs The shared preferences.
	 * @return LinkedList<SharingListObject>
	 */
	public static LinkedList<SharingListObject> getLinksListFromGridDataOrUseFallback(SharedPreferences prefs){
		String linkKey = "androidLinkShare";
		return getListFromGridDataOrUseFallback(prefs, linkKey, SharingListObject.LINK_SHARING_PACKAGES);
		
	}
	
	/**
	 * Loads and parses grid data for Invite sharing. If not found uses fallback value.
	 * @param prefs The shared preferences.
	 * @return LinkedList<SharingListObject>
	 */
	public static LinkedList<SharingListObject> getInviteListFromGridDataOrUseFallback(SharedPreferences prefs){
		String inviteKey = "androidInviteShare";
		return getListFromGridDataOrUseFallback(prefs, inviteKey, SharingListObject.INVITE_SHARING_PACKAGES);
		
	}
	
	/**
	 * Method used to get the sharing objects
	 * @param prefs
	 * @param key
	 * @param fallback
	 * @return
	 */
	public static LinkedList<SharingListObject> getListFromGridDataOrUseFallback(SharedPreferences prefs, String key, String[] fallback){
		// try to get info from gird data
		try {
			// get json
		    String jsonGridData = prefs.getString(key, null);
		    
		    // parse json
		    String[] androidDefaultShare = new Gson().fromJson(jsonGridData, String[].class);
		    
		    // A missing key gives null JSON, which Gson turns into null, so the fallback is used.
		    if (androidDefaultShare != null) {
		        return parseInput(androidDefaultShare);
		    }
		    else {
                return parseInput(fallback);
		    }
	        
		} catch (Exception e) {
			// Malformed JSON, a null prefs, or a null element in the stored array (split throws)
			// all land here. Callers always get a list.
			Logger.error(TAG, "", e);
			return parseInput(fallback);
		}

	}
	
	
	/**
	 * Parse a sharing lists array depending on an Intent
	 * @param sharingList The list which contains all the sharing lists
	 * @param intent The intent which describes what the user does
	 * @param pkm Package manager
	 * @return A list of package names, optional parameters and resolveinfo that can be used in a intent chooser
	 */
	public static LinkedHashMap<Pair<String,String>,ResolveInfo> filterByIntent(LinkedList<SharingListObject> sharingList, 
			Intent intent, PackageManager pkm){
		
		// Flags 0: the plain list of activities that accept this intent.
		List<ResolveInfo> availableApps = pkm.queryIntentActivities(intent, 0);
		return filterByIntentsList(sharingList, availableApps);
		
	}
	
	/**
	 * Maps (groupID, parameter) to the matching ResolveInfo in sharingList order, with at most one
	 * entry per ID. Within a group, the first listed package that is installed wins. A null value
	 * marks a packageless entry.
	 */
	public static LinkedHashMap<Pair<String,String>,ResolveInfo> filterByIntentsList(LinkedList<SharingListObject> sharingList,
			List<ResolveInfo> infos) {
		
		LinkedHashMap<Pair<String, String>, ResolveInfo> combinations = 
			new LinkedHashMap<Pair<String, String>, ResolveInfo>();
		// Holds IDs already placed. contains is case-sensitive, unlike the grouping in parseInput.
		LinkedList<String> lolollol = new LinkedList<String>();
		
		//For each sharing list object
		sharingListLoop:
		for (SharingListObject list : sharingList) {

			//string comparison, so we skip the dupe IDs
			if (lolollol.contains(list.getGroupID()) || (list.getGroupID() == null || list.getGroupID().equals(""))){
				// Skips IDs already placed and IDs that are null or empty. Repeated references
				// from parseInput end here once their group matched.
				continue;
			}
			
			//For each package of the sharing list object
			for (int i = 0 ; i < list.getPackageNames().size() ; i++) {
				
				String pakk = list.getPackageNames().get(i);
				// Needs a parameter for every package index. A null parameter becomes "" in the
				// key.
				String param = list.getParameters().get(i);
				if (param == null) {
					param = "";
				}
				
				//we check if our intent has a package that matches this package 
				for(ResolveInfo resolveInfo : infos) {
					
				//if package name is null its the hardcoded id, so it will work
					if (pakk == null) {
						// This check sits inside the ResolveInfo loop, so a packageless entry is
						// added only when infos is non-empty.
						Pair<String, String> key = new Pair<String, String>(list.getGroupID(), param);
						combinations.put(key, null);
						lolollol.add(list.getGroupID());
						
						//stop checking, we found it
						continue sharingListLoop;
					}
					
					// Case-insensitive. If a package has several matching activities, the first in
					// infos is used.
					if (pakk.equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
						Pair<String, String> key = new Pair<String, String>(list.getGroupID(), param);
						combinations.put(key, resolveInfo);
						lolollol.add(list.getGroupID());
						//stop checking, we found it
						continue sharingListLoop;
					}
				}
			} //package loop
		} //sharing list loop
		
		return combinations;
	}
	
	/**
	 * Checks if provided ID is hardcoded one. Hadcoded were: RINGTONE, MMS and GALLERY.
	 * @param ID id string that needs to be checked.
	 * @return returns true if hardcoded, false if not.
	 */
	public static boolean isHardcodedID(String ID){
		// True for any ID with no ':' and also for "ID:", since trailing empties drop. It is not
		// limited to the three constants, and a null ID throws.
		String[] fields = ID.split(":");
		if (fields.length == 1) return true;
		else return false;
	}
	
	public void addPackageName(String appName) {
		this.packageNames.add(appName);
	}
	
	public void addParameter(String param) {
		this.parameters.add(param);
	}
	
	public String getGroupID() {
		return groupID;
	}
	
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	/**
	 * Returns the live list. Edits change this object.
	 */
	public LinkedList<String> getPackageNames() {
		return packageNames;
	}

	/**
	 * Replaces one of the parallel lists. It must keep the same length as parameters.
	 */
	public void setPackageNames(LinkedList<String> packageNames) {
		this.packageNames = packageNames;
	}

	public LinkedList<String> getParameters() {
		return parameters;
	}

	public void setParameters(LinkedList<String> parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Test function for the sharing lists
	 */
	public static LinkedList<SharingListObject> getTestList() {
		
		return parseInput(VIDEO_SHARING_PACKAGES);
	}
	
	/**
	 * Entries are "ID" or "ID:package". Order sets display order and package preference within an
	 * ID. The bare "MMS" comes after the MMS packages, so it matches only when none of them is
	 * installed.
	 */
	public static final String[] IMAGE_SHARING_PACKAGES = new String[] {
				 "GALLERY",
				 "GMAIL:com.google.android.gm", "MAIL:com.android.email", "MAIL:com.htc.android.mail", 
				 "MAIL:com.amazon.email", "MAIL:com.motorola.blur.email", 
				 "FB:com.facebook.katana", "TW:com.twitter.android",
				 "GPLUS:com.google.android.apps.plus", "WA:com.whatsapp",
				 "KT:com.kakao.talk", "CYW:com.btb.minihompy", "SW:com.sina.weibo", 
				 "TC:com.tencent.WBlog", "VR:com.viber.voip", "QZ:com.qzone",
				 
				 "MMS:com.android.mms", "MMS:com.sonyericsson.conversations", 
				 "MMS:com.motorola.blur.conversations", "MMS:com.motorola.messaging", 
				 "MMS:com.sec.android.mms.kor", "MMS:com.sec.mms",  "MMS"
			     };
			
	//Contains ONLY the packages that appear in icons view.
	public static final String[] IMAGE_SHARING_ICONS_PACKAGES = new String[] {
				 "FB:com.facebook.katana", "TW:com.twitter.android",
				 "GPLUS:com.google.android.apps.plus", "WA:com.whatsapp",
				 "KT:com.kakao.talk", "CYW:com.btb.minihompy", "SW:com.sina.weibo", 
				 "TC:com.tencent.WBlog", "QZ:com.qzone", "GMAIL:com.google.android.gm", "MAIL:com.android.email", "MAIL:com.htc.android.mail", 
				 "MAIL:com.amazon.email", "MAIL:com.motorola.blur.email", "VR:com.viber.voip", "GALLERY"
			     };
	
	/**
	 * Private, so it is reachable only through getVideoListFromGridDataOrUseFallback and
	 * getTestList.
	 */
	private static final String[] VIDEO_SHARING_PACKAGES = new String[] {
				 "GALLERY",
				 "GMAIL:com.google.android.gm", "MAIL:com.android.email", "MAIL:com.htc.android.mail", 
				 "MAIL:com.amazon.email", "MAIL:com.motorola.blur.email",  
				 
				 "MMS:com.android.mms", "MMS:com.sonyericsson.conversations", 
				 "MMS:com.motorola.blur.conversations", "MMS:com.motorola.messaging", 
				 "MMS:com.sec.android.mms.kor","MMS", "RINGTONE", 
				 "FBMSGR:com.facebook.orca", "WA:com.whatsapp", "KT:com.kakao.talk", 
				 "YK:com.youku.phone", "YK:com.youku.phone.samsung.market",
				 "TW:com.seesmic.pro", "TW:com.seesmic", "TW:com.twidroid", "TW:jp.r246.twicca", "TW:com.twitvid.android", 
				 "VR:com.viber.voip", "FB:com.facebook.katana", "YT:com.google.android.youtube", "GPLUS:com.google.android.apps.plus" 
			     };
	
	private static final String[] LINK_SHARING_PACKAGES = new String[] {
				 "GMAIL:com.google.android.gm", "MAIL:com.android.email", "MAIL:com.htc.android.mail", 
				 "MAIL:com.amazon.email", "MAIL:com.motorola.blur.email", "FB:com.facebook.katana",
				 "TW:com.twitter.android", "TW:com.seesmic.pro", "TW:com.seesmic", 
				 "TW:com.twidroid", "TW:jp.r246.twicca", "TW:com.twitvid.android", 
				 "GPLUS:com.google.android.apps.plus", "KT:com.kakao.talk", "CYW:com.btb.minihompy", 
				 "RR:com.renren.mobile.android", "WA:com.whatsapp"
				 
			     };
	
	/**
	 * The trailing comma in the initializer adds no element.
	 */
	private static final String[] INVITE_SHARING_PACKAGES = new String[] {
		 "MMS:com.android.mms", "MMS:com.sonyericsson.conversations", 
		 "MMS:com.motorola.blur.conversations", "MMS:com.motorola.messaging", 
		 "MMS:com.sec.android.mms.kor", "FB:com.facebook.katana",
		 "TW:com.twitter.android", "TW:com.seesmic.pro", "TW:com.seesmic", 
		 "TW:com.twidroid", "TW:jp.r246.twicca", "TW:com.twitvid.android", 
		 "GPLUS:com.google.android.apps.plus", "KT:com.kakao.talk",  
		 "SW:com.sina.weibo", "WC:com.tencent.mm", "TC:com.tencent.WBlog", 
		 "QZ:com.qzone", "RR:com.renren.mobile.android", "CYW:com.btb.minihompy",
		 "WA:com.whatsapp",
		 "GMAIL:com.google.android.gm", "MAIL:com.android.email", "MAIL:com.htc.android.mail", 
		 "MAIL:com.amazon.email", "MAIL:com.motorola.blur.email", 
	     };
}
