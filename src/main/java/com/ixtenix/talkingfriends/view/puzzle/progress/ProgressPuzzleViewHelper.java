/*
 * Runs the progress puzzle soft view and keeps the unlock progress of every puzzle picture.
 * initPuzzles restores that progress from shared preferences as Gson JSON, or rebuilds it from the
 * image folders and labels.json files under the asset root. Unlocks enter through
 * unlockNextPuzzlePiece (a random few pieces), unlockPuzzle and unlockNextPuzzle (a whole picture)
 * or unlockAllPuzzles. Each of them changes the shared puzzlesStatus list and saves it, and the
 * first three can also render an unlock bitmap through animatePuzzlePiecesUnlock and
 * setupAnimation. showInternal builds the ProgressPuzzleView lazily through initViewBeforeShow and
 * drives it with the UiStateManager it shares with the drag puzzle helper, and hideInternal tears
 * it down again. An animation requested while no view exists is stored and played on the next
 * show.
 */
package com.ixtenix.talkingfriends.view.puzzle.progress;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.obstructions.ObstructionsUtil;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.sharinglist.FacebookSharingFeedback;
import com.ixtenix.talkingfriends.gui.view.sharinglist.ImageSharingListViewHelper;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.view.puzzle.R;
import com.ixtenix.talkingfriends.view.puzzle.drag.DragPuzzleAction;
import com.ixtenix.talkingfriends.view.puzzle.drag.DragPuzzleViewHelper;
import com.ixtenix.talkingfriends.view.puzzle.drag.control.DragPuzzleState;
import com.ixtenix.talkingfriends.view.puzzle.progress.control.ProgressPuzzleState;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzlePiece;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleStatus;
import com.ixtenix.talkingfriends.view.puzzle.progress.view.ProgressPuzzleItemView;
import com.ixtenix.talkingfriends.view.puzzle.progress.view.ProgressPuzzlePieceView;
import com.ixtenix.talkingfriends.view.puzzle.progress.view.ProgressPuzzleView;
import com.ixtenix.util.PermutationSet;
import com.ixtenix.util.Randomizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.springframework.util.FileCopyUtils;

public class ProgressPuzzleViewHelper extends AbstractSoftViewHelper implements EventListener {

    /**
     * Key whose value holds the label list inside a set's labels.json.
     */
    private static final String LABELS_JSON_TAG = "labels";
    /**
     * Appended to a set's asset folder path to find that set's label file.
     */
    private static final String LABELS_JSON_FILE = "/labels.json";

    /**
     * Asset folder whose entries are the puzzle sets; updatePuzzlesStatus sorts them numerically,
     * and each set holds .jpg pictures plus a labels.json.
     */
    private String pathToPuzzleAssets = "puzzles";
    /**
     * Handed to each new view; unloadProgressPuzzleViews clears it for good once the view reports
     * the dialog was shown.
     */
    private boolean showNeedNetConnectionDialog = true;

    private MainProxy mainProxy;

    private ViewGroup softViewPlaceholder;
    private LinearLayout puzzleTopButtonsLayout;

    /**
     * One entry per puzzle picture, in order of set number and then file name, so a picture's
     * index is its position across all sets; persisted under PREFS_PUZZLES_PROGRESS.
     */
    private LinkedList<ProgressPuzzleStatus> puzzlesStatus;
    /**
     * The 3x3 piece masks shared by the view and the unlock renderer; built once by
     * createPuzzlePieces.
     */
    private ProgressPuzzlePiece[][] puzzlePieces;
    private ProgressPuzzleView puzzleView;
    private ImageSharingListViewHelper sharingListViewHelper;
    private Bitmap animatePuzzleBackground;
    /**
     * Pieces of the puzzle last touched by unlockNextPuzzlePiece; stays -1 until that method first
     * runs.
     */
    private int lastUnlockedPuzzlePiecesNumber = -1;
    /**
     * Index of the puzzle last picked as the one being unlocked; unlockNextPuzzlePiece uses it to
     * start the following puzzle.
     */
    private int lastStartedPuzzleIndex = -1;
    /**
     * Saved from the view when it is unloaded, so the next show can reopen near the same puzzle.
     */
    private int lastSelectedPuzzleIndex = -1;
    /**
     * Loaded in initPuzzles, raised by unlockNextPuzzlePiece and unlockAllPuzzles, and saved with
     * the progress.
     */
    private int numOfPuzzleUnlocks = -1;
    /**
     * Index of a pending unlock animation, or -1 for none; showInternal consumes and resets it.
     */
    private int animatePuzzleIndex = -1;
    /**
     * Threshold of unlocked pieces across all puzzles. showInternal plays the tutorial at or below
     * it, and unlockNextPuzzlePiece refills the first puzzle below it. The default 8 equals the 9
     * - 1 pieces set by unlockFirstFewPuzzlePieces.
     */
    private int unlockFirstPuzzlePiecesNum = 8;
    private int puzzleOverlayRID = R.drawable.puzzle_grid;
    private int puzzleFrameRID = R.drawable.puzzle_grid_frame;

    private ProgressPuzzleState mainState;
    private UiStateManager uiStateManager;
    private FacebookSharingFeedback facebookSharingFeedback;

    private BuyInterface buyInterface;

    private Integer puzzleUnlockedAnimationEndEventId = null;

    private DragPuzzleViewHelper dragPuzzleViewHelper;

    private Comparator<String> comparator;
    private Comparator<String> comparatorAsInt;

    private boolean showInterstitialOnClose = true;
    private int puzzleMaskWidth;
    private int puzzleMaskHeight;
    private String analyticsWhereParam;

    public static final int SOFT_VIEW_ID = 478921358;

    /**
     * Grid size handed to the drag puzzle helper; it is separate from the 3x3 grid of progress
     * pieces.
     */
    public static final int PUZZLE_ROWS = 4;
    public static final int PUZZLE_COLUMNS = 4;

    /**
     * The progress puzzle has 3 x 3 = 9 pieces; the arrays are indexed [row][column].
     */
    private static final int NUM_OF_PUZZLE_PIECES_HORIZONTAL = 3;
    private static final int NUM_OF_PUZZLE_PIECES_VERTICAL = 3;

    /**
     * unlockNextPuzzlePiece picks one entry by index. The repeats make 1 three entries, 2 two and
     * 3 one, so an even pick over indexes gives 1 piece half the time and 3 pieces a sixth of the
     * time.
     */
    private static final int[] SHOW_PUZZLE_PIECES_WEIGHTS = {1, 1, 1, 2, 2, 3};

    /**
     * Mask offset ratios given to some piece edges in createPuzzlePieces; the double ratio is used
     * on both sides of the centre column pieces.
     */
    private static final double PUZZLE_CROP_RATIO = 0.21637426900584794;
    private static final double PUZZLE_CROP_DOUBLE_RATIO = 37.0 / 208.0;

