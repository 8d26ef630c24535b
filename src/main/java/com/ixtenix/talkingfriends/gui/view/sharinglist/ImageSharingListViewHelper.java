/*
 * Shows a share list for one file, usually a JPEG image, and sends it to another app. It builds an
 * ACTION_SEND intent from a title, text, file URI and MIME type, and asks the PackageManager which
 * activities accept it. It filters those activities through a configured list of sharing groups
 * and shows one button per match, plus hardcoded Gallery and MMS entries. Each button press is
 * fired as an ImageSharingAction into a UiStateManager, whose states are given a reference to this
 * helper. A share first saves the image to the SD card; the media-scan callback then runs the
 * stored currentTask that launches the target app. Age-gate checks can hold an action back until a
 * dialog answers, and a storage-permission result can replay a pending save.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.FunnetworkFileProvider;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.O7ImageButton;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateAction;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.vca.GoldCoinsPurchaseHelper;
import com.ixtenix.util.MediaScannerNotifier;
import com.ixtenix.video.publish.PublishToSDCard;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Registers itself in the constructor as a permission-result listener, so a storage permission
 * granted during a gallery save can resume the save.
 */
public class ImageSharingListViewHelper extends AbstractSoftViewHelper implements ActivityCompat.OnRequestPermissionsResultCallback {

    public interface OnPreButtonClicked {
        boolean onPreButtonClicked(UiAction state, Object eventData);
    }

    public interface OnPostButtonClicked {
        void onPostButtonClicked(UiAction state, Object eventData);
    }

    /**
     * Returning true consumes the close tap, so onBackPressed is not called.
     */
    public interface OnCloseButtonPressed {
        boolean onCloseButtonPressed();
    }

    /**
     * Private "prefs" file, the source that SharingListObject reads the configured sharing groups
     * from.
     */
    private SharedPreferences sharedPreferences;

    public static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";

    /**
     * Request code passed to startActivityForResult when the chosen target activity is launched.
     */
    public static final int ACTIVITY_REQUEST_CODE = 5827;
    public static final String PACKAGE_FACEBOOK = "facebook";
    private Runnable facebookRunnable;

    /**
     * Its onScanCompleted callback completes the save-then-share sequence started by
     * saveImageToGallery.
     */
    private MediaScannerNotifier mediaScannerNotifier;

    /**
     * String resource overrides for the gallery and Facebook success messages; -1 means the
     * built-in default string is used.
     */
    private int gallerySuccess = -1;
    private int fbSuccess = -1;

    private String additionalEventKey;
    private String additionalEventValue;

    /**
     * Starting value only; the constructor replaces it with a dimension read from resources.
     */
    private int textSize = 40;

    private OnCloseButtonPressed onCloseButtonPressed;
    private OnPreButtonClicked onPreButtonClicked;
    private OnPostButtonClicked onPostButtonClicked;

    private Bundle facebookBundle;
    private Uri contentUri;
    private ViewGroup parentViewGroup;

    private FacebookSharingFeedback facebookSharingFeedback;

    /**
     * Set when a target app is launched and reset on each showing, so callers can tell whether the
     * user left for another app.
     */
    private boolean externalAppLaunched = false;
    /**
     * Prevents the same image from being saved twice during one showing; showInternal resets it.
     */
    private boolean savedToGallery = false;
    private boolean showAndHideParrentGroupAsWell = false;

    private String mimeType;

    /**
     * Work to run once the image has been saved and scanned. onScanCompleted and showInternal
     * clear it, so it runs at most once per scan.
     */
    private Runnable currentTask;
    private O7ImageButton galleryButton;
    /**
     * Null means no save is waiting on a permission; otherwise it holds the forcePermissionRequest
     * value to pass to saveImageToGallery once storage permission is granted.
     */
    private Boolean pendingSharingAction;
    /**
     * The action and event data held back by the age gate, replayed or redirected when the dialog
     * answers.
     */
    private Pair<UiAction, Object> deferredActionPair;
    /**
     * When false, only the Gallery entry is offered; every app and MMS button is suppressed.
     */
    private boolean userOldEnoughToShowButton = true;

    private ImageSharingState imageSharingState;
    private ImageSharingIconsState imageSharingIconsState;

    private UiStateManager stateManager;

