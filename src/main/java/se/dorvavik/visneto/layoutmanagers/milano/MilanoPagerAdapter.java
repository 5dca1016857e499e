/*
 * Serves a two-page pager, with the clock page at position 0 and the booking page at position 1,
 * and forwards updates, settings and booking events to the right page. The constructor reuses
 * fragments the fragment manager already holds, and it gives both pages the layout adapter before
 * either is displayed. Appointment updates reach only the visible page that matches the selected
 * tab.
 */
package se.dorvavik.visneto.layoutmanagers.milano;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.joda.time.DateTime;

import se.dorvavik.visneto.common.Appointments;

public class MilanoPagerAdapter extends FragmentPagerAdapter {
	/**
	 * These fresh instances are replaced in the constructor by any matching fragments found in the
	 * manager.
	 */
	MilanoMainFragment mainFragment = new MilanoMainFragment();
	MilanoBookingFragment bookingFragment = new MilanoBookingFragment();
	private MilanoLayoutAdapter adapter;

	public MilanoPagerAdapter(MilanoLayoutAdapter adapter, FragmentManager fm) {
		super(fm);
		this.adapter = adapter;
		// A recreated activity's fragment manager restores both pages itself and never asks
		// getItem for them again, so the restored pages are the ones in use.
		for (Fragment fragment : fm.getFragments()) {
			if (fragment instanceof MilanoMainFragment) {
				mainFragment = (MilanoMainFragment) fragment;
			} else if (fragment instanceof MilanoBookingFragment) {
				bookingFragment = (MilanoBookingFragment) fragment;
			}
		}
		// The adapter is set whether the page is new or restored, because the main page needs it
		// as soon as its view is created.
		mainFragment.setAdapter(adapter);
		bookingFragment.setAdapter(adapter);
	}

	@Override
	public Fragment getItem(int position) {
		// Handing out one page calls clear on the other page.
		switch (position) {
			case 0:
				bookingFragment.clear();
				return mainFragment;
			case 1:
				mainFragment.clear();
				return bookingFragment;
			default:
				return null;
		}

	}

	@Override
	public int getCount() {
		return 2;
	}

	/**
	 * If neither page is both visible and selected, the update is dropped. The main page gets the
	 * full list, while the booking page is only told to refresh.
	 */
	public void updateAppointments(DateTime now, Appointments appointments, int dateSelected, int tabSelected) {
		if (mainFragment.isVisible() && tabSelected == 0) {
			mainFragment.updateAppointments(now, appointments);
		} else if (bookingFragment.isVisible() && tabSelected == 1) {
			bookingFragment.newDateSelected();
		}
	}

	/**
	 * Only the main page has these icons; it stores the value until its view exists.
	 */
	public void setAdvancedBookingVisibility(int advancedBookingVisibility) {
		this.mainFragment.setAdvancedBookingVisibility(advancedBookingVisibility);
	}

	public void setSendErrorReportVisibility(int sendErrorReportVisibility) {
		this.mainFragment.setSendErrorReportVisibility(sendErrorReportVisibility);
	}

	public void setOnToggleListener(MilanoPageToggleListener togglePageListener) {
		mainFragment.setToggleListener(togglePageListener);
		bookingFragment.setToggleListener(togglePageListener);
	}

	public void dateAreaClicked() {
		bookingFragment.resetTimer();
	}

	public void newDateSelected(DateTime newDateForLongerAheadBooking) {
		bookingFragment.resetTimer();
		bookingFragment.newDateSelected();
	}

	public void fragmentSelected(int fragment) {
		bookingFragment.fragmentSelected(fragment);
	}

	/**
	 * Busy state comes from the booking page alone.
	 */
	public boolean isBusy() {
		return bookingFragment.isBusy();
	}
}