    /**
     * Number of puzzles per set. It sets how many stored entries initPuzzles requires and how
     * numOfUnlockedPuzzleSets groups puzzles into levels.
     */
    private static final int PUZZLES_PER_LEVEL = 5;

    private static final String FALLBACK_LANGUAGE = "en";
    /**
     * Both keys live in the private "prefs_puzzle" preferences file, written together by
     * saveCurrentPuzzlesStatus.
     */
    private static final String PREFS_NUM_OF_PUZZLE_UNLOCKS = "numberOfPuzzleUnlocks";
    private static final String PREFS_PUZZLES_PROGRESS = "puzzlesProgress";

    private static final String DOT_JPG = ".jpg";

    private static final String UTF_8 = "UTF-8";
    
    /**
     * Purchase hooks supplied by the caller. This class calls hasBoughtUnlock and unlockItems
     * itself and passes the whole interface on to the view.
     */
    public interface BuyInterface {
        int getUnlockedPiecePrice();
        boolean unlock(int level);
        boolean unlockAll(boolean showMessages);
        boolean isUnlimited();
        boolean hasBoughtUnlock();
        void unlockItems(boolean isHasBoughtUnlock);
        void openPurchaseScreen(ProgressPuzzleStatus puzzle);
        int getBalance();
    }

    /**
     * Wires the one UiStateManager and placeholder into the drag helper so both views run on the
     * same state machine. initPuzzles runs last, so puzzlesStatus is ready before any other method
     * is called.
     */
    public ProgressPuzzleViewHelper(MainProxy instance, BuyInterface buyInterface) {
        this.mainProxy = instance;
        softViewPlaceholder = instance.getSoftViewPlaceholder();
        this.buyInterface = buyInterface;

        uiStateManager = new UiStateManager();
        mainState = new ProgressPuzzleState(this);
        dragPuzzleViewHelper = new DragPuzzleViewHelper(instance, PUZZLE_ROWS, PUZZLE_COLUMNS);
        dragPuzzleViewHelper.setUiStateManager(uiStateManager);
        dragPuzzleViewHelper.setSoftViewPlaceholder(softViewPlaceholder);
        dragPuzzleViewHelper.setProgressPuzzleViewHelper(this);

        // Plain string order for picture file names, so "10.jpg" sorts before "2.jpg".
        comparator = new Comparator<String>() {
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        };

        // Numeric order for set folder names, e.g. "2" vs "10" gives -8 so 2 comes first. If
        // either name is not an integer, the pair falls back to string order.
        comparatorAsInt = new Comparator<String>() {
            public int compare(String obj1, String obj2) {
                int num1;
                int num2;
                try {
                    num1 = Integer.valueOf(obj1);
                    num2 = Integer.valueOf(obj2);
                } catch (Exception e) {
                    return obj1.compareTo(obj2);
                }
                return num1 - num2;
            }
        };

        initPuzzles();
    }

    @Override
    public void onBannerHeightChange(int bannerHeight){
        if (puzzleTopButtonsLayout == null){
            puzzleTopButtonsLayout = (LinearLayout) mainProxy.findViewById(R.id.puzzleTopButtonsLayout);           
        }
        // Returns before forwarding when the layout is not inflated yet, so the child helpers are
        // not updated either.
        if (puzzleTopButtonsLayout == null)return;
        LinearLayout.LayoutParams newLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        newLayoutParams.topMargin = mainProxy.mO7adsManager.getBannerHeightInPx(mainProxy);
        puzzleTopButtonsLayout.setLayoutParams(newLayoutParams);
        
        if (dragPuzzleViewHelper != null)
            dragPuzzleViewHelper.onBannerHeightChange(bannerHeight);
        if (sharingListViewHelper != null)
            sharingListViewHelper.onBannerHeightChange(bannerHeight);
    }

    /**
     * Safe to call repeatedly, because the pieces and the view are created only when missing. The
     * first START is fired with mainState to enter the initial state; later calls send START to
     * whatever state is current.
     */
    public void initViewBeforeShow() {
        if (puzzlePieces == null) {
            createPuzzlePieces();
        }

        if (puzzleView == null) {
            puzzleView = (ProgressPuzzleView) View.inflate(softViewPlaceholder.getContext(),
                    R.layout.progress_puzzle, null);
            puzzleView.setShowNeedNetConnectionDialog(showNeedNetConnectionDialog);
            puzzleView.setPuzzleOverlayRID(puzzleOverlayRID);
            puzzleView.setPuzzleFrameRID(puzzleFrameRID);
            puzzleView.init(uiStateManager, puzzlePieces, puzzlesStatus, buyInterface);
        }

        if (uiStateManager.getCurrentState() == null) {
            uiStateManager.fireAction(mainState, ProgressPuzzleAction.START);

        } else {
            uiStateManager.fireAction(ProgressPuzzleAction.START);

        }
    }

    /**
     * The view can only be shown once at least one puzzle status exists.
     */
    protected boolean canShowInternal() {
        return puzzlesStatus != null && !puzzlesStatus.isEmpty();
    }

