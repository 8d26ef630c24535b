/*
 * Shows and hides one ViewHelper as a handler registered with the main activity, pausing the app
 * softly while it is up. showView and hideView call the base class first, then optionally show or
 * hide the view itself. They then register or unregister with the main activity and fire the
 * optional shown or hidden callback. Hiding also resumes the app, with a hard resume if an
 * external app was launched in the meantime.
 */
package com.ixtenix.talkingfriends;

import com.ixtenix.funnetworks.ui.ViewHelper;

public class DefaultViewHandler extends ViewHandler
{
	public interface  OnViewShown
	{
		public void onViewShown();
	}

	public interface  OnViewHidden
	{
		public void onViewHidden();
	}

	private ViewHelper mainView;
	private OnViewShown onViewShown;
	private OnViewHidden onViewHidden;

	public DefaultViewHandler(ViewHelper mainView)
	{
		super();
		this.mainView = mainView;
	}

	@Override
	public boolean isViewVisible()
	{
		return mainView.isShown();
	}

	@Override
	public boolean onBackPressed()
	{
		super.onBackPressed();

		// Hides the view at once and resumes the app, then returns false whatever happened.
		hideView(true, true);

		return false;
	}

	@Override
	public boolean onPause()
	{
		return true;
	}

	@Override
	public boolean onResume()
	{
		return true;
	}

	@Override
	public void showView()
	{
		showView(false);
	}

	public void showView(boolean hidePrevious)
	{
		showView(hidePrevious, true);
	}

	public void showView(boolean hidePrevious, boolean softPause)
	{
		super.showView();

		// With hidePrevious set, a view that is already showing ends the call right after
		// super.showView, which skips the soft pause, the registration and the callback.
		if(hidePrevious)
		{
			if(mainView.isShown())
			{
				return;
			}
			else
			{
				mainView.showView();
			}
		}

		if(softPause)
		{
			TalkingFriendsApplication.getMainActivity().softPause();
		}
		
		TalkingFriendsApplication.getMainActivity().
				registerViewHandler(this);
		
		if(onViewShown != null)
		{
			onViewShown.onViewShown();
		}
		
	}

	@Override
	public void hideView()
	{
		hideView(false, true);
	}

	public void hideView(boolean immediately, boolean resumeApp)
	{
		super.hideView();

		if(immediately)
		{
			// With immediately set, a view that is already hidden ends the call right after
			// super.hideView, so no resume, unregistration or callback happens.
			if(!mainView.isShown())
			{
				return;
			}
			else
			{
				mainView.hideView();
			}
		}

		if(resumeApp)
		{

			// externalAppLaunched comes from ViewHandler and selects hardResume over softResume;
			// it is cleared afterwards, so the next hide resumes softly unless the flag is set
			// again.
			if (externalAppLaunched)
			{
				TalkingFriendsApplication.getMainActivity().hardResume();
			}
			else
			{
				TalkingFriendsApplication.getMainActivity().softResume();
			}
			externalAppLaunched = false;
		}
		
		TalkingFriendsApplication.getMainActivity().
				unregisterViewHandler(this);
		
		if(onViewHidden != null)
		{
			onViewHidden.onViewHidden();
		}
	}

	public OnViewShown getOnViewShown()
	{
		return onViewShown;
	}

	public void setOnViewShown(OnViewShown onViewShown)
	{
		this.onViewShown = onViewShown;
	}

	public OnViewHidden getOnViewHidden()
	{
		return onViewHidden;
	}

	public void setOnViewHidden(OnViewHidden onViewHidden)
	{
		this.onViewHidden = onViewHidden;
	}
}
