/*
 * Shows a full-screen gallery of three video lists (top, new and the user's liked list), inflated
 * into a host container of an Activity, with one ListView per list whose adapter reads whichever
 * list is currently selected. showViewInternal inflates the layout and wires the tab buttons, a
 * ViewHandler and the three ListViews, then switchToList picks the visible one; hideViewInternal
 * tears the layout down and queues background work that saves the lists, prunes the thumbnail
 * cache and uploads pending rating and report events. Rows load thumbnails on the QueueDispatcher
 * thread, from the disk cache or the network, and hand results back through View.post. Tapping a
 * row opens the video in another activity; when it returns, onActivityResult opens the rating
 * controls on that row and may show a promo dialog. Rating and reporting change the shared
 * VideoSharingGallery lists and eventReportsTable, which is cleared only after an upload answered
 * with HTTP 200.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.ViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.ui.event.DelayedButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ViewHandler;
import com.ixtenix.util.Util;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VideoSharingGalleryView extends ViewHelper {
	
	public static final String TAG = VideoSharingGalleryView.class.getName();
	public static final int REQUEST_CODE = 9384;
	public static final int REQUEST_CODE_PROMO = 6548;
	/**
	 * The report button must be held this many milliseconds (3000, so 3 seconds) before the
	 * confirmation dialog appears; a shorter press shows a hint that quotes the value divided by
	 * 1000.
	 */
	private static final long REPORT_BUTTON_MIN_PRESSED_TIME = 3000;
	/**
	 * These three indexes are what switchToList and removeImage switch on; each selects one of the
	 * shared lists and its ListView.
	 */
	private static final int VIDEO_LIST_INDEX_TOP = 0;
	private static final int VIDEO_LIST_INDEX_NEW = 1;
	private static final int VIDEO_LIST_INDEX_MY = 2;
	private static final int TEXT_COLOR_NOT_SELECTED = 0xff333333;
	private static final int TEXT_COLOR_SELECTED = 0xffffffff;
	private static final int GALLERY_ITEM_COLOR_NOT_SELECTED = 0xff000000;
	private static final int GALLERY_ITEM_COLOR_SELECTED = 0xff1f3c4c;
	private static final String YOUTUBE_APP_LINK = "vnd.youtube:";
	private static final String YOUTUBE_WEB_LINK = "http://m.youtube.com/watch?v=";
	
	/**
	 * Thumbnail cache directory; each cached file is named by its video id alone, which is what
	 * lets deleteUnusedCacheThumbnails match files against list entries.
	 */
	private static String pathToVideoGalleryThumbnailCaches = TalkingFriendsApplication.getPathToApplicationDir()+"files/cache/";
	/**
	 * Static and false at start, so a missing YouTube app falls straight through to the browser;
	 * when true, the user is asked once and the flag is reset to false.
	 */
	private static boolean askToPlayInBrowser = false;
	/**
	 * Shared formatter for view counts, using the default locale's number grouping.
	 */
	private static DecimalFormat decimalFormat = new DecimalFormat();
	
	private Activity main;
	private int includeID;
	
	private LayoutInflater linearInflater;
	private ViewHandler viewHandler;
	private Runnable onHideCleanupRunnable;
	private TextView buttonTop;
	private TextView buttonNew;
	private ImageView buttonLike;
	/**
	 * Index of the selected list; row loaders capture its value when the row is built, so a failed
	 * thumbnail is removed from the list it was shown in even if the user has since switched tabs.
	 */
	private int currentlySelectedListIndex;
	/**
	 * The single list all three adapters read from; it is replaced only by switchToList(List).
	 */
	protected List<VideoSharingGalleryObject> currentlySelectedList;
	/**
	 * Row whose rating panel is open; newlySelectedListItem is the row last tapped, and
	 * showRatingView promotes it to current when the video activity returns.
	 */
	protected View currentlySelectedListItem;
	protected View newlySelectedListItem;
	protected ListView currentVideoListView;
	private ListView topListView;
	private ListView newListView;
	private ListView myListView;
	/**
	 * Recently bound thumbnails, kept to at most one more entry than the visible children of the
	 * current list.
	 */
	protected LinkedList<ImageView> lastFewShownImages = new LinkedList<ImageView>();
	/**
	 * Pending events keyed by video id; a video has one report that collects up, down and
	 * offensive marks until sendRESTEventReports gets a 200 and clears the table.
	 */
	protected Hashtable<String, JSONVideoGalleryEventReport> eventReportsTable = new Hashtable<String, JSONVideoGalleryEventReport>();
	private AlertDialog alertDialog;
	/**
	 * Per-video result of checking whether the remote thumbnail still exists; later rows for the
	 * same id reuse the stored answer instead of asking the server again.
	 */
	private Hashtable<String, Boolean> thumbnailCheckedTable;
	/**
	 * Counts row taps since the gallery was last opened; showViewInternal resets it to zero.
	 */
	protected int flurryVideosWatchedCounter;
	private MainProxy mainProxy;
	
	public VideoSharingGalleryView(Activity main, int includeID) {
		super();
		this.main = main;
		this.includeID = includeID;
		linearInflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbnailCheckedTable = new Hashtable<String, Boolean>();
		flurryVideosWatchedCounter = 0;
		mainProxy = TalkingFriendsApplication.getMainActivity();
		// Loading starts here because showViewInternal refuses to open until VideoSharingGallery
		// reports the lists as loaded.
		VideoSharingGallery.getInstance().loadListsAsync();
	}
	
	
	// ------------------------------------------------------------------------
	//  Initialization
	// ------------------------------------------------------------------------
	
	private void initButtons() {
		// Each tab calls switchToList with its index; these listeners need mainView already
		// inflated, so this method runs only from showViewInternal after inflation.
		ButtonOnActionTouchListener buttonClickListenerTop = new ButtonOnActionTouchListener() {
			
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				switchToList(VIDEO_LIST_INDEX_TOP);
			}
			
		};
		buttonTop = (TextView) mainView.findViewById(R.id.videoGalleryTopButtonText);
		buttonTop.setOnTouchListener(buttonClickListenerTop);
		// The tab's width is forced to its background drawable's intrinsic width so the text view
		// matches its image.
		if (buttonTop.getLayoutParams() != null) {
			buttonTop.getLayoutParams().width = buttonTop.getBackground().getIntrinsicWidth();
		}
		ButtonOnActionTouchListener buttonClickListenerNew = new ButtonOnActionTouchListener() {
			
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				switchToList(VIDEO_LIST_INDEX_NEW);
			}
			
		};
		buttonNew = (TextView) mainView.findViewById(R.id.videoGalleryNewButtonText);
		buttonNew.setOnTouchListener(buttonClickListenerNew);
		if (buttonNew.getLayoutParams() != null) {
			buttonNew.getLayoutParams().width = buttonNew.getBackground().getIntrinsicWidth();
		}
		ButtonOnActionTouchListener buttonClickListenerLike = new ButtonOnActionTouchListener() {
			
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				switchToList(VIDEO_LIST_INDEX_MY);
			}
			
		};
		buttonLike = (ImageView) mainView.findViewById(R.id.videoGalleryThumbsUpImageButton);
		buttonLike.setOnTouchListener(buttonClickListenerLike);
		
		ImageView closeButton = (ImageView) mainView.findViewById(R.id.videoGalleryCloseButton);
		closeButton.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				hideView();
			}
		});
	}
	
	/**
	 * Configures one ListView and gives it an adapter over the shared currentlySelectedList field,
	 * so all three adapters show the same data and only visibility tells them apart. As a side
	 * effect it points currentVideoListView at this view; switchToList later resets that field.
	 */
	private ListView initListView(int listViewId) {
		currentVideoListView = (ListView) mainView.findViewById(listViewId);
		currentVideoListView.setFastScrollEnabled(true);
		currentVideoListView.setSmoothScrollbarEnabled(true);
		currentVideoListView.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				// When a row is recycled its object is marked invisible, its thumbnail dropped and
				// the row set GONE; pending loaders check that GONE state and skip work or recycle
				// their bitmap.
				if (view != null) {
					if (view.getTag() != null)
						((VideoSharingGalleryObject)view.getTag()).setVisible(false);
					if (view.findViewById(R.id.videoGalleryObjectThumbnail) != null) {
						((ImageView)view.findViewById(R.id.videoGalleryObjectThumbnail)).setImageDrawable(null);
						view.findViewById(R.id.videoGalleryObjectThumbnail).destroyDrawingCache();
					}
					view.destroyDrawingCache();
					view.setVisibility(View.GONE);
				}
			}
		});
		BaseAdapter adapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getRowView(position);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return currentlySelectedList.get(position);
			}
			
			@Override
			public int getCount() {
				// Before any list is chosen the field is null and the adapter reports zero rows.
				if (currentlySelectedList != null) {
					Logger.debug(currentlySelectedList.size()+"");
					return currentlySelectedList.size();
				} else {
					Logger.debug("0 (null)");
					return 0;
				}
			}
		};
		currentVideoListView.setAdapter(adapter);
		return currentVideoListView;
	}

	private void initViewHandler() {
		// The handler is built once and reused over every show and hide cycle; its flags are reset
		// in showView.
		if (viewHandler == null) {
			viewHandler = new ViewHandler() {
				
				@Override
				public boolean onResume() {
					// A new intent closes the gallery; any other resume means the user came back
					// from another activity, so hideView will later call hardResume instead of
					// softResume.
					if (mainProxy.isGotNewIntent()) {
						VideoSharingGalleryView.this.hideView();
						return true;
					}
					externalAppLaunched = true;
					return false;
				}
				
				@Override
				public boolean onPause() {
					if (alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
					// Returns true only for the first pause after showView; later pauses return
					// false.
					if (activityAlreadyPaused) {
						return false;
					} else {
						activityAlreadyPaused = true;
						return true;
					}
				}
				
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					boolean intercepted = false;
					// Coming back from a video opens the rating panel and possibly the promo; the
					// result is true only for request codes other than REQUEST_CODE and
					// REQUEST_CODE_PROMO.
					if (REQUEST_CODE == requestCode) {
						showRatingView();
						showPromoDialogOnVideoEnd();
					} else if (REQUEST_CODE_PROMO != requestCode) {
						intercepted = true;
					}
					return intercepted;
				}
				
				@Override
				public boolean onBackPressed() {
					return VideoSharingGalleryView.this.hideView();
				}
				
				@Override
				public boolean isViewVisible() {
					return mainView.isShown();
				}
				
				@Override
				public void showView() {
					super.showView();
					externalAppLaunched = false;
					activityAlreadyPaused = false;
					mainProxy.softPause();
					mainProxy.registerViewHandler(this);
				}
				
				@Override
				public void hideView() {
					super.hideView();
					// When a new intent arrived no resume is called here; otherwise a hard resume
					// follows an external app and a soft resume follows a plain close.
					if (!mainProxy.isGotNewIntent()) {
						if (externalAppLaunched)
							mainProxy.hardResume();
						else
							mainProxy.softResume();
					}
					mainProxy.unregisterViewHandler(this);
				}
			};
		}
	}
	
	// ------------------------------------------------------------------------
	//  Views
	// ------------------------------------------------------------------------
	
	protected synchronized View getRowView(int position) {
		if (currentVideoListView == null) {
			return new View(main);
		}
		if (currentlySelectedList == null || position >= currentlySelectedList.size()) {
			currentVideoListView.invalidateViews();
			return new View(main);
		}
		final VideoSharingGalleryObject galleryObject = currentlySelectedList.get(position);
		View view;
		view = linearInflater.inflate(R.layout.video_sharing_gallery_object, null);
		final ImageView imageView = (ImageView) view.findViewById(R.id.videoGalleryObjectThumbnail);
		imageView.setImageDrawable(null);
		galleryObject.setVisible(true);
		view.setTag(galleryObject);
		view.setDrawingCacheEnabled(false);
		view.setWillNotCacheDrawing(true);
		imageView.setDrawingCacheEnabled(false);
		imageView.setWillNotCacheDrawing(true);
		
		// Whether the cached file exists decides between a network fetch that also saves to the
		// cache and a decode from disk; both capture the current list index for later removal.
		String path = getPathToVideoGalleryThumbnailCaches()+galleryObject.getVideoId();
		if (!Util.fileExists(path)) {
			// Loading progress bar should be shown
			fetchAndSaveImageToCacheFromURLAsynch(galleryObject, imageView, view, currentlySelectedListIndex);
		} else {
			loadBitmapImageFromFileAsynch(galleryObject, imageView, path, view, currentlySelectedListIndex);
		}
		
		// Impression
		if (!galleryObject.isImpressionShown() && galleryObject.getImpUrl() != null && !galleryObject.getImpUrl().equals("")) {
			// The impression URL is requested on the background queue and the response is only
			// closed; because the flag is set just below, each object sends it at most once from
			// this method.
			QueueDispatcher.getInstance().post(new Runnable() {
				
				@Override
				public void run() {
					MyHttpResponse response = null;
					try {
						response = RESTClient.getResponse(galleryObject.getImpUrl());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (response != null) {
							response.closeConnection();
						}
					}
				}
			});
		}
		// Set even when the object has no impression URL, so later binds skip the check.
		galleryObject.setImpressionShown(true);

		// Loading progress bar should get the animation
		view.findViewById(R.id.videoGalleryThumbnailProgressBar).setAnimation(AnimationUtils.loadAnimation(main, R.anim.net_loading_icon_fade_in));
		((TextView)view.findViewById(R.id.videoGalleryObjectTitle)).setText(galleryObject.getTitle());
		((TextView)view.findViewById(R.id.videoGalleryObjectDescription)).setText(galleryObject.getDescription());
		// Percentage of positive votes, truncated: 3 up and 1 down gives 3*100.0/4 = 75, shown as
		// "75%"; 2 up and 1 down gives 66.67, shown as "66%". With no votes both the percentage
		// and its icon are hidden.
		int thumbsCount = galleryObject.getThumbsUpCount()+galleryObject.getThumbsDownCount();
		TextView rateThumbsUpCount = ((TextView)view.findViewById(R.id.videoGalleryObjectThumbUpCount));
		int upLikeCount = 0;
		if (thumbsCount > 0) {
			upLikeCount = (int)(galleryObject.getThumbsUpCount()*100.0d/thumbsCount);
			rateThumbsUpCount.setVisibility(View.VISIBLE);
			view.findViewById(R.id.videoGalleryObjectThumbUpIcon).setVisibility(View.VISIBLE);
		} else {
			rateThumbsUpCount.setVisibility(View.GONE);
			view.findViewById(R.id.videoGalleryObjectThumbUpIcon).setVisibility(View.GONE);
		}
		rateThumbsUpCount.setText(upLikeCount+"%");
		TextView viewCount = ((TextView)view.findViewById(R.id.videoGalleryObjectViewsCount));
		// Views are shown only for a positive count, formatted with grouping and placed into the
		// localized views string.
		if (galleryObject.getViewCount() > 0) {
			String count = decimalFormat.format(galleryObject.getViewCount());
			viewCount.setText(String.format(main.getString(R.string.views), count));
			viewCount.setVisibility(View.VISIBLE);
		} else {
			viewCount.setVisibility(View.GONE);
		}
		String author = galleryObject.getAuthor();
		TextView authorView = ((TextView)view.findViewById(R.id.videoGalleryObjectAuthor));
		if (author != null && !author.equalsIgnoreCase("")) {
			authorView.setText(author);
			authorView.setVisibility(View.VISIBLE);
		} else {
			authorView.setVisibility(View.GONE);
		}
		// Duration is in seconds and formatted as total minutes and seconds; 125 becomes 2:05. A
		// zero duration hides the field.
		String timeStr = String.format("%d:%02d", galleryObject.getDuration()/60, galleryObject.getDuration()%60);
		TextView durationView = ((TextView)view.findViewById(R.id.videoGalleryObjectDuration));
		if (timeStr != null && galleryObject.getDuration() != 0) {
			durationView.setText(timeStr);
			durationView.setVisibility(View.VISIBLE);
		} else {
			durationView.setVisibility(View.GONE);
		}
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// A click-tracking URL, if present, is requested in the background; the handler is
				// flagged for an external launch and the microphone released before the video
				// opens.
				if (galleryObject.getClickUrl() != null && !galleryObject.getClickUrl().equals("")) {
					QueueDispatcher.getInstance().post(new Runnable() {
						
						@Override
						public void run() {
							MyHttpResponse response = null;
							try {
								response = RESTClient.getResponse(galleryObject.getClickUrl());
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (response != null) {
									response.closeConnection();
								}
							}
						}
					});
				}
				viewHandler.setFlagExternalAppLaunched();
				Engine.getEngine().releaseMicrophone();
				startYouTubeActivityWithLink(galleryObject.getVideoId());
				flurryVideosWatchedCounter++;
				
				// An object flagged as removed after a failed thumbnail gets no rating panel when
				// the video returns, so the tapped row is not remembered for it.
				if (galleryObject.isRemoved()) {
					newlySelectedListItem = null;
				} else {
					newlySelectedListItem = v;
				}
			}
		});
		((ImageView)view.findViewById(R.id.videoGalleryObjectButtonRateUp)).setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				thumbsUpButtonClicked(galleryObject);
			}
		});
		((ImageView)view.findViewById(R.id.videoGalleryObjectButtonRateDown)).setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				thumbsDownButtonClicked(galleryObject);
			}
		});
		// Reporting needs a long press: holding past the minimum asks for confirmation, releasing
		// early explains how long to hold. The dialog is kept in alertDialog so onPause can
		// dismiss it.
		view.findViewById(R.id.videoGalleryObjectButtonReport).setOnTouchListener(new DelayedButtonOnActionTouchListener(REPORT_BUTTON_MIN_PRESSED_TIME) {

			@Override
			public void onMaturePress(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getMain());
				builder.setMessage(getMain().getString(R.string.video_gallery_report_video_question));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						reportButtonClicked(galleryObject);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				alertDialog = builder.show();
			}

			@Override
			public void onPrematureRelease(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getMain());
				builder.setMessage(String.format(getMain().getString(R.string.video_gallery_report_hold_button), Long.valueOf(REPORT_BUTTON_MIN_PRESSED_TIME/1000)));
				builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				alertDialog = builder.show();
			}
		});
		// Keeps the list bounded: with 5 visible children it may hold up to 6 entries, and the
		// oldest is dropped before a new one is added.
		if (lastFewShownImages.size() >= currentVideoListView.getChildCount()+1) {
			lastFewShownImages.removeFirst();
		}
		lastFewShownImages.add((ImageView)view.findViewById(R.id.videoGalleryObjectThumbnail));
		return view;
	}

	// ------------------------------------------------------------------------
	//  Methods
	// ------------------------------------------------------------------------
	
	protected boolean showViewInternal() {
		// Returns false without showing anything when the lists are not loaded, when
		// mainProxy.checkAndOpenDialog returns non-null, or when the host container already has
		// children.
		if (!VideoSharingGallery.getInstance().isListsLoaded()) {
			Logger.error("Video lists not yet loaded - can't open VSG!");
			return false;
		}
		if (mainProxy.checkAndOpenDialog(-9) != null) {
			return false;
		}
		ViewGroup group = (ViewGroup)main.findViewById(includeID);
		if (group.getChildCount() > 0)
			return false;
		mainView = main.getLayoutInflater().inflate(R.layout.video_sharing_gallery, group);
		// The buttons and all three list views must exist before switchToList, which touches each
		// of them.
		initButtons();
		initViewHandler();
		topListView = initListView(R.id.topVideoList);
		newListView = initListView(R.id.newVideoList);
		myListView = initListView(R.id.myVideoList);
		viewHandler.showView();
		// After an earlier hide currentlySelectedList may still be the same top list object, and
		// then switchToList(List) skips its invalidate, so the views are invalidated explicitly
		// here.
		currentlySelectedListIndex = VIDEO_LIST_INDEX_TOP;
		switchToList(currentlySelectedListIndex);
		currentVideoListView.invalidateViews();
		mainView.setVisibility(View.VISIBLE);
		group.setVisibility(View.VISIBLE);
		flurryVideosWatchedCounter = 0;
		// Copies the stored badge timestamp into the shown timestamp; an empty string is copied
		// when no badge timestamp is stored.
		SharedPreferences prefs = main.getSharedPreferences("prefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
        String timeStamp = prefs.getString("videoGalleryBadgeTimestamp", "");
        editor.putString("videoGalleryBadgeShownTimestamp", timeStamp);
        editor.apply();
		return true;
	}
	
	/**
	 * Removes the inflated layout, nulls the view references and queues cleanup. Row loaders still
	 * in flight then find null list views in removeImage and only change the data list.
	 */
	protected synchronized boolean hideViewInternal() {
		mainView.setVisibility(View.GONE);
		ViewGroup group = (ViewGroup)main.findViewById(includeID);
		group.setOnTouchListener(null);
		group.setVisibility(View.GONE);
		if (group.getChildCount() > 0) {
			group.removeAllViews();
		}
		mainView = null;
		
		currentVideoListView = null;
		if (onHideCleanupRunnable == null) {
			// The cleanup runnable is built once and reused. Its order matters: the lists are
			// saved first, the cache is pruned against them, and the reports are uploaded last.
			onHideCleanupRunnable = new Runnable() {
				
				@Override
				public void run() {
					VideoSharingGallery.getInstance().saveLists();
					deleteUnusedCacheThumbnails();
					sendRESTEventReports();
				}
			};
		}
		QueueDispatcher.getInstance().post(onHideCleanupRunnable);
		viewHandler.hideView();
		topListView = null;
		newListView = null;
		myListView = null;
		// A new list is assigned instead of clearing the old one, so the old entries are released
		// with the hidden layout.
		lastFewShownImages = new LinkedList<ImageView>();
		currentlySelectedListItem = null;
		newlySelectedListItem = null;
		return true;
	}
	
	public void startYouTubeActivityWithLink(final String videoID) {
        // Tries the YouTube app's URI scheme first; if starting it throws, the mobile web page is
        // used. Both paths use REQUEST_CODE, so the rating panel opens on return either way.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE_APP_LINK+videoID));
        try {
        	main.startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception ex) {
        	if (askToPlayInBrowser) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(main);
        		builder.setMessage(main.getString(R.string.video_gallery_no_youtube_app));
        		builder.setPositiveButton(main.getString(R.string.yes), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				startYouTubeInBrowserActivityWithLink(videoID);
        				dialog.dismiss();
        			}
        		});
        		builder.setNegativeButton(main.getString(R.string.no), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				dialog.dismiss();
        			}
        		});
        		alertDialog = builder.show();
        		askToPlayInBrowser = false;
        	} else {
        		startYouTubeInBrowserActivityWithLink(videoID);
        	}
        }
    }

	public void startYouTubeInBrowserActivityWithLink(String videoId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE_WEB_LINK+videoId));
        main.startActivityForResult(intent, REQUEST_CODE);
	}
	
	public void startActivityForResultWithLink(String url) {
		// URLs containing this marker close the gallery before opening. REQUEST_CODE_PROMO makes
		// the handler's onActivityResult neither show the rating panel nor return true.
		if (url.contains("o7wardrobe")) {
			hideView();
		}
        ActionUtils.openByUri(main, Uri.parse(url), REQUEST_CODE_PROMO);
    }
	
	public void showRatingView() {
		// Closes the panel on the previously open row, then opens it on the row last tapped;
		// newlySelectedListItem is not cleared, so showPromoDialogOnVideoEnd can still read its
		// tag afterwards.
		if (currentlySelectedListItem != null) {
			currentlySelectedListItem.findViewById(R.id.videoGalleryObjectRateVideoLayout).setVisibility(View.GONE);
			currentlySelectedListItem.setBackgroundColor(GALLERY_ITEM_COLOR_NOT_SELECTED);
		}
		if (newlySelectedListItem != null) {
			currentlySelectedListItem = newlySelectedListItem;
			currentlySelectedListItem.findViewById(R.id.videoGalleryObjectRateVideoLayout).setVisibility(View.VISIBLE);
			currentlySelectedListItem.setBackgroundColor(GALLERY_ITEM_COLOR_SELECTED);
		}
	}
	
	public void showPromoDialogOnVideoEnd() {
		if (newlySelectedListItem != null) {
			final VideoSharingGalleryObject galleryObject = (VideoSharingGalleryObject) newlySelectedListItem.getTag();
			// The dialog is shown only when the object has both a promo URL and text; it opens
			// through mainProxy.checkAndOpenDialog, and every answer or cancel reports back to
			// mainProxy with the same id.
			if (galleryObject.getPromoUrl() != null && galleryObject.getPromoText() != null) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(main);
				builder.setMessage(galleryObject.getPromoText());
				builder.setPositiveButton(main.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mainProxy.onDialogAnswered(-12);
						startActivityForResultWithLink(galleryObject.getPromoUrl());
					}
				});
				builder.setNegativeButton(main.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mainProxy.onDialogAnswered(-12);
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mainProxy.onDialogCanceled(-12);
					}
				});
				alertDialog = builder.create();
				mainProxy.checkAndOpenDialog(-12, alertDialog);
            }
		}
	}
	
	protected void switchToList(int listIndex) {
		// currentVideoListView must be set before switchToList(List), which invalidates it; an
		// unknown index changes only currentlySelectedListIndex.
		currentlySelectedListIndex = listIndex;
		switch (currentlySelectedListIndex) {
		case VIDEO_LIST_INDEX_TOP:
			currentVideoListView = topListView;
			switchToList(VideoSharingGallery.getInstance().getTopList());
			buttonTop.setSelected(true);
			buttonNew.setSelected(false);
			buttonLike.setSelected(false);
			topListView.setVisibility(View.VISIBLE);
			newListView.setVisibility(View.GONE);
			myListView.setVisibility(View.GONE);
			break;
		case VIDEO_LIST_INDEX_NEW:
			currentVideoListView = newListView;
			switchToList(VideoSharingGallery.getInstance().getNewList());
			buttonTop.setSelected(false);
			buttonNew.setSelected(true);
			buttonLike.setSelected(false);
			topListView.setVisibility(View.GONE);
			newListView.setVisibility(View.VISIBLE);
			myListView.setVisibility(View.GONE);
			break;
		case VIDEO_LIST_INDEX_MY:
			currentVideoListView = myListView;
			switchToList(VideoSharingGallery.getInstance().getMyList());
			buttonTop.setSelected(false);
			buttonNew.setSelected(false);
			buttonLike.setSelected(true);
			topListView.setVisibility(View.GONE);
			newListView.setVisibility(View.GONE);
			myListView.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void switchToList(List<VideoSharingGalleryObject> list) {
		// Compares by identity, so passing the list already shown does nothing; a real switch
		// closes the rating panel on the old row and redraws the list.
		if (currentlySelectedList != list) {
			if (currentlySelectedListItem != null) {
				currentlySelectedListItem.findViewById(R.id.videoGalleryObjectRateVideoLayout).setVisibility(View.GONE);
			}
			currentlySelectedListItem = null;
			currentlySelectedList = list;
			currentVideoListView.invalidateViews();
		}
	}
	
	protected void thumbsUpButtonClicked(VideoSharingGalleryObject galleryObject) {
		// Updates the object's counts, merges an up mark into the pending report and redraws so
		// the percentage changes, then adds the object to My list unless an entry with the same id
		// (ignoring case) is already there.
		galleryObject.rateThumbsUp();
		JSONVideoGalleryEventReport reportUp = eventReportsTable.get(galleryObject.getVideoId());
		if (reportUp == null) {
			reportUp = new JSONVideoGalleryEventReport(
					galleryObject.getVideoId(), true, false, false
					);
			eventReportsTable.put(galleryObject.getVideoId(), reportUp);
		} else {
			reportUp.rateUp();
		}
		currentVideoListView.invalidateViews();
		for (int i = 0; i < VideoSharingGallery.getInstance().getMyList().size(); i++) {
			if (VideoSharingGallery.getInstance().getMyList().get(i).getVideoId().equalsIgnoreCase(galleryObject.getVideoId())) {
				return;
			}
		}
		VideoSharingGallery.getInstance().addToMyList(galleryObject);
	}

	protected void thumbsDownButtonClicked(VideoSharingGalleryObject galleryObject) {
		galleryObject.rateThumbsDown();
		// First removes the object itself, then the first other entry whose id matches ignoring
		// case, so a separate copy of the same video also leaves My list.
		VideoSharingGallery.getInstance().getMyList().remove(galleryObject);
		for (int i = 0; i < VideoSharingGallery.getInstance().getMyList().size(); i++) {
			if (VideoSharingGallery.getInstance().getMyList().get(i).getVideoId().equalsIgnoreCase(galleryObject.getVideoId())) {
				VideoSharingGallery.getInstance().getMyList().remove(i);
				break;
			}
		}
		JSONVideoGalleryEventReport reportDown = eventReportsTable.get(galleryObject.getVideoId());
		if (reportDown == null) {
			reportDown = new JSONVideoGalleryEventReport(
					galleryObject.getVideoId(), false, true, false
					);
			eventReportsTable.put(galleryObject.getVideoId(), reportDown);
		} else {
			reportDown.rateDown();
		}
		currentVideoListView.invalidateViews();
	}

	protected void reportButtonClicked(final VideoSharingGalleryObject galleryObject) {
		// The object is blacklisted and dropped from the visible list at once; removal by id from
		// all three shared lists and the offensive mark are left to the background queue.
		VideoSharingGallery.getInstance().addToBlacklist(galleryObject.getVideoId());
		currentlySelectedList.remove(galleryObject);
		currentVideoListView.invalidateViews();
		Runnable removeReportRunnable = new Runnable() {
			
			@Override
			public void run() {
				removeGalleryObjectFromList(galleryObject, VideoSharingGallery.getInstance().getTopList());
				removeGalleryObjectFromList(galleryObject, VideoSharingGallery.getInstance().getNewList());
				removeGalleryObjectFromList(galleryObject, VideoSharingGallery.getInstance().getMyList());
				JSONVideoGalleryEventReport reportOffensive = eventReportsTable.get(galleryObject.getVideoId());
				if (reportOffensive == null) {
					reportOffensive = new JSONVideoGalleryEventReport(
							galleryObject.getVideoId(), false, false, true
							);
					eventReportsTable.put(galleryObject.getVideoId(), reportOffensive);
				} else {
					reportOffensive.rateOffensive();
				}
			}
		};
		QueueDispatcher.getInstance().post(removeReportRunnable);
	}
	
	protected void removeGalleryObjectFromList(VideoSharingGalleryObject galleryObject, List<VideoSharingGalleryObject> list) {
		// Removes only the first entry whose id matches ignoring case.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getVideoId().equalsIgnoreCase(galleryObject.getVideoId())) {
				list.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Runs on the queue during hide cleanup. It copies every pending report into one JSON body,
	 * signs it with SHA-1 over the service name, device id, millisecond timestamp, body and a
	 * fixed suffix, and POSTs it with uid, timestamp and sig as query parameters. An empty table
	 * still sends an empty reports array.
	 */
	protected void sendRESTEventReports() {
		String UDID = Util.getUDID(getMain());
		String timestampStr = System.currentTimeMillis()+"";
		JSONVideoGalleryEventReport[] reportsArray = new JSONVideoGalleryEventReport[eventReportsTable.size()];
		Iterator<JSONVideoGalleryEventReport> iterator = eventReportsTable.values().iterator();
		int index = 0;
		while (iterator.hasNext()) {
			reportsArray[index] = iterator.next();
			index++;
		}
		JSONVideoGalleryEventReports reports = new JSONVideoGalleryEventReports(reportsArray);
		String json = new Gson().toJson(reports);
		String SHA1 = Util.SHA1("YouTube"+UDID+timestampStr+json+"REST_POST_KEY_PLACEHOLDER");
		
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		builder.authority(FunNetworks.getProperAuthorityURI(getMain()));
		builder.path(
				"rest/talkingFriends/v1/video/report-event/"
				+"YouTube"+"/"
				);
		builder.appendQueryParameter("uid", UDID);
		builder.appendQueryParameter("timestamp", timestampStr);
		builder.appendQueryParameter("sig", SHA1);
		MyHttpResponse response = null;
		try {
			response = RESTClient.getResponse(
					FunNetworks.replaceApps2Maybe(builder.build().toString(), FunNetworks.getBaseUrl(main), getMain()),
					json,
					RESTClient.RequestType.POST,
					FunNetworks.getUserAgent()
					);
			// The table is cleared only on HTTP 200; other codes or exceptions keep the reports
			// for the next hide.
			if (response.getResponseCode() == 200) {
				eventReportsTable.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (response != null) {
				response.closeConnection();
			}
		}
	}
	
	protected void deleteUnusedCacheThumbnails() {
		File dir = new File(getPathToVideoGalleryThumbnailCaches());
		// listFiles returns null when the directory is missing or unreadable, and then nothing is
		// deleted.
		if (dir.listFiles() == null) {
			return;
		}
		HashSet<String> videoIDsToKeep = new HashSet<String>();
		addElementsToHashSet(VideoSharingGallery.getInstance().getTopList(), videoIDsToKeep);
		addElementsToHashSet(VideoSharingGallery.getInstance().getNewList(), videoIDsToKeep);
		addElementsToHashSet(VideoSharingGallery.getInstance().getMyList(), videoIDsToKeep);
		// Any cached file whose name matches no id in the three lists is deleted; the HashSet
		// comparison is case-sensitive.
		for (File f : dir.listFiles()) {
			if (!videoIDsToKeep.contains(f.getName())) {
				f.delete();
			}
		}
	}

	private void addElementsToHashSet(List<VideoSharingGalleryObject> galleryObjectList, HashSet<String> setToFill) {
		// Iterates while holding the list's own monitor.
		synchronized (galleryObjectList) {
			Iterator<VideoSharingGalleryObject> iterator = galleryObjectList.iterator();
			while (iterator.hasNext()) {
				VideoSharingGalleryObject object = iterator.next();
				setToFill.add(object.getVideoId());
			}
		}
	}
	
	/**
	 * Returns true when an entry's id matches videoID ignoring case, and removes that first match
	 * from the list as it does so.
	 */
	protected boolean doesListContainVideoId(List<VideoSharingGalleryObject> listOfEntries, String videoID) {
		synchronized (listOfEntries) {
			Iterator<VideoSharingGalleryObject> iterator = listOfEntries.iterator();
			while (iterator.hasNext()) {
				VideoSharingGalleryObject entry = iterator.next();
				if (entry.getVideoId().equalsIgnoreCase(videoID)) {
					iterator.remove();
					return true;
				}
			}
			return false;
		}
	}

	public void fetchAndSaveImageToCacheFromURLAsynch(final VideoSharingGalleryObject galleryObject,
			final ImageView imageView, final View parentView, final int listIndex) {
		Runnable runnable = new Runnable() {
			public void run() {
				Bitmap bitmap;
				try {
					// A row that was recycled is GONE, so its download is skipped; if it became
					// GONE during the download the fresh bitmap is recycled instead of shown.
					if (parentView.getVisibility() != View.VISIBLE) {
						return;
					}
					// The image is saved to the cache under the video id and sized to the
					// thumbnail's layout width and height.
					bitmap = Util.fetchAndSaveBitmapToCacheFromURL(galleryObject.getThumbnailUrl(),
					getPathToVideoGalleryThumbnailCaches()+galleryObject.getVideoId(),
					imageView.getLayoutParams().width,
					imageView.getLayoutParams().height);
					if (parentView.getVisibility() != View.VISIBLE) {
						bitmap.recycle();
						return;
					}
				} catch (Exception e) {
					// Any failure marks the object removed and invisible, restyles the thumbnail
					// and removes the object from the list it was shown in.
					galleryObject.setRemoved(true);
					galleryObject.setVisible(false);
					markRemoved(imageView);
					removeImage(galleryObject, parentView, listIndex);
					return;
				}
				showImage(imageView, bitmap);
			}
		};
		QueueDispatcher.getInstance().postFirst(runnable);
	}
	
	public void loadBitmapImageFromFileAsynch(final VideoSharingGalleryObject galleryObject,
			final ImageView imageView, final String filePath, final View parentView, final int listIndex) {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					if (parentView.getVisibility() != View.VISIBLE) {
						return;
					}
					// Even with a cached file, the remote thumbnail URL is checked once per id:
					// any response code other than 404 counts as existing, and the answer is
					// stored in thumbnailCheckedTable.
					Boolean checked = getThumbnailCheckedTable().get(galleryObject.getVideoId());
					boolean check = false;
					if (checked == null) {
						MyHttpResponse response = RESTClient.getResponse(galleryObject.getThumbnailUrl());
						if (response.getResponseCode() != 404) {
							check = true;
						} else {
							check = false;
						}
						response.closeConnection();
						getThumbnailCheckedTable().put(galleryObject.getVideoId(), check);
					} else {
						check = (Boolean)checked;
					}
					// With an existing thumbnail the cached file is decoded only if the row is
					// still visible; a row that went GONE returns without removing anything.
					if (check) {
						if (parentView.getVisibility() == View.VISIBLE) {
							Bitmap bitmap = UnscaledBitmapLoader.decodeFile(
									filePath,
									imageView.getLayoutParams().width,
									imageView.getLayoutParams().height);
							if (parentView.getVisibility() != View.VISIBLE) {
								bitmap.recycle();
								return;
							}
							showImage(imageView, bitmap);
							return;
						} else {
							return;
						}
					}
				} catch (Exception e) {
					// An exception stores false for the id, so later binds skip the network check
					// and go straight to removal.
					getThumbnailCheckedTable().put(galleryObject.getVideoId(), false);
					e.printStackTrace();
				}
				// Reached only when the thumbnail was found missing or an exception occurred; the
				// object is then treated like a failed download.
				galleryObject.setRemoved(true);
				galleryObject.setVisible(false);
				markRemoved(imageView);
				removeImage(galleryObject, parentView, listIndex);
			}
		};
		QueueDispatcher.getInstance().postFirst(runnable);
	}
	
    protected static void markRemoved(final ImageView imageView) {
		// Posted to the UI thread because callers run on the queue thread; it switches the
		// thumbnail to CENTER scaling and fades it in.
		imageView.post(new Runnable() {
			public void run() {
				imageView.setAnimation(AnimationUtils.loadAnimation(imageView.getContext(), R.anim.net_icon_fade_in));
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setVisibility(View.VISIBLE);
				imageView.invalidate();
			}
		});
    }

    protected void removeImage(final VideoSharingGalleryObject galleryObject, final View parentView, final int listIndex) {
		// Runs on the UI thread and picks the list and ListView by the index captured when the row
		// was built. The object leaves the data list even when the gallery is hidden and the
		// ListView is null.
		parentView.post(new Runnable() {
			public void run() {
				List<VideoSharingGalleryObject> list;
				ListView listView;
				switch (listIndex) {
				case VIDEO_LIST_INDEX_TOP:
					list = VideoSharingGallery.getInstance().getTopList();
					listView = getTopListView();
					break;
				case VIDEO_LIST_INDEX_NEW:
					list = VideoSharingGallery.getInstance().getNewList();
					listView = getNewListView();
					break;
				case VIDEO_LIST_INDEX_MY:
					list = VideoSharingGallery.getInstance().getMyList();
					listView = getMyListView();
					break;
				default:
					return;
				}
				list.remove(galleryObject);
				if (listView == null) {
					return;
				}
				// If a visible child carries the object, the row is removed from the layout; if
				// none does, the first child is removed instead, and exceptions from either
				// removal are only printed.
				for (int i = 0; i < listView.getChildCount(); i++) {
					if (galleryObject.equals(listView.getChildAt(i).getTag())) {
						listView.removeViewInLayout(parentView);
						try {
							listView.removeViews(0, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
				}
				try {
					listView.removeViews(0, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    }
    
	protected void showImage(final ImageView imageView, final Bitmap bitmap) {
		// Posted because bitmaps are decoded on the queue thread and views may only change on the
		// UI thread.
		imageView.post(new Runnable() {
			public void run() {
				imageView.setAnimation(AnimationUtils.loadAnimation(imageView.getContext(), R.anim.net_icon_fade_in));
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				imageView.invalidate();
			}
		});
	}
	
	// ------------------------------------------------------------------------
	//  Getters and Setters
	// ------------------------------------------------------------------------
	
	public static String getPathToVideoGalleryThumbnailCaches() {
		return pathToVideoGalleryThumbnailCaches;
	}
	
	public Activity getMain() {
		return main;
	}
	
	public Hashtable<String, Boolean> getThumbnailCheckedTable() {
		// Read and written by the thumbnail loader runnables on the queue thread.
		return thumbnailCheckedTable;
	}

	public ListView getMyListView() {
		// These getters return null after hideViewInternal, which removeImage checks before
		// touching the view.
		return myListView;
	}
	
	public ListView getNewListView() {
		return newListView;
	}
	
	public ListView getTopListView() {
		return topListView;
	}

}