    protected void showInternal() {

        initViewBeforeShow();

        // Events -2 and -7 stop the tutorial video through onEvent; hideInternal removes both
        // listeners.
        mainProxy.getEventBus().addListener(-2, this);
        mainProxy.getEventBus().addListener(-7, this);

        // Uses <=, while checkAndUnlockFirstFewPuzzlePieces uses <. With the default 8 and a fresh
        // first puzzle at 8 pieces, the tutorial keeps playing until a ninth piece is unlocked.
        if (numOfAllUnlockedPuzzlePieces() <= unlockFirstPuzzlePiecesNum) {
            softViewPlaceholder.addView(puzzleView);
            puzzleView.hideMainLayoutForVideoTutorial();
            TalkingFriendsApplication.getSurface().setVisibility(View.GONE);
            uiStateManager.fireAction(ProgressPuzzleAction.PLAY_PUZZLE_TUTORIAL_NO_PIECES_UNLOCKED);
            return;
        }

        // A pending animation wins. Otherwise the loop keeps the last UNLOCKED index, and an
        // earlier lastSelectedPuzzleIndex overrides it. E.g. indexes 0..3 unlocked with last
        // selected 1 gives 1; with last selected -1 it gives 3. With nothing unlocked, the last
        // selected index stays.
        int puzzleIndexToShow;
        if (animatePuzzleIndex > -1) {
            puzzleIndexToShow = animatePuzzleIndex;
        } else {
            puzzleIndexToShow = lastSelectedPuzzleIndex;
            if (puzzlesStatus != null && !puzzlesStatus.isEmpty()) {
                for (int i = 0; i < puzzlesStatus.size(); i++) {
                    if (puzzlesStatus.get(i).getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.UNLOCKED) {
                        puzzleIndexToShow = i;
                    }
                }
                if (lastSelectedPuzzleIndex > -1
                        && lastSelectedPuzzleIndex < puzzleIndexToShow) {
                    puzzleIndexToShow = lastSelectedPuzzleIndex;
                }
            }
        }
        puzzleView.setCurrentlyShownPuzzleIndex(puzzleIndexToShow);
        // The stored bitmap is applied once and then cleared, together with the index, so a later
        // show does not replay it.
        if (animatePuzzleBackground != null) {
            if (animatePuzzleIndex != -1) {
                puzzleView.setupAnimation(animatePuzzleBackground, animatePuzzleIndex);
            }
        }
        animatePuzzleBackground = null;
        animatePuzzleIndex = -1;

        RelativeLayout.LayoutParams puzzleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // If top obstruction is visible, puzzle view is pushed below it.
        if (ObstructionsUtil.getObstructionsHeight(mainProxy) > 0) {
            // A fixed 80 px offset, set only when an obstruction has height; otherwise the view
            // keeps its inflated layout params.
            puzzleParams.topMargin = 80;
            puzzleView.setLayoutParams(puzzleParams);
        }

        softViewPlaceholder.addView(puzzleView);

        // When the sharing list hides itself, the whole puzzle soft view closes as well.
        sharingListViewHelper = new ImageSharingListViewHelper(mainProxy,
                softViewPlaceholder, null) {

            protected void showInternal() {
                super.showInternal();
            }

            protected void hideInternal() {
                super.hideInternal();
                ProgressPuzzleViewHelper.this.close();
            }

        };
        
        sharingListViewHelper.setFacebookSharingFeedback(getFacebookSharingFeedback());
        
        // Started here and stopped in hideInternal, so queue processing matches the view's
        // lifetime.
        MainProxy.messageQueue.startProcessing(mainProxy);
        TalkingFriendsApplication.getSurface().setVisibility(View.GONE);
        TalkingFriendsApplication.getBackgroundView().setVisibility(View.GONE);

        // Runs after addView so the top buttons layout can be found and given the banner margin.
        onBannerHeightChange(mainProxy.mO7adsManager.getBannerHeightInPx(mainProxy));
    }

    /**
     * Restores the main surface and background that showInternal hid, and unregisters the tutorial
     * video listeners.
     */
    protected void hideInternal() {
        TalkingFriendsApplication.getSurface().setVisibility(View.VISIBLE);
        TalkingFriendsApplication.getBackgroundView().setVisibility(View.VISIBLE);

        mainProxy.getEventBus().removeListener(-2, this);
        mainProxy.getEventBus().removeListener(-7, this);

        // A null state and action clear the state machine, so the next initViewBeforeShow enters
        // mainState again.
        uiStateManager.fireAction((UiState) null, null);

        if (TalkingFriendsApplication.isInDebugMode()) {
            // The progress is saved here only in debug mode; the unlock methods save after every
            // change.
            saveCurrentPuzzlesStatus();
        }
        if (dragPuzzleViewHelper.isShown()) {
            dragPuzzleViewHelper.hide();
        }
        unloadProgressPuzzleViews();

        MainProxy.messageQueue.stopProcessing();
        // Cleared because the layout belonged to the destroyed view; onBannerHeightChange looks it
        // up again next time.
        puzzleTopButtonsLayout = null;
    }

    /**
     * Back goes first to an open sharing list, then to the drag puzzle state, and otherwise to the
     * progress puzzle state; it is always reported as handled.
     */
    protected boolean onBackPressedInternal() {
        if (sharingListViewHelper != null &&
                sharingListViewHelper.isShown()) {

            sharingListViewHelper.onBackPressed();
            return true;
        } else if (uiStateManager.getCurrentState() instanceof DragPuzzleState) {
            uiStateManager.fireAction(DragPuzzleAction.BACK);
            return true;
        } else {
            uiStateManager.fireAction(ProgressPuzzleAction.BACK);
            return true;
        }
    }

    /**
     * Sends CLOSE to whichever puzzle state machine is active, mirroring the back handling without
     * the sharing list.
     */
    protected void cancelInternal() {
        if (uiStateManager.getCurrentState() instanceof DragPuzzleState) {
            uiStateManager.fireAction(DragPuzzleAction.CLOSE);
        } else {
            uiStateManager.fireAction(ProgressPuzzleAction.CLOSE);
        }
    }

    public void close() {
        mainProxy.checkAndCloseSoftView(SOFT_VIEW_ID);
    }

    @Override
    public void onEvent(int eventId, Object eventData) {
        // Events arriving while no view is loaded are ignored.
        if (puzzleView == null) {
            return;
        }
        switch (eventId) {
        case -7:
        case -2:
            puzzleView.stopPuzzleTutorialVideo();
            break;
        default:
            return;
        }
    }

