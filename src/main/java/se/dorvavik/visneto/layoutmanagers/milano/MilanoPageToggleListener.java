/*
 * Lets a page switch the pager between pages or return to the main page.
 */
package se.dorvavik.visneto.layoutmanagers.milano;

public interface MilanoPageToggleListener {
	void togglePage();
	void returnToMainFragment();
}
