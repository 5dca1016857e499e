/*
 * Booking states shared by the layout manager and the LED drivers, with a lookup from a screen
 * colour.
 */
package se.dorvavik.visneto.led;

import android.content.Context;

import se.dorvavik.visneto.R;

public enum BookingState {

    BOOKED,
    PENDING,
    FREE,
    OFF;


    /**
     * Checks pending, then booked, then free, each against two colour resources. The first match
     * wins, so if two resources share a value the earlier check decides; a colour matching none
     * gives OFF.
     */
    public static BookingState of(Context context, int bgColor) {
        if (isPending(context, bgColor)) {
            return PENDING;
        } else if (isBooked(context, bgColor)) {
            return BOOKED;
        } else if (isFree(context, bgColor)) {
            return FREE;
        }
        return OFF;
    }

    private static boolean isPending(Context context, int bgColor) {
        return context.getResources().getColor(R.color.pending) == bgColor ||
                context.getResources().getColor(R.color.milano_pending) == bgColor;
    }

    private static boolean isBooked(Context context, int bgColor) {
        return context.getResources().getColor(R.color.booked) == bgColor ||
                context.getResources().getColor(R.color.milano_booked) == bgColor;
    }

    private static boolean isFree(Context context, int bgColor) {
        return context.getResources().getColor(R.color.free) == bgColor ||
                context.getResources().getColor(R.color.milano_free) == bgColor;
    }
}