    protected MainProxy main;
    /**
     * Rebuilt from scratch by setupIntent before each query and each launch, so extras and a class
     * name from an earlier launch do not carry over.
     */
    private Intent sendIntent;

    private SharingListView mainView;

    private PackageManager packageManager;
    private SharingListStatusView statusView;

    private ScrollView sharingListScrollView;
    private SharingIconsView iconsView;

    private String title;
    private Uri fileUri;
    private String text;
    private static final String SMS_BODY = "sms_body";

    private LinkedList<SharingListObject> sharingListObjects;
    private View sharingListMainView;
    private LinearLayout buttonsListView;

    /**
     * The order matters: main must be set before initObjects, which builds the first intent and
     * the scanner. At that point fileUri is still null, so the stream extra is null until a later
     * setupIntent.
     */
    public ImageSharingListViewHelper(final MainProxy main, ViewGroup parentViewGroup, GoldCoinsPurchaseHelper purchaseHelper) {

        this.main = main;
        this.parentViewGroup = parentViewGroup;
        sharedPreferences = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        packageManager = main.getPackageManager();

        // Replaces the default of 40 with the resource dimension for the "share to" text height.
        textSize = main.getResources().getDimensionPixelSize(R.dimen.sharing_list_text_share_to_height);

        stateManager = new UiStateManager();
        imageSharingState = new ImageSharingState();
        // The state needs this helper to handle the actions fired into it.
        imageSharingState.setImageSharingListViewHelper(this);

        initObjects();

        main.addOnRequestPermissionsResultListener(this);
    }

    @Override
    protected boolean canShowInternal() {
        // All four values that show(...) sets are required; exitView nulls them, so the list
        // cannot be shown again until they are set again.
        return title != null && text != null && fileUri != null && mimeType != null;
    }

    @Override
    protected void cancelInternal() {
        // Cancelling is handled by the current state as a CLOSE action, not by tearing views down
        // here.
        stateManager.fireAction(ImageSharingAction.CLOSE);
    }

    @Override
    protected boolean onBackPressedInternal() {
        // Always reports back as handled; what BACK does depends on the current state.
        stateManager.fireAction(ImageSharingAction.BACK);
        return true;
    }

    @Override
    protected void showInternal() {
        Logger.verbose("");

        // initView reuses mainView if it still exists; hideInternal nulls it, so a new showing
        // inflates a fresh layout.
        initView();
        statusView.hideView();

        // Scroll main list view to top when shown.
        sharingListScrollView.scrollTo(0, 0);
        // Resets the per-showing flags, so a new image is saved again and a task left from an
        // earlier showing cannot fire.
        currentTask = null;
        savedToGallery = false;
        externalAppLaunched = false;

        // START is fired only when no state is current. A state that is already running, such as
        // the icons state started by initSharingIconsView, is left as it is.
        if (stateManager.getCurrentState() == null) {
            stateManager.fireAction(imageSharingState, ImageSharingAction.START);
        }

        // Added only after views, buttons and state are ready.
        parentViewGroup.addView(mainView);
    }

    @Override
    protected void hideInternal() {
        Logger.verbose("");

        parentViewGroup.removeView(mainView);
        hideStatusView();

        // Clears the pending permission replay, so a permission result that arrives after hiding
        // does not trigger a save.
        additionalEventKey = null;
        additionalEventValue = null;
        pendingSharingAction = null;

        // Only the full-list state is torn down; when the icons state is current, its data and
        // sharingListObjects are kept.
        if (stateManager.getCurrentState() instanceof  ImageSharingState) {
            exitView();
        }

        mainView = null;
    }

    /**
     * Shows without setting title, text, URI or MIME type; the overloads below set these first.
     */
    @Deprecated
    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onBannerHeightChange(int newHeight) {
        // Moves the close button and the status view below a banner of the new height; nothing is
        // done while no view is inflated.
        if (mainView == null) return;

        mainView.getButtonClose().setPadding(0, newHeight, 0, 0);
        mainView.getStatusView().setPadding(0, newHeight, 0, 0);
    }

    /**
     * Defaults to the JPEG MIME type.
     */
    public void show(final String title, final String text, final Uri fileUri) {
        show(title, text, fileUri, MIME_TYPE_IMAGE_JPEG);
    }

    public void show(final String title, final String text, final Uri fileUri, String mimeType) {
        show(title, text, fileUri, mimeType, null, null);
    }

