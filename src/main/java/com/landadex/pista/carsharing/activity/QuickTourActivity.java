/*
 * Shows a six-page swipeable tour and decides how it ends. onCreate builds the pages, hands them
 * to a pager adapter and links a circle indicator whose page listener closes the tour when the
 * user drags past the last page. Back steps one page back, and from the first page ends the tour
 * like the close button does. endTour either closes at once with RESULT_OK or, for a repeat tour
 * opened on login, asks the user and passes the answer to ToggleQuickTourOnLoginTask before
 * closing.
 */
package com.landadex.pista.carsharing.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.task.ToggleQuickTourOnLoginTask;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class QuickTourActivity extends BaseActivity
{
	/**
	 * Serves the fragments from the list it was given, in list order; the page count is the list
	 * size, so the pager shows exactly the pages buildTourPages produced.
	 */
	private class TourPagerAdapter extends FragmentStatePagerAdapter
	{
		private List<Fragment> fragments;

		public TourPagerAdapter(final FragmentManager fm, List<Fragment> fragments)
		{
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position)
		{
			return this.fragments.get(position);
		}

		@Override
		public int getCount()
		{
			return this.fragments.size();
		}
	}

	/**
	 * Receiver for the toggle task's pending intent; on a response it only logs and does not take
	 * part in closing the tour.
	 */
	private class TourReceiver extends ResponseReceiver {

		@Override
		public void handleResponse(Context context, Intent intent) {
            Logger.error("***", "ARRIATO");
		}
	}

	private ViewPager viewPager;

	// includes a slideshow indicator for easy view.
    private CirclePageIndicator pageIndicator;
	// Attach PagerAdapter to ViewPager.
    private PagerAdapter pagerAdapter;

    /**
     * Read once in onCreate and only consulted by endTour to decide whether the prompt can appear.
     */
    private boolean startedOnLogin;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_quick_tour);

        // A missing extra reads as false, so the close prompt in endTour only appears when the
        // caller set this flag.
        this.startedOnLogin = this.getIntent().getBooleanExtra("started_on_login", false);

        this.pagerAdapter = new TourPagerAdapter(this.getSupportFragmentManager(), this.buildTourPages());

        this.viewPager = (ViewPager) this.findViewById(R.id.qkPager);
        this.viewPager.setAdapter(this.pagerAdapter);

        // Activate the horizontal animation.
        this.viewPager.setPageTransformer(true, new DepthPageTransformer());

        // Show the INDICATORS for page to represent which page is currently in focus.
        this.pageIndicator = (CirclePageIndicator) this.findViewById(R.id.qkIndicator);
        this.pageIndicator.setViewPager(this.viewPager);
        this.pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
        	// Latest scroll state, kept here because onPageScrolled receives none; the close check
        	// needs to know the user is still dragging.
        	private int scrollState;

			@Override
            public void onPageScrollStateChanged(int state)
            {
				this.scrollState = state;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// Dragging past the last page closes the tour.
				if (position == 5 && positionOffset == 0 && positionOffsetPixels == 0 && scrollState == ViewPager.SCROLL_STATE_DRAGGING)
				{
					// Index 5 is the last of the six pages built in buildTourPages. Changing the page
					// count means changing this index too.
					QuickTourActivity.this.endTour();
				}
			}

            @Override
            public void onPageSelected(int position)
            {
            }
        });
    }

    /**
     * Builds pages 0 to 5 in order, each fragment created from its own index.
     */
    private List<Fragment> buildTourPages()
    {
        List<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < 6; i++)
        {
	        fragments.add(QuickTourFragment.newInstance(i));
        }
        return fragments;
    }

	@Override
	protected String getScreenName()
	{
		return "tour";
	}

	@Override
	public void onBackPressed()
	{
        // The first page has no previous step, so back ends the tour, possibly through the prompt,
        // instead of leaving straight away.
        if (this.viewPager.getCurrentItem() == 0)
        {
	        this.endTour();
        }
        else
        {
            // Otherwise, select the previous step.
	        this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() - 1);
        }
    }

	/**
	 * Finishes with RESULT_OK and an empty intent in every case, including after either prompt
	 * button.
	 */
	private void closeTour()
	{
        final Intent intent = new Intent();
        this.setResult(RESULT_OK, intent);
        this.finish();
	}

	/**
	 * Uses the application context for the task and a fresh TourReceiver for each call.
	 */
	private void toggleQuickTourOnLogin(Boolean active)
	{
		TourReceiver receiver = new TourReceiver();
		PendingIntent pendingIntent = receiver.createPendingIntent(this);
		new ToggleQuickTourOnLoginTask(pendingIntent, this.getApplicationContext(), active).doExecute();
	}

	public void onCloseButtonClick(View view)
	{
		this.endTour();
	}

	private void endTour()
	{
		// The prompt appears only when the session marks this as a repeat tour and the tour was
		// opened on login. Example: opened without the started_on_login extra, startedOnLogin is
		// false and closeTour runs directly.
		if (this.session.isRepeatTour() && this.startedOnLogin)
		{
			// Records the index of the page the user left from, 0 to 5.
			AnalyticsUtil.getInstance().trackEventWithValue("T1", "break", this.viewPager.getCurrentItem());

			StyledAlertBuilder builder = new StyledAlertBuilder(this);
	        builder.setMessage(this.getString(R.string.quick_tour_close_message));
	        builder.setTitle(this.getString(R.string.quick_tour_close_title));
	        // Not cancelable, so the user must pick a button and every prompted close passes a
	        // choice to the toggle task.
	        builder.setCancelable(false);
	        // The positive button carries the "no" label: it records value 1 and passes false to
	        // the toggle.
	        builder.setPositiveButton(R.string.quick_tour_close_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					AnalyticsUtil.getInstance().trackEventWithValue("T1", "K", 1);
					QuickTourActivity.this.toggleQuickTourOnLogin(false);
					QuickTourActivity.this.closeTour();
				}
			});
			// The negative button carries the "yes" label: it records value 0 and passes true to
			// the toggle.
			builder.setNegativeButton(R.string.quick_tour_close_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					AnalyticsUtil.getInstance().trackEventWithValue("T1", "K", 0);
					QuickTourActivity.this.toggleQuickTourOnLogin(true);
					QuickTourActivity.this.closeTour();
				}
			});
	        builder.create().show();
		}
		else
		{
			this.closeTour();
		}
	}
}