    /**
     * Loads the unlock counter, then tries the stored JSON. The stored list is kept as is only if
     * it has at least sets x 5 entries and its first picture path still opens. E.g. 3 set folders
     * need at least 15 entries. Any parse or check exception is printed and leads to a rebuild.
     */
    private void initPuzzles() {

        SharedPreferences puzzlePrefs = mainProxy.getSharedPreferences(
                "prefs_puzzle", Context.MODE_PRIVATE);
        numOfPuzzleUnlocks = puzzlePrefs.getInt(PREFS_NUM_OF_PUZZLE_UNLOCKS, 0);

        Gson gson = new Gson();

        String puzzlesStatusJSON = puzzlePrefs.getString(PREFS_PUZZLES_PROGRESS, null);

        if (puzzlesStatusJSON != null) {
            try {
                puzzlesStatus = gson.fromJson(puzzlesStatusJSON,
                        new TypeToken<LinkedList<ProgressPuzzleStatus>>() {
                        }.getType());
                if (puzzlesStatus != null
                        && puzzlesStatus.size() >= numOfAllPuzzlesInAssets()
                        && checkIfPathToPuzzlesStillCorrect()) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A parsed but rejected list is kept, so updatePuzzlesStatus refreshes paths and captions
        // in place and keeps progress by index.
        if (puzzlesStatus == null) {
            puzzlesStatus = new LinkedList<ProgressPuzzleStatus>();
        }

        // A fresh install starts the first puzzle with 8 of its 9 pieces unlocked.
        if (puzzlesStatus.isEmpty()) {
            puzzlesStatus.add(unlockFirstFewPuzzlePieces());
        }

        updatePuzzlesStatus();
    }

    /**
     * Keeps only .jpg names and sorts them as strings; this order decides both puzzle indexes and
     * which label each picture gets.
     */
    private List<String> sortAndFilterFilesArray(String[] array) {
        List<String> list = new LinkedList<String>();
        for (int i = 0; i < array.length; i++) {
            if (array[i].endsWith(DOT_JPG)) {
                list.add(array[i]);
            }
        }
        Collections.sort(list, comparator);
        return list;
    }

    private List<String> sortFilesArrayAsInt(String[] array) {
        List<String> list = new LinkedList<String>();
        for (int i = 0; i < array.length; i++) {
            list.add(array[i]);
        }
        Collections.sort(list, comparatorAsInt);
        return list;
    }

    @SuppressWarnings("unchecked")
    private List<String> parseLabelsJsonFile(String puzzlePath) {

        Gson gson = new Gson();
        JSONObject jsonObject;
        AssetManager assets = mainProxy.getAssets();
        InputStream labelsJsonStream;

        try {
            labelsJsonStream = assets.open(puzzlePath + LABELS_JSON_FILE);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        List<HashMap<String, String>> labels;

        try {
            Reader urlReader = new BufferedReader(new InputStreamReader(labelsJsonStream, UTF_8));
            jsonObject = new JSONObject(FileCopyUtils.copyToString(urlReader));
            String labelsJsonArray = jsonObject.getString(LABELS_JSON_TAG);
            labels = gson.fromJson(labelsJsonArray,
                    new TypeToken<List<HashMap<String, String>>>() {
                    }.getType());
        } catch (Exception e) {
            Logger.error("Can't parse JSON for picture set: " + puzzlePath);
            throw new RuntimeException(e);
        }

        String localeLanguage = Locale.getDefault().getLanguage();
        List<String> puzzleLabels = new LinkedList<String>();

        for (int cLabel = 0; cLabel < labels.size(); cLabel++) {
            String label = labels.get(cLabel).get(localeLanguage);
            if (label == null) {
                label = labels.get(cLabel).get(FALLBACK_LANGUAGE);
            }
            puzzleLabels.add(label);
        }

        return puzzleLabels;
    }

    private void createPuzzlePieces() {
        if (puzzlePieces != null) {
            return;
        }

        // Indexed [row][column] with row 0 at the top; each piece gets its drawable plus mask
        // offset ratios on some of its edges.
        puzzlePieces = new ProgressPuzzlePiece[NUM_OF_PUZZLE_PIECES_VERTICAL][NUM_OF_PUZZLE_PIECES_HORIZONTAL];

        puzzlePieces[0][0] = new ProgressPuzzlePiece(R.drawable.puzzle_top_left, mainProxy.getResources());
        puzzlePieces[0][0].setMaskOffsetRatioBottom(PUZZLE_CROP_RATIO);
        puzzlePieces[0][0].setMaskOffsetRatioRight(PUZZLE_CROP_RATIO);

        puzzlePieces[0][1] = new ProgressPuzzlePiece(R.drawable.puzzle_top_center, mainProxy.getResources());
        puzzlePieces[0][1].setMaskOffsetRatioBottom(PUZZLE_CROP_RATIO);

        puzzlePieces[0][2] = new ProgressPuzzlePiece(R.drawable.puzzle_top_right, mainProxy.getResources());
        puzzlePieces[0][2].setMaskOffsetRatioLeft(PUZZLE_CROP_RATIO);

        puzzlePieces[1][0] = new ProgressPuzzlePiece(R.drawable.puzzle_middle_left, mainProxy.getResources());
        puzzlePieces[1][0].setMaskOffsetRatioBottom(PUZZLE_CROP_RATIO);

        puzzlePieces[1][1] = new ProgressPuzzlePiece(R.drawable.puzzle_middle_center, mainProxy.getResources());
        puzzlePieces[1][1].setMaskOffsetRatioLeft(PUZZLE_CROP_DOUBLE_RATIO);
        puzzlePieces[1][1].setMaskOffsetRatioRight(PUZZLE_CROP_DOUBLE_RATIO);
        puzzlePieces[1][1].setMaskOffsetRatioBottom(PUZZLE_CROP_RATIO);

        puzzlePieces[1][2] = new ProgressPuzzlePiece(R.drawable.puzzle_middle_right, mainProxy.getResources());
        puzzlePieces[1][2].setMaskOffsetRatioTop(PUZZLE_CROP_RATIO);

        // The bottom-left piece is given no mask offsets.
        puzzlePieces[2][0] = new ProgressPuzzlePiece(R.drawable.puzzle_bottom_left, mainProxy.getResources());

        puzzlePieces[2][1] = new ProgressPuzzlePiece(R.drawable.puzzle_bottom_center, mainProxy.getResources());
        puzzlePieces[2][1].setMaskOffsetRatioLeft(PUZZLE_CROP_DOUBLE_RATIO);
        puzzlePieces[2][1].setMaskOffsetRatioRight(PUZZLE_CROP_DOUBLE_RATIO);

        puzzlePieces[2][2] = new ProgressPuzzlePiece(R.drawable.puzzle_bottom_right, mainProxy.getResources());
        puzzlePieces[2][2].setMaskOffsetRatioTop(PUZZLE_CROP_RATIO);

    }

    /**
     * Reads the dialog flag and the selected index from the view before destroying it, because
     * both must outlive it; called from hideInternal.
     */
    public void unloadProgressPuzzleViews() {
        if (puzzleView != null) {
            puzzleView.onDeactivate();
            softViewPlaceholder.removeView(puzzleView);
            // &= means that once the dialog has been shown, it stays off for every later view from
            // this helper.
            showNeedNetConnectionDialog &= !puzzleView.isNeedNetConnectionDialogShown();
            lastSelectedPuzzleIndex = puzzleView.getCurrentlyShownPuzzleIndex();
            puzzleView.destroyView();
            puzzleView = null;
        }
        if (sharingListViewHelper != null) {
            sharingListViewHelper = null;
        }
    }

    /**
     * Builds a STARTED status with every piece unlocked except the centre one, i.e. 8 of 9.
     */
    private ProgressPuzzleStatus unlockFirstFewPuzzlePieces() {
        ProgressPuzzleStatus puzzleState = new ProgressPuzzleStatus();
        puzzleState.setUnlockStatus(ProgressPuzzleStatus.UnlockStatus.STARTED);

        boolean[][] unlockedPieces = new boolean[NUM_OF_PUZZLE_PIECES_VERTICAL][NUM_OF_PUZZLE_PIECES_HORIZONTAL];
        LinkedList<Integer> positions = new LinkedList<Integer>();
        for (int i = 0; i < NUM_OF_PUZZLE_PIECES_HORIZONTAL * NUM_OF_PUZZLE_PIECES_VERTICAL; i++) {
            positions.add(i);
        }
        // The middle piece stays locked, all others get unlocked
        positions.remove(4);

        for (Integer position : positions) {
            int row = position / NUM_OF_PUZZLE_PIECES_HORIZONTAL;
            int column = position % NUM_OF_PUZZLE_PIECES_HORIZONTAL;
            unlockedPieces[row][column] = true;
        }

        puzzleState.setUnlockedPieces(unlockedPieces);
        return puzzleState;
    }

    /**
     * Picks the first STARTED puzzle, or else starts the first LOCKED one, and unlocks a random 1
     * to 3 of its locked pieces. A finished puzzle becomes UNLOCKED and the next one STARTED. The
     * counter is raised and the progress saved.
     */
    public void unlockNextPuzzlePiece() {
        // Refills the first puzzle's starter pieces when the total across all puzzles has dropped
        // below the threshold, e.g. after lockAllPuzzles.
        checkAndUnlockFirstFewPuzzlePieces();

        ProgressPuzzleStatus currUnlockingPuzzle = null;
        for (int i = 0; i < puzzlesStatus.size(); i++) {
            if (puzzlesStatus.get(i).getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.STARTED) {
                currUnlockingPuzzle = puzzlesStatus.get(i);
                lastStartedPuzzleIndex = i;
                break;
            }
        }

        if (currUnlockingPuzzle == null) {
            for (int i = 0; i < puzzlesStatus.size(); i++) {
                if (puzzlesStatus.get(i).getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.LOCKED) {
                    currUnlockingPuzzle = puzzlesStatus.get(i);
                    currUnlockingPuzzle.setUnlockStatus(ProgressPuzzleStatus.UnlockStatus.STARTED);
                    lastStartedPuzzleIndex = i;
                    break;
                }
            }
        }

        // Nothing is STARTED or LOCKED, so every puzzle is already unlocked and nothing changes or
        // saves.
        if (currUnlockingPuzzle == null) {
            return;
        }

        // Holds the number of rows and is used as the row width; on the 3x3 grid the two are the
        // same.
        int numPuzzlePiecesInRow = currUnlockingPuzzle.getUnlockedPieces().length;
        LinkedList<Integer> positions = getLockedPiecesIndexes(currUnlockingPuzzle);

        int randomNumOfPuzzlePiecesToUnlock = SHOW_PUZZLE_PIECES_WEIGHTS[Randomizer.getRandomIndex(SHOW_PUZZLE_PIECES_WEIGHTS.length)];

        // initViewBeforeShow ensures puzzlePieces exists before rendering. The bitmap is made
        // before the loop changes the grid, so it shows the pieces as they were before this
        // unlock.
        initViewBeforeShow();
        animatePuzzlePiecesUnlock(currUnlockingPuzzle);

        int numPiecesUnlocked = 0;
        // Stops early when locked pieces run out, e.g. a draw of 3 with one locked piece unlocks
        // just that one.
        while (numPiecesUnlocked < randomNumOfPuzzlePiecesToUnlock && !positions.isEmpty()) {
            int randIndex = Randomizer.getRandomIndex(positions.size());
            int position = positions.remove(randIndex);
            int row = position / numPuzzlePiecesInRow;
            int col = position % currUnlockingPuzzle.getUnlockedPieces()[row].length;
            currUnlockingPuzzle.getUnlockedPieces()[row][col] = true;
            numPiecesUnlocked++;
        }

        // No locked pieces remain. E.g. finishing index 2 marks it UNLOCKED, tells the buy
        // interface, and sets index 3 to STARTED if it exists.
        if (positions.isEmpty()) {
            currUnlockingPuzzle.setUnlockStatus(ProgressPuzzleStatus.UnlockStatus.UNLOCKED);
            buyInterface.unlockItems(false);

            if ((lastStartedPuzzleIndex + 1) < puzzlesStatus.size()) {
                puzzlesStatus.get(lastStartedPuzzleIndex + 1).setUnlockStatus(ProgressPuzzleStatus.UnlockStatus.STARTED);
            }
        }

        // Here the puzzle is always STARTED or UNLOCKED, so its piece count is recorded.
        if (currUnlockingPuzzle.getUnlockStatus() != ProgressPuzzleStatus.UnlockStatus.LOCKED) {
            lastUnlockedPuzzlePiecesNumber = numOfUnlockedPuzzlePieces(currUnlockingPuzzle);
        }
        numOfPuzzleUnlocks++;
        saveCurrentPuzzlesStatus();
    }

    /**
     * Returns the row-major positions of locked cells, row * width + column. E.g. a grid with only
     * the centre locked gives [4].
     */
    public LinkedList<Integer> getLockedPiecesIndexes(ProgressPuzzleStatus puzzleState) {
        int numPuzzlePiecesInRow = puzzleState.getUnlockedPieces().length;
        LinkedList<Integer> positions = new LinkedList<Integer>();

        for (int row = 0; row < puzzleState.getUnlockedPieces().length; row++) {
            for (int col = 0; col < puzzleState.getUnlockedPieces()[row].length; col++) {
                if (!puzzleState.getUnlockedPieces()[row][col]) {
                    int position = row * numPuzzlePiecesInRow + col;
                    positions.add(position);
                }
            }
        }

        return positions;
    }

    /**
     * Writes the status list as JSON plus the unlock counter and applies both asynchronously.
     * Serialisation errors are printed, and nothing is stored in that case.
     */
    private void saveCurrentPuzzlesStatus() {
        SharedPreferences.Editor editor = mainProxy.getSharedPreferences(
                "prefs_puzzle", Context.MODE_PRIVATE).edit();

        try {
            Gson gson = new Gson();
            String puzzlesStatusJSON = gson.toJson(puzzlesStatus,
                    new TypeToken<LinkedList<ProgressPuzzleStatus>>() {
                    }.getType());
            if (puzzlesStatusJSON != null) {
                editor.putString(PREFS_PUZZLES_PROGRESS, puzzlesStatusJSON);
            }

            editor.putInt(PREFS_NUM_OF_PUZZLE_UNLOCKS, numOfPuzzleUnlocks);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the numerically sorted set folders and their sorted pictures, creating or updating one
     * status per picture. It sets each status's picture path and caption, and gives it an empty
     * 3x3 grid if it has none. Unreadable folders are skipped.
     */
    private void updatePuzzlesStatus() {
        String[] allFirstLevelFiles;

        try {
            allFirstLevelFiles = mainProxy.getAssets().list(pathToPuzzleAssets);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (allFirstLevelFiles == null || allFirstLevelFiles.length == 0) {
            Logger.error("No puzzle assets found!");
            return;
        }

        // Read once; if true, every puzzle is marked UNLOCKED below and the buy interface is told
        // afterwards.
        boolean hasBoughtUnlock = buyInterface.hasBoughtUnlock();

        List<String> sortedDirs = sortFilesArrayAsInt(allFirstLevelFiles);

        for (int currDir = 0; currDir < sortedDirs.size(); currDir++) {
            String dirPath = pathToPuzzleAssets + "/" + sortedDirs.get(currDir);
            List<String> imageList;
            List<String> puzzleLabels;
            try {
                String[] allUnsortedPuzzles = mainProxy.getAssets().list(dirPath);
                imageList = sortAndFilterFilesArray(allUnsortedPuzzles);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            puzzleLabels = parseLabelsJsonFile(dirPath);

            for (int cImg = 0; cImg < imageList.size(); cImg++) {
                String imageName = imageList.get(cImg);
                if (imageName.endsWith(DOT_JPG)) {
                    // The global index assumes every set holds as many pictures as the current
                    // one. E.g. set 1 with 5 pictures, picture 2, gives index 7.
                    int currIndex = (currDir * imageList.size()) + cImg;

                    ProgressPuzzleStatus puzzleStatus;
                    // Existing entries keep their unlock progress; only their path and caption are
                    // overwritten.
                    if (currIndex < puzzlesStatus.size()) {
                        puzzleStatus = puzzlesStatus.get(currIndex);
                    } else {
                        puzzleStatus = new ProgressPuzzleStatus();
                        puzzlesStatus.add(puzzleStatus);
                    }

                    if (hasBoughtUnlock) {
                        puzzleStatus.setUnlockStatus(ProgressPuzzleStatus.UnlockStatus.UNLOCKED);
                    }
                    if (puzzleStatus.getUnlockedPieces() == null) {
                        boolean[][] unlockedPiecesForCurrPuzzle = new boolean[NUM_OF_PUZZLE_PIECES_VERTICAL][NUM_OF_PUZZLE_PIECES_HORIZONTAL];
                        puzzleStatus.setUnlockedPieces(unlockedPiecesForCurrPuzzle);
                    }
                    puzzleStatus.setPathToPuzzlePicture(dirPath + "/" + imageName);
                    puzzleStatus.setPuzzleCaption(puzzleLabels.get(cImg));
                }
            }
        }

        if (hasBoughtUnlock) {
            buyInterface.unlockItems(true);
        }

        saveCurrentPuzzlesStatus();
    }

    /**
     * Counts STARTED and UNLOCKED puzzles from -1 and maps them to 5-puzzle levels. 1 gives 0/5+1
     * = 1, 5 gives 4/5+1 = 1, 6 gives 5/5+1 = 2, and none gives -1/5+1 = 1 because integer
     * division truncates.
     */
    public int numOfUnlockedPuzzleSets() {
        int unlockedPuzzles = -1;
        for (ProgressPuzzleStatus puzzleStatus : puzzlesStatus) {
            if (puzzleStatus.getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.UNLOCKED ||
                    puzzleStatus.getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.STARTED) {
                unlockedPuzzles++;
            }
        }
        return (unlockedPuzzles / PUZZLES_PER_LEVEL) + 1;
    }

    public int numOfAllUnlockedPuzzles() {
        int unlockedPuzzles = 0;
        for (ProgressPuzzleStatus puzzleStatus : puzzlesStatus) {
            if (puzzleStatus.getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.UNLOCKED) {
                unlockedPuzzles++;
            }
        }
        return unlockedPuzzles;
    }

    /**
     * An UNLOCKED puzzle counts all 9 pieces whatever its grid says, a STARTED one counts its true
     * cells, and a LOCKED one counts nothing.
     */
    public int numOfAllUnlockedPuzzlePieces() {
        int unlockedPuzzlesPieces = 0;

        for (ProgressPuzzleStatus puzzleStatus : puzzlesStatus) {
            if (puzzleStatus.getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.UNLOCKED) {
                unlockedPuzzlesPieces += NUM_OF_PUZZLE_PIECES_HORIZONTAL * NUM_OF_PUZZLE_PIECES_VERTICAL;
            } else if (puzzleStatus.getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.STARTED) {
                for (int row = 0; row < puzzleStatus.getUnlockedPieces().length; row++) {
                    for (int col = 0; col < puzzleStatus.getUnlockedPieces()[row].length; col++) {
                        if (puzzleStatus.getUnlockedPieces()[row][col]) {
                            unlockedPuzzlesPieces++;
                        }
                    }
                }
            }
        }

        return unlockedPuzzlesPieces;
    }

    public int numOfUnlockedPuzzlePieces(ProgressPuzzleStatus puzzleStatus) {
        int unlockedPuzzlePieces = 0;

        for (int row = 0; row < puzzleStatus.getUnlockedPieces().length; row++) {
            for (int col = 0; col < puzzleStatus.getUnlockedPieces()[row].length; col++) {
                if (puzzleStatus.getUnlockedPieces()[row][col]) {
                    unlockedPuzzlePieces++;
                }
            }
        }

        return unlockedPuzzlePieces;
    }

    /**
     * Tells the buy interface, marks the puzzle UNLOCKED, moves the next puzzle to STARTED,
     * refreshes neighbouring views and saves. The animation is rendered before the status changes,
     * so its bitmap shows the pieces as they were before.
     */
    public void unlockPuzzle(ProgressPuzzleStatus puzzleToUnlock) {
        Logger.verbose("Unlocking puzzle: " + puzzleToUnlock.getPathToPuzzlePicture());

        buyInterface.unlockItems(false);

        boolean isCurrentlyShown = false;

        if (puzzleView != null) {
            isCurrentlyShown = puzzleView.getCurrentlyShownPuzzleView().getPuzzleStatus() == puzzleToUnlock;
        }

        // In the progress state, the animation is made only if this puzzle is on screen. Outside
        // it, the animation is made only while the helper is hidden, and setupAnimation stores it
        // for the next show.
        if (uiStateManager.getCurrentState() instanceof ProgressPuzzleState) {
            if (puzzleView != null) {
                if (isCurrentlyShown) {
                    animatePuzzlePiecesUnlock(puzzleToUnlock);
                }
            }
        } else {
            if (!isShown()){
                animatePuzzlePiecesUnlock(puzzleToUnlock);
            }
        }

        puzzleToUnlock.setUnlockStatus(ProgressPuzzleStatus.UnlockStatus.UNLOCKED);

        ProgressPuzzleStatus nextPuzzle = null;
        // The next puzzle is set to STARTED even if it was already UNLOCKED. E.g. unlocking index
        // 4 of 10 starts index 5; unlocking the last one starts nothing.
        if (puzzlesStatus.indexOf(puzzleToUnlock) + 1 < puzzlesStatus.size()) {
            nextPuzzle = puzzlesStatus.get(puzzlesStatus.indexOf(puzzleToUnlock) + 1);
            nextPuzzle.setUnlockStatus(ProgressPuzzleStatus.UnlockStatus.STARTED);
        }

        if (uiStateManager.getCurrentState() instanceof ProgressPuzzleState) {
            if (puzzleView != null) {
                if (isCurrentlyShown){
                    puzzleView.updatePuzzleStatus(puzzleToUnlock);
                    puzzleView.runUnlockPuzzlePieceAnimation(puzzleView.getCurrentlyShownPuzzleView());
                }

                // The neighbours' views are refreshed because their appearance depends on this
                // puzzle's status.
                if (puzzlesStatus.indexOf(puzzleToUnlock) - 1 >= 0) {
                    ProgressPuzzleStatus previousPuzzle = puzzlesStatus.get(puzzlesStatus
                            .indexOf(puzzleToUnlock) - 1);

                    if (puzzleView.getCurrentlyLoadedPuzzleView(previousPuzzle) != null) {
                        puzzleView.getCurrentlyLoadedPuzzleView(previousPuzzle).updateView();
                    }
                }

                if (nextPuzzle != null) {
                    if (puzzleView.getCurrentlyLoadedPuzzleView(nextPuzzle) != null) {
                        puzzleView.getCurrentlyLoadedPuzzleView(nextPuzzle).updateView();
                    }
                }
            }
        }

        saveCurrentPuzzlesStatus();
    }

    /**
     * Marks every puzzle UNLOCKED without an animation, refreshes the loaded item views and
     * buttons, and counts this as one unlock.
     */
    public void unlockAllPuzzles() {
        buyInterface.unlockItems(true);

        for (ProgressPuzzleStatus puzzleStatus : puzzlesStatus) {
            puzzleStatus.setUnlockStatus(ProgressPuzzleStatus.UnlockStatus.UNLOCKED);
        }

        if (puzzleView != null) {
            for (ProgressPuzzleItemView puzzleItemView : puzzleView.getCurrentlyShownPuzzleMap().values()) {
                puzzleItemView.updateView();
            }
            puzzleView.updatePuzzleButtons(puzzleView.getCurrentlyShownProgressPuzzleStatus());
        }
        numOfPuzzleUnlocks++;
        saveCurrentPuzzlesStatus();
    }

    /**
     * Clears every cell and sets LOCKED without saving; callers must save if the change should
     * persist.
     */
    public void lockPuzzle(ProgressPuzzleStatus puzzleToLock) {
        for (int row = 0; row < puzzleToLock.getUnlockedPieces().length; row++) {
            for (int col = 0; col < puzzleToLock.getUnlockedPieces()[row].length; col++) {
                puzzleToLock.getUnlockedPieces()[row][col] = false;
            }
        }

        puzzleToLock.setUnlockStatus(ProgressPuzzleStatus.UnlockStatus.LOCKED);
    }

    /**
     * Afterwards numOfAllUnlockedPuzzlePieces is 0, so the next unlockNextPuzzlePiece refills the
     * first puzzle's starter pieces. Nothing is saved here.
     */
    public void lockAllPuzzles() {
        Logger.debug("lockAllPuzzles", "called");
        for (ProgressPuzzleStatus puzzleStatus : puzzlesStatus) {
            lockPuzzle(puzzleStatus);
        }
    }

    /**
     * Chooses the puzzle the same way as unlockNextPuzzlePiece, promoting the first LOCKED one to
     * STARTED if none is started, then unlocks it fully through unlockPuzzle.
     */
    public void unlockNextPuzzle() {
        Logger.debug("unlockNextPuzzle", "called");

        ProgressPuzzleStatus currUnlockingPuzzle = null;
        for (int i = 0; i < puzzlesStatus.size(); i++) {
            if (puzzlesStatus.get(i).getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.STARTED) {
                currUnlockingPuzzle = puzzlesStatus.get(i);
                lastStartedPuzzleIndex = i;
                break;
            }
        }

        if (currUnlockingPuzzle == null) {
            for (int i = 0; i < puzzlesStatus.size(); i++) {
                if (puzzlesStatus.get(i).getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.LOCKED) {
                    currUnlockingPuzzle = puzzlesStatus.get(i);
                    currUnlockingPuzzle.setUnlockStatus(ProgressPuzzleStatus.UnlockStatus.STARTED);
                    lastStartedPuzzleIndex = i;
                    break;
                }
            }
        }

        if (currUnlockingPuzzle == null) {
            return;
        }

        unlockPuzzle(currUnlockingPuzzle);
    }

    /**
     * Renders the picture through the shared piece masks with the puzzle's current grid into one
     * bitmap, hands it to setupAnimation at the puzzle's index, then destroys the helper view. A
     * puzzle with no picture path fires the no-connection dialog action instead. A picture that
     * cannot be opened is rethrown as RuntimeException.
     */
    public void animatePuzzlePiecesUnlock(ProgressPuzzleStatus puzzleToUnlock) {

        if (puzzleToUnlock.getPathToPuzzlePicture() != null){
            ProgressPuzzlePieceView puzzleUnlockView = new ProgressPuzzlePieceView(mainProxy);
            puzzleUnlockView.setPuzzlePieces(puzzlePieces);
            try {
                puzzleUnlockView.setPuzzlePicture(BitmapFactory.decodeStream(
                        mainProxy.getAssets().open(puzzleToUnlock.getPathToPuzzlePicture()), null,
                        UnscaledBitmapLoader.getStandardOptions()));
            } catch (IOException e) {
                Logger.error(e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            puzzleUnlockView.setActivePieces(puzzleToUnlock.getUnlockedPieces());
            puzzleUnlockView.setPuzzleOverlayRID(puzzleOverlayRID);
            puzzleUnlockView.setPuzzleFrameRID(puzzleFrameRID);
            puzzleUnlockView.init();

            Logger.verbose("lastStartedPuzzleIndex = " + lastStartedPuzzleIndex + ", puzzlesStatus.indexOf(puzzleStatus) = " + puzzlesStatus.indexOf(puzzleToUnlock));

            Bitmap puzzleBackground = puzzleUnlockView.createPuzzleBitmap();

            setupAnimation(puzzleBackground, puzzlesStatus.indexOf(puzzleToUnlock));
            puzzleUnlockView.destroyView();

        } else {
            uiStateManager.fireAction(ProgressPuzzleAction.SHOW_DIALOG_NO_NET_CONNECTION);
        }
    }

    /**
     * With a live view the bitmap goes straight to it. Otherwise it is stored for showInternal.
     * The index is recorded in both cases, so the next show opens on that puzzle.
     */
    public void setupAnimation(Bitmap puzzleBackground, int index) {
        if (puzzleView != null){
            puzzleView.setupAnimation(puzzleBackground, index);
            animatePuzzleBackground = null;
        } else {
            animatePuzzleBackground = puzzleBackground;
        }
        animatePuzzleIndex = index;
    }

    public int getLastUnlockedPuzzlePiecesNumber(){
        return lastUnlockedPuzzlePiecesNumber;
    }

    /**
     * Looks only at the last entry, which works because puzzles are unlocked in list order; an
     * empty list counts as all unlocked.
     */
    public boolean areAllPuzzlesUnlocked() {
        if (puzzlesStatus.isEmpty()) {
            return true;
        }
        return (puzzlesStatus.getLast().getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.UNLOCKED);
    }

    /**
     * Looks only at the first entry; on an empty list getFirst throws NoSuchElementException.
     */
    public boolean areAllPuzzlesLocked() {
        return puzzlesStatus.getFirst().getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.LOCKED;
    }

    /**
     * Requires a loaded view, because the index comes from the puzzle currently on screen.
     */
    public String getPathToCurrentPuzzleAsset(){
        return getPuzzlesStatus().get(getPuzzleView().getCurrentlyShownPuzzleIndex()).getPathToPuzzlePicture();
    }

    /**
     * Returns the first puzzle that is not UNLOCKED, whether STARTED or LOCKED, or null when all
     * are unlocked.
     */
    public ProgressPuzzleStatus getFirstStartedPuzzle() {
        for (ProgressPuzzleStatus puzzle : puzzlesStatus) {
            switch (puzzle.getUnlockStatus()) {
            case STARTED:
            case LOCKED:
                return puzzle;
            case UNLOCKED:
                continue;
            }
        }
        return null;
    }

    public LinkedList<ProgressPuzzleStatus> permutateUnlockedPuzzles() {
        return permutateUnlockedPuzzles(null);
    }

    /**
     * Collects the UNLOCKED puzzles other than toPlayPuzzle, takes one permutationSet.get() per
     * collected element, and puts toPlayPuzzle first when given, whatever its status.
     */
    public LinkedList<ProgressPuzzleStatus> permutateUnlockedPuzzles(ProgressPuzzleStatus toPlayPuzzle) {
        PermutationSet<ProgressPuzzleStatus> permutationSet = new PermutationSet<ProgressPuzzleStatus>();
        LinkedList<ProgressPuzzleStatus> permutatedPuzzles = new LinkedList<ProgressPuzzleStatus>();

        for (ProgressPuzzleStatus s : puzzlesStatus)
            if (s.getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.UNLOCKED && s != toPlayPuzzle)
                permutationSet.add(s);

        for (int i = 0; i < permutationSet.size(); i++)
            permutatedPuzzles.add(permutationSet.get());

        if (toPlayPuzzle != null)
            permutatedPuzzles.addFirst(toPlayPuzzle);

        return permutatedPuzzles;
    }

    /**
     * Counts the entries of the asset root as sets; a listing failure counts as 0.
     */
    private int numOfPuzzleSetsInAssets() {
        try {
            return mainProxy.getAssets().list(pathToPuzzleAssets).length;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The expected entry count assumes each set holds exactly PUZZLES_PER_LEVEL pictures.
     */
    private int numOfAllPuzzlesInAssets() {
        return numOfPuzzleSetsInAssets() * PUZZLES_PER_LEVEL;
    }

    /**
     * Probes only the first stored picture path. A failure to open it makes initPuzzles rebuild
     * the list. On an empty list getFirst throws, which initPuzzles catches.
     */
    private boolean checkIfPathToPuzzlesStillCorrect() {
        String testPath = puzzlesStatus.getFirst().getPathToPuzzlePicture();
        try {
            getMainProxy().getAssets().open(testPath).close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Strictly below the threshold, the first puzzle's grid and status are replaced with a fresh
     * 8-of-9 STARTED status, overwriting whatever it held.
     */
    private void checkAndUnlockFirstFewPuzzlePieces() {
        if (numOfAllUnlockedPuzzlePieces() < unlockFirstPuzzlePiecesNum) {
            ProgressPuzzleStatus puzzleStatus = unlockFirstFewPuzzlePieces();
            puzzlesStatus.get(0).setUnlockedPieces(puzzleStatus.getUnlockedPieces());
            puzzlesStatus.get(0).setUnlockStatus(puzzleStatus.getUnlockStatus());
        }
    }

    public ProgressPuzzleView getPuzzleView() {
        return puzzleView;
    }

    public ImageSharingListViewHelper getSharingListViewHelper() {
        return sharingListViewHelper;
    }

    public LinkedList<ProgressPuzzleStatus> getPuzzlesStatus() {
        return puzzlesStatus;
    }

    public MainProxy getMainProxy() {
        return mainProxy;
    }

    public UiStateManager getUiStateManager() {
        return uiStateManager;
    }

    public int getNumOfPuzzleUnlocks() {
        return numOfPuzzleUnlocks;
    }

    public FacebookSharingFeedback getFacebookSharingFeedback() {
        return facebookSharingFeedback;
    }

    public void setFacebookSharingFeedback(FacebookSharingFeedback facebookSharingFeedback) {
        this.facebookSharingFeedback = facebookSharingFeedback;
    }

    public void setUiStateManager(UiStateManager uiStateManager) {
        this.uiStateManager = uiStateManager;
    }

    public ProgressPuzzleState getMainState(){
        return mainState;
    }

    public ViewGroup getSoftViewPlaceholder() {
        return softViewPlaceholder;
    }

    public void setSoftViewPlaceholder(ViewGroup softViewPlaceholder) {
        this.softViewPlaceholder = softViewPlaceholder;
    }

    public DragPuzzleViewHelper getDragPuzzleViewHelper() {
        return dragPuzzleViewHelper;
    }

    /**
     * Changes the threshold used by showInternal for the tutorial and by
     * checkAndUnlockFirstFewPuzzlePieces for refills.
     */
    public void setUnlockFirstPuzzlePiecesNum(int unlockFirstPuzzlePiecesNum) {
        this.unlockFirstPuzzlePiecesNum = unlockFirstPuzzlePiecesNum;
    }

    public int getUnlockFirstPuzzlePiecesNum() {
        return unlockFirstPuzzlePiecesNum;
    }

    public BuyInterface getBuyInterface() {
        return buyInterface;
    }

    public void setPuzzleUnlockedAnimationEndEventId(Integer appEventId) {
        puzzleUnlockedAnimationEndEventId = appEventId;
    }

    public Integer getPuzzleUnlockedAnimationEndEventId() {
        return puzzleUnlockedAnimationEndEventId;
    }

    public int getPuzzleOverlayRID() {
        return puzzleOverlayRID;
    }

    public void setPuzzleOverlayRID(int puzzleOverlayRID) {
        this.puzzleOverlayRID = puzzleOverlayRID;
    }

    public int getPuzzleFrameRID() {
        return puzzleFrameRID;
    }

    public void setPuzzleFrameRID(int puzzleFrameRID) {
        this.puzzleFrameRID = puzzleFrameRID;
    }

    public void setShowInterstitialOnClose(boolean showInterstitialOnClose) {
        this.showInterstitialOnClose = showInterstitialOnClose;
    }

    public boolean getShowInterstitialOnClose() {
        return showInterstitialOnClose;
    }

    public int getPuzzleMaskWidth() {
        return puzzleMaskWidth;
    }

    public int getPuzzleMaskHeight() {
        return puzzleMaskHeight;
    }

    public String getAnalyticsWhereParam() {
        return analyticsWhereParam;
    }

    public void setAnalyticsWhereParam(String analyticsWhereParam) {
        this.analyticsWhereParam = analyticsWhereParam;
    }

    public String getPathToPuzzleAssets() {
        return pathToPuzzleAssets;
    }

    public void setPathToPuzzleAssets(String pathToPuzzleAssets) {
        this.pathToPuzzleAssets = pathToPuzzleAssets;
    }

}