    public void show(final String title, final String text, final Uri fileUri, String mimeType, String event, String value) {
        show(title, text, fileUri, mimeType, event, null, value);
    }

    /**
     * The values are stored before the check, because canShow validates the fields rather than the
     * arguments. For example, show("t", null, uri) throws IllegalArgumentException with the
     * message "... text == null: true ...".
     */
    public void show(final String title, final String text, final Uri fileUri, String mimeType,
                     String event, String eventParam, String value) {
        this.title = title;
        this.text = text;
        this.fileUri = fileUri;
        this.mimeType = mimeType;
        setAdditionalEvent(event, value);

        Preconditions.checkArgument(canShow(), "Image sharing view can't be shown; "
                + "title == null: %s"
                + " , text == null: %s"
                + ", fileUri == null: %s"
                + ", mimeType == null: %s",
                title == null,
                text == null, fileUri == null, mimeType == null);

        super.show();
    }

    /**
     * Fires a null state with a null action to clear the state manager, so the next showInternal
     * sees no current state and fires START again.
     */
    public void exitView() {
        title = null;
        text = null;
        fileUri = null;
        mimeType = null;
        iconsView = null;
        sharingListObjects = null;
        stateManager.fireAction((UiState) null, null);
    }

    private void initObjects() {
        setupIntent();

        // Does nothing if the status view is no longer visible. Otherwise it replaces the progress
        // bar with the success text (the fbSuccess override or the default) and calls the feedback
        // listener only when the bundle's "reward" flag is set.
        facebookRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isStatusViewVisible()) {
                    return;
                }

