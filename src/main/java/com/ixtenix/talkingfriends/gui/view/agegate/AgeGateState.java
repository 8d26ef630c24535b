package com.ixtenix.talkingfriends.gui.view.agegate;

import android.content.Context;

import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

/**
 * The age gate dialog's state: OK with a year decides and stores the answer (through AgeGateInfo),
 * tells the app (the age gate callback and event -1200, which refreshes the grid) and then the
 * dialog's result listener; the gallery and ringtone buttons of the "not available" panel go to the
 * dialog's sharing listener.
 */
public class AgeGateState extends UiState {

	private static final String TAG = AgeGateState.class.getName();

	/**
	 * Told the stored state's value each time the age gate is answered.
	 */
	public interface AgeGateCallback {
		void ageGateStateAction(int ageGateState);
	}

	/**
	 * Static, so one callback serves every dialog, and each setter call replaces the previous one.
	 */
	private static AgeGateCallback ageGateCallback;

	private final AgeGateDialog dialog;
	/**
	 * Must be set before BUTTON_OK, which stores the answer through it.
	 */
	private Context context;

	public AgeGateState(AgeGateDialog dialog) {
		this.dialog = dialog;
	}

	public static void setAgeGateCallback(AgeGateCallback callback) {
		ageGateCallback = callback;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void onAction(UiAction action, Object data, UiState callerState) {
		// Only AgeGateAction values may arrive here; any other action type fails this cast.
		switch ((AgeGateAction) action) {
			case START:
				break;

			case SHOW:
				dialog.getAgeGateView().showAgeScreeningView();
				break;

			case BACK:
			case CLOSE:
				dialog.dismiss();
				break;

			case BUTTON_OK:
				// data is the year the player chose
				int yearOfBirth = (Integer) data;
				com.ixtenix.funnetworks.agegate.AgeGateState result = AgeGateInfo.storeAgeGateYearOfBirth(context, yearOfBirth);
				Logger.debug(TAG, "==AgeGate== year %s gives %s", yearOfBirth, result);

				// The answer is already stored at this point. The callback is told next, then the
				// event fires, and the dialog's listener comes last.
				if (ageGateCallback != null) {
					ageGateCallback.ageGateStateAction(result.getValue());
				}
				EventBus.getInstance().fireEvent(-1200);

				if (dialog.getOnResultListener() != null) {
					dialog.getOnResultListener().onResultListener(result, dialog);
				}
				break;

			case BUTTON_GALLERY:
			case BUTTON_RINGTONE:
				if (dialog.getOnSharingButtonPressedListener() != null) {
					dialog.getOnSharingButtonPressedListener().onSharingButtonPressedListener((AgeGateAction) action, dialog);
				}
				break;

			default:
				throwOnUnknownAction(action, callerState);
				break;
		}
	}
}