                statusView.showIndeterminateProgressBar(false);
                statusView.setStatusText(fbSuccess != -1 ? fbSuccess : R.string.image_uploaded_to_facebook);
                statusView.showView();
                if (facebookBundle.getBoolean("reward")) {
                    if (getFacebookSharingFeedback() != null) {
                        getFacebookSharingFeedback().onShared();
                    }
                }
            }
        };

        // No path is given at construction; saveImageToSDCard receives this notifier and the scan
        // result arrives here.
        mediaScannerNotifier = new MediaScannerNotifier(main, null) {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                super.onScanCompleted(path, uri);
                // Up to M, the content URI from the scanner is used as it is. Above M, a
                // FileProvider URI for the scanned path is built and read access is granted.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ) {
                    contentUri = uri;}
                else {
                    String applicationId = FunnetworkFileProvider.getFileProviderAuth(main);
                    contentUri = FileProvider.getUriForFile(main, applicationId, new File(path));
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The URI is also kept in contentUri, because the task from onButtonRelease
                // rebuilds sendIntent and must attach it again.
                sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                // Runs the pending share once and clears it, so a later scan does not launch the
                // target again.
                if (currentTask != null) {
                    currentTask.run();
                    currentTask = null;
                }
            }
        };
    }

    protected void initView() {
        // Read from the age-gate info on every build, which overrides any value set earlier by
        // setUserOldEnoughToShowButton.
        userOldEnoughToShowButton = main.getGridManager().getAgeGateInfo().getAgeGatePassed();
        Logger.debug("==AgeGate== initView userOldEnoughToShowButton: " + userOldEnoughToShowButton);

        if (mainView == null) {
            mainView = (SharingListView) View.inflate(main, R.layout.sharing_list, null);
        }
        statusView = mainView.getStatusView();
        sharingListMainView = mainView.getSharingListMainView();
        buttonsListView = mainView.getButtonsListView();
        sharingListScrollView = mainView.getSharingListScrollView();

        // Loaded once and kept until exitView clears it, so repeated initView calls reuse the same
        // group list.
        if (sharingListObjects == null) {
            sharingListObjects = SharingListObject.getImageListFromGridDataOrUseFallback(sharedPreferences);
        }

        initButtons();

        // A new listener is attached on each build. A close listener that returns true stops the
        // default back handling.
        mainView.getButtonClose().setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);
                if (onCloseButtonPressed != null) {
                    if (onCloseButtonPressed.onCloseButtonPressed()) {
                        return;
                    }
                }
                onBackPressed();
            }
        });
    }

    /**
     * setupIntent runs first so the activity query uses the current MIME type. removeAllViews
     * stops repeated builds from duplicating buttons.
     */
    private void initButtons() {
        setupIntent();
        buttonsListView.removeAllViews();

        // The result keeps the configured order and is keyed by (group ID, second ID). A null
        // ResolveInfo marks an entry with no resolved activity, which is treated as a hardcoded
        // group.
        final LinkedHashMap<Pair<String, String>, ResolveInfo> filteredMap = SharingListObject.filterByIntentsList(sharingListObjects, packageManager.queryIntentActivities(sendIntent, 0));

        for (Pair<String, String> key : filteredMap.keySet()) {
            final ResolveInfo resolveInfo = filteredMap.get(key);

            String groupID = key.first;
            if (resolveInfo == null) {
                handleHardcodedGroup(key);
                continue;
            }

            // Under-age users get no app buttons; only hardcoded groups can still add the Gallery
            // button.
            if (userOldEnoughToShowButton) {
                //Handling default icon groups
                String name = resolveInfo.loadLabel(packageManager).toString();
                final Drawable icon = resolveInfo.loadIcon(packageManager);

                final SharingAppItem appItem = new SharingAppItem(name, icon, ImageSharingAction.BUTTON_DEFAULT);
                appItem.setResolveInfo(resolveInfo);
                appItem.setGroupID(groupID);

                O7ImageButton button = (O7ImageButton) main.getLayoutInflater().inflate(R.layout.o7_image_button, null);
                button.init(name, icon);
                button.setOnTouchListener(new ButtonOnActionTouchListener(true, Color.LTGRAY) {
                    @Override
                    public void onRelease(View view, MotionEvent event) {
                        super.onRelease(view, event);
                        if (!view.isEnabled()) {
                            return;
                        }
                        // The item carries the ResolveInfo that onButtonRelease later reads for
                        // the package and class name.
                        stateManager.fireAction(ImageSharingAction.BUTTON_DEFAULT, appItem);
                    }
                });
                buttonsListView.addView(button);
            }
        }
    }

    /**
     * Uses the same filtering as initButtons but returns data items for the icons view instead of
     * buttons. Unknown hardcoded IDs are logged and skipped. Unlike handleHardcodedGroup, MMS is
     * included here without a phone-radio check.
     */
    private LinkedList<SharingAppItem> generateSharingAppItems() {
        setupIntent();

        LinkedList<SharingAppItem> listItems = new LinkedList<>();

        final LinkedHashMap<Pair<String, String>, ResolveInfo> filteredMap = SharingListObject.filterByIntentsList(sharingListObjects, packageManager.queryIntentActivities(sendIntent, 0));

        for (Pair<String, String> key : filteredMap.keySet()) {
            ResolveInfo resolveInfo = filteredMap.get(key);

            // When the age gate is not passed, only the GALLERY group passes, whether it is
            // hardcoded or not.
            if (!userOldEnoughToShowButton && !key.first.equalsIgnoreCase("GALLERY")) {
                continue;
            }

            SharingAppItem appItem;
            if (resolveInfo == null) {
                if (key.first.equalsIgnoreCase("GALLERY")) {
                    String name = main.getString(R.string.recorder_menu_button_gallery);
                    int icon = R.drawable.menu_sharing_button_icon_gallery;
                    appItem = new SharingAppItem(name, icon, ImageSharingAction.BUTTON_HARDCODED_GALLERY);
                } else if (key.first.equalsIgnoreCase("MMS")) {
                    String name = main.getString(R.string.recorder_menu_button_mms);
                    int icon = R.drawable.menu_sharing_button_icon_mss;
                    appItem = new SharingAppItem(name, icon, ImageSharingAction.BUTTON_HARDCODED_MMS);
                } else {
                    Logger.error("Unknown hardcoded sharing group ID: " + key.first + " (appID: " + key.second + ")");
                    continue;
                }
                appItem.setGroupID(key.first);
            } else {
                String name = resolveInfo.loadLabel(packageManager).toString();
                Drawable icon = resolveInfo.loadIcon(packageManager);

                appItem = new SharingAppItem(name, icon, ImageSharingAction.BUTTON_DEFAULT);
                appItem.setResolveInfo(resolveInfo);
                appItem.setGroupID(key.first);
            }

            listItems.add(appItem);
        }

        return listItems;
    }

    /**
     * Handles only GALLERY, and MMS on devices with a phone radio; any other ID adds no button.
     * The event data is a new item carrying only the group ID and no ResolveInfo.
     */
    private void handleHardcodedGroup(final Pair<String, String> key) {
        String groupID = key.first;

        if (!userOldEnoughToShowButton && !groupID.equalsIgnoreCase("GALLERY")) return;

        O7ImageButton button = null;
        if (groupID.equalsIgnoreCase("GALLERY")) {
            button = createButton(R.string.recorder_menu_button_gallery, R.drawable.recorder_menu_button_icon_gallery);
            button.setOnTouchListener(new ButtonOnActionTouchListener(true, Color.LTGRAY) {
                @Override
                public void onRelease(View view, MotionEvent event) {
                    super.onRelease(view, event);
                    if (!view.isEnabled()) {
                        return;
                    }
                    stateManager.fireAction(ImageSharingAction.BUTTON_HARDCODED_GALLERY, new SharingAppItem().setGroupID(groupID));
                }
            });
            // Keeps a reference to the Gallery button outside this method.
            this.galleryButton = button;
        } else if (groupID.equalsIgnoreCase("MMS")) {
            if (Util.hasPhoneRadio(main)) {
                button = createButton(R.string.recorder_menu_button_mms, R.drawable.menu_sharing_button_icon_mss);
                button.setOnTouchListener(new ButtonOnActionTouchListener(true, Color.LTGRAY) {
                    @Override
                    public void onRelease(View view, MotionEvent event) {
                        super.onRelease(view, event);
                        if (!view.isEnabled()) {
                            return;
                        }
                        stateManager.fireAction(ImageSharingAction.BUTTON_HARDCODED_MMS, new SharingAppItem().setGroupID(groupID));
                    }
                });
            }
        }

        if (button != null) {
            buttonsListView.addView(button);
        }
    }

    @NonNull
    private O7ImageButton createButton(int text, int iconResID) {
        O7ImageButton button = (O7ImageButton) main.getLayoutInflater().inflate(R.layout.o7_image_button, null);
        button.init(text, iconResID);
        return button;
    }

    public void onButtonRelease(final SharingAppItem sharingAppItem) {
        onButtonRelease(sharingAppItem, true);
    }

    /**
     * Expects an item that carries a ResolveInfo, as BUTTON_DEFAULT items do. When save is false,
     * the task is only stored and runs on a later save or scan completion.
     */
    public void onButtonRelease(final SharingAppItem sharingAppItem, boolean save) {

        final String packageName = sharingAppItem.getResolveInfo().activityInfo.packageName;
        final String name = sharingAppItem.getResolveInfo().activityInfo.name;

        // Launches the target app once the image is saved to the gallery
        currentTask = new Runnable() {
            @Override
            public void run() {
                setupIntent();
                // Prefers the URI from the media scan over the one setupIntent derives from
                // fileUri.
                if (contentUri != null) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                }
                // Targets the exact activity the user picked rather than opening a chooser.
                sendIntent.setClassName(packageName, name);
                externalAppLaunched = true;
                main.startActivityForResult(sendIntent, ACTIVITY_REQUEST_CODE);
            }
        };
        if (save) {
            saveImageToGallery(false);
        }
    }

    /**
     * There are four cases. With no SD card, it returns; if the SD-card message call returns true,
     * the flag is kept so a permission grant can replay this call. On a first save that is not
     * forced, the scan callback later runs currentTask. A forced call saves if needed and then
     * shows a success or failure status. On a repeat call that is not forced, no new scan will
     * fire, so currentTask runs now.
     */
    public void saveImageToGallery(boolean forcePermissionRequest) {
        //Check sd card on device is available
        if (!com.ixtenix.util.Util.checkSdCard(main)) {
            if (com.ixtenix.util.Util.showSdCardNeededMessage(main)) {
                pendingSharingAction = forcePermissionRequest;
            }
            return;
        }
        if (!savedToGallery && !forcePermissionRequest) {
            savedToGallery = PublishToSDCard.getInstance().saveImageToSDCard(main, new File(fileUri.getPath()), mediaScannerNotifier);
        } else if (forcePermissionRequest) {
            if (!savedToGallery) {
                savedToGallery = PublishToSDCard.getInstance().saveImageToSDCard(main, new File(fileUri.getPath()), mediaScannerNotifier);
            }
            if (savedToGallery) {
                // For example, if setSaveSuccessStrings was never called, gallerySuccess is -1 and
                // the default save-success string is shown.
                statusView.setStatusText(gallerySuccess == -1 ? R.string.sharing_list_postcard_save_success : gallerySuccess);
            } else {
                statusView.setStatusText(R.string.sharing_list_postcard_save_fail);
            }
            statusView.setStatusIcon(R.drawable.recorder_menu_button_icon_gallery);
            statusView.showView();
            // The status replaces the list until hideStatusView brings the list back.
            hideMainListView();
        } else {
            if (currentTask != null) {
                currentTask.run();
            }
        }
    }

    /**
     * The task is stored before saving so the scan callback can run it. It uses the scanner's URI
     * rather than fileUri.
     */
    public void sendViaMMS() {
        currentTask = new Runnable() {
            @Override
            public void run() {
                Resources resources = main.getResources();
                String action = resources.getString(R.string.publish_menu_mms_intent);
                ActionUtils.sendViaVideoMessage(main, text, mediaScannerNotifier.getUri(), mimeType, action, 7);
            }
        };
        saveImageToGallery(false);
    }

    /**
     * Runs on the UI thread because it updates views, and it tells the feedback listener when one
     * is set.
     */
    private void onError() {
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.showIndeterminateProgressBar(false);
                statusView.setStatusText(R.string.upload_failed);
                statusView.showView();
                if (getFacebookSharingFeedback() != null) {
                    getFacebookSharingFeedback().onError();
                }
            }
        });
    }

    /**
     * The title goes into the subject, and the text fills the title, body and SMS body extras, so
     * each target app finds the text in the field it reads.
     */
    private void setupIntent() {
        sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(android.content.Intent.EXTRA_TITLE, text);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        sendIntent.putExtra(SMS_BODY, text);
        sendIntent.setType(mimeType);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Above M a file URI cannot be handed to other apps, so it is wrapped through this app's
        // FileProvider, under the authority the app declares for it.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.M) && fileUri != null){
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String applicationId = FunnetworkFileProvider.getFileProviderAuth(main);
            Uri contentUri = FileProvider.getUriForFile(main, applicationId, new File(fileUri.getPath()));
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        } else {
            // Up to M, or when no file is set, the raw fileUri (possibly null) is attached.
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        }
    }

    private void showMainListView() {
        sharingListMainView.setVisibility(View.VISIBLE);
    }

    private void hideMainListView() {
        sharingListMainView.setVisibility(View.GONE);
    }

    /**
     * View.isShown is false unless this view and all its ancestors are visible, so it also reads
     * false once the list is detached.
     */
    public boolean isStatusViewVisible() {
        return statusView.isShown();
    }

    /**
     * Returns whether anything was hidden, letting back handling consume the press only when a
     * status was showing. It also hides the invite layout and brings the list back.
     */
    public boolean hideStatusView() {
        if (isStatusViewVisible()) {
            statusView.hideView();
            statusView.showSharingListStatusInviteLayout(false);
            showMainListView();
            return true;
        } else {
            return false;
        }
    }

    public boolean isExternalAppLaunched() {
        return externalAppLaunched;
    }

    public void setExternalAppLaunched() {
        externalAppLaunched = true;
    }

    /**
     * Builds the compact icon row and shares this helper's state manager with the icons view. The
     * age check here can only lower the flag, never raise it.
     */
    public void initSharingIconsView(SharingIconsView iconsView, String mimeType) {

        if (this.iconsView != iconsView) {
            this.iconsView = iconsView;
        }

        boolean userOldEnough = main.getGridManager().getAgeGateInfo().getAgeGatePassed();
        if (!userOldEnough) {
            userOldEnoughToShowButton = false;
            Logger.debug("==AgeGate== initSharingIconsView userOldEnoughToShowButton: " + userOldEnoughToShowButton);
        }

        iconsView.init(stateManager);

        // Uses the icon-specific group list, loaded only when no list is loaded yet.
        if (sharingListObjects == null) {
            sharingListObjects = SharingListObject.getImageIconsListFromGridDataOrUseFallback(sharedPreferences);
        }

        Preconditions.checkNotNull(mimeType, "Mime type must not be null here!");
        this.mimeType = mimeType;

        LinkedList<SharingAppItem> listItems = generateSharingAppItems();

        // Modify array for Sharing Icons view.
        LinkedList<SharingAppItem> iconsListItems = new LinkedList<>();
        SharingAppItem galleryItem = null;
        int numOfIcons = main.getResources().getInteger(R.integer.imageSharingIconsNumOfIcons);

        // One slot is kept for Gallery. For example, with 4 icons configured and 6 items, min(4,
        // 6) - 1 = 3 other apps are taken, then Gallery is appended, giving 4 columns. With no
        // items the limit is -1 and none are added.
        int maxFbIcons = Math.min(numOfIcons, listItems.size()) - 1;
        // Leave space for gallery.
        for (int i = 0; i < listItems.size(); ++i) {

            // Gallery is always placed last, wherever it appears in the list.
            if (listItems.get(i).getAppUiAction() == ImageSharingAction.BUTTON_HARDCODED_GALLERY) {
                galleryItem = listItems.get(i);
            } else {
                if (iconsListItems.size() < maxFbIcons) {
                    iconsListItems.add(listItems.get(i));
                }
            }
        }

        if (galleryItem == null) {
            Logger.error("Gallery item still null!");
        } else {
            iconsListItems.add(galleryItem);
        }

        iconsView.setAppItems(iconsListItems);
        iconsView.setNumColumns(iconsListItems.size());

        // The state is created once and reused, but START is fired on every initialisation.
        if (imageSharingIconsState == null) {
            imageSharingIconsState = new ImageSharingIconsState();
            imageSharingIconsState.setImageSharingListViewHelper(this);
        }
        stateManager.fireAction(imageSharingIconsState, ImageSharingAction.START);
    }

    /**
     * The first call inflates the view and initialises it for JPEG; later calls only refresh the
     * age flag (lowering it at most) and return the same view.
     */
    public SharingIconsView inflateSharingIconsView() {

        if (iconsView == null) {
            iconsView = (SharingIconsView) View.inflate(main, R.layout.sharing_icons, null);
            initSharingIconsView(iconsView, MIME_TYPE_IMAGE_JPEG);
        } else {
            boolean userOldEnough = main.getGridManager().getAgeGateInfo().getAgeGatePassed();
            if (!userOldEnough) {
                userOldEnoughToShowButton = false;
                Logger.debug("==AgeGate== inflateSharingIconsView userOldEnoughToShowButton: " + userOldEnoughToShowButton);
            }
        }
        return iconsView;
    }

    /**
     * Takes string resource IDs; passing -1 restores the default messages.
     */
    public void setSaveSuccessStrings(int galleryString, int fbString) {
        gallerySuccess = galleryString;
        fbSuccess = fbString;
    }

    /**
     * On a failed result, the dialog stays open and shows its not-available view, and the active
     * UI is rebuilt so restricted buttons disappear. Any other result replays the held action and
     * dismisses the dialog. The Gallery button inside the dialog fires the gallery action with the
     * held event data.
     */
    public void showAgeScreeningDialog() {
        AgeGateDialog dialog = new AgeGateDialog(main);
        dialog.setOnResultListener(new AgeGateDialog.OnResultListener() {
            @Override
            public void onResultListener(AgeGateState action, @NonNull AgeGateDialog dialog) {

                switch (action) {
                    case AGE_GATE_FAILED:
                        Logger.debug("==AgeGate== showAgeScreeningDialog AGE_GATE_FAILED");
                        dialog.getAgeGateView().showImageNotAvailableView();
                        setUserOldEnoughToShowButton(false);
                        if (iconsView == null) {
                            initView();
                        } else {
                            initSharingIconsView(iconsView, mimeType);
                        }
                        break;
                    default:
                        stateManager.fireAction(deferredActionPair.first, deferredActionPair.second);
                        deferredActionPair = null;
                        dialog.dismiss();
                        break;
                }
            }
        });

        dialog.setOnSharingButtonPressedListener(new AgeGateDialog.OnSharingButtonPressedListener() {
            @Override
            public void onSharingButtonPressedListener(AgeGateAction ageGateAction, @NonNull AgeGateDialog dialog) {

                switch (ageGateAction) {
                    case BUTTON_GALLERY:
                        stateManager.fireAction(ImageSharingAction.BUTTON_HARDCODED_GALLERY, deferredActionPair.second);
                        deferredActionPair = null;
                        break;
                }
                // The dialog is dismissed for every sharing-button action, not only Gallery.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Returns true when the action is held back. Gallery saves are always allowed. Actions other
     * than ImageSharingAction fail the cast. The held pair is stored just after the dialog is
     * shown, and its listeners read it when the user answers.
     */
    protected boolean checkForAgeCheck(UiAction action, Object eventData) {

        ImageSharingAction imageSharingAction = (ImageSharingAction) action;
        switch (imageSharingAction) {
            case BUTTON_HARDCODED_GALLERY:
                //No warning needed, do nothing
                return false;
            default:
                break;
        }

        AgeGateState ageGateState = main.getGridManager().getAgeGateInfo().getAgeGateState();
        Logger.debug("==AgeGate== checkForAgeCheck: " + ageGateState.toString());
        switch (ageGateState) {
            case AGE_GATE_NEVER_USED:
                showAgeScreeningDialog();
                deferredActionPair = new Pair<>(action, eventData);
                return true;
            // The action is held without showing the dialog again.
            case AGE_GATE_FAILED:
                deferredActionPair = new Pair<>(action, eventData);
                return true;
            case AGE_GATE_PASSED:
            default:
                return false;
        }
    }

    /**
     * Only START is accepted; any other action throws IllegalStateException naming the action and
     * this helper. A null action fails in the enum switch itself.
     */
    protected void handleAgeScreeningActions(UiAction action, Object eventData) {

        switch ((AgeGateAction) action) {
            case START:
                return;
            default:
                if (action != null) {
                    throw new IllegalStateException("Unknown action = " + action.getClass().getSimpleName() + "."
                            + action + ", state = " + this);
                } else {
                    throw new IllegalStateException("Unknown action = " + action + ", state = " + this);
                }
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public String getAdditionalEvent() {
        return additionalEventKey;
    }

    /**
     * The value is what getAdditionalEventParameter returns; hideInternal clears both.
     */
    public void setAdditionalEvent(String additionalEventKey, String additionalEventValue) {
        this.additionalEventKey = additionalEventKey;
        this.additionalEventValue = additionalEventValue;
    }

    public String getAdditionalEventParameter() {
        return additionalEventValue;
    }

    public SharingListStatusView getStatusView() {
        return statusView;
    }

    public FacebookSharingFeedback getFacebookSharingFeedback() {
        return facebookSharingFeedback;
    }

    public void setFacebookSharingFeedback(FacebookSharingFeedback facebookSharingFeedback) {
        this.facebookSharingFeedback = facebookSharingFeedback;
    }

    public boolean isShowAndHideParrentGroupAsWell() {
        return showAndHideParrentGroupAsWell;
    }

    public void setShowAndHideParrentGroupAsWell(boolean showAndHideParrentGroupAsWell) {
        this.showAndHideParrentGroupAsWell = showAndHideParrentGroupAsWell;
    }

    public MainProxy getMain() {
        return main;
    }

    public OnCloseButtonPressed getOnCloseButtonPressed() {
        return onCloseButtonPressed;
    }

    public void setOnCloseButtonPressed(OnCloseButtonPressed onCloseButtonPressed) {
        this.onCloseButtonPressed = onCloseButtonPressed;
    }

    public UiStateManager getStateManager() {
        return stateManager;
    }

    public OnPreButtonClicked getOnPreButtonClicked() {
        return onPreButtonClicked;
    }

    public void setOnPreButtonClicked(OnPreButtonClicked onPreButtonClicked) {
        this.onPreButtonClicked = onPreButtonClicked;
    }

    public OnPostButtonClicked getOnPostButtonClicked() {
        return onPostButtonClicked;
    }

    public void setOnPostButtonClicked(OnPostButtonClicked onPostButtonClicked) {
        this.onPostButtonClicked = onPostButtonClicked;
    }

    /**
     * initView reads the age-gate info again and overrides this flag, while initSharingIconsView
     * only ever lowers it.
     */
    protected void setUserOldEnoughToShowButton(boolean value) {
        userOldEnoughToShowButton = value;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Storage permission request issued when saving to the gallery
        if (requestCode == 195) {
            // A save is replayed only while the list is visible, a save is pending and the first
            // result was granted. The pending value is cleared in every case, so one result
            // replays at most once.
            if (isShown() && pendingSharingAction != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImageToGallery(pendingSharingAction);
            }
            pendingSharingAction = null;
        }
    }
}
