/*
 * Turns a stored layout name into a Layout value and builds the screen manager for it. The classic
 * manager is used for an unknown name, for CLASSIC, and whenever the feature check for the chosen
 * layout returns false. Each manager gets the adapter so it can reach the host activity and pass
 * button clicks back. The abstract methods are the calls the host makes to set room name, clock,
 * date, item visibility and the appointment slots.
 */
package se.dorvavik.visneto.layoutmanagers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.joda.time.DateTime;

import se.dorvavik.visneto.FeatureToggler;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.layoutmanagers.classic.ClassicLayoutManager;
import se.dorvavik.visneto.layoutmanagers.creative.CreativeLayoutManager;
import se.dorvavik.visneto.layoutmanagers.hotel.HotelLayoutManager;
import se.dorvavik.visneto.layoutmanagers.milano.MilanoLayoutManager;
import se.dorvavik.visneto.layoutmanagers.personal.PersonalLayoutManager;

public abstract class LayoutManager {
    public enum Layout {
        CLASSIC, HOTEL, PERSONAL, MILANO, CREATIVE;

        /**
         * Matching is exact and case-sensitive against the constant names. Any other value returns
         * CLASSIC, including null, "hotel" in lower case and an empty string. So this method never
         * returns null and its result is always safe to pass to LayoutManager.of.
         */
        public static Layout of(String value) {
            if (HOTEL.name().equals(value)) {
                return HOTEL;
            } else if (PERSONAL.name().equals(value)) {
                return PERSONAL;
            } else if (MILANO.name().equals(value)) {
                return MILANO;
            } else if (CREATIVE.name().equals(value)) {
                return CREATIVE;
            }

            return CLASSIC;
        }
    }

    /**
     * Only CLASSIC is built without a feature check. For example, HOTEL with hotelLayout()
     * returning false yields a ClassicLayoutManager. Building the classic manager replaces the
     * activity's content view, so only one manager should be made per screen setup. A null layout
     * throws NullPointerException at the switch.
     */
    public static LayoutManager of(final Layout layout, final LayoutManagerAdapter adapter) {
        switch (layout) {
            case CLASSIC:
                return new ClassicLayoutManager(adapter);
            case HOTEL:
                return FeatureToggler.hotelLayout() ? new HotelLayoutManager(adapter) : new ClassicLayoutManager(adapter);
            case PERSONAL:
                return FeatureToggler.personalLayout() ? new PersonalLayoutManager(adapter) : new ClassicLayoutManager(adapter);
            case CREATIVE:
                return FeatureToggler.creativeLayout() ? new CreativeLayoutManager(adapter) : new ClassicLayoutManager(adapter);
            case MILANO:
                return FeatureToggler.milanoLayout() ? new MilanoLayoutManager(adapter) : new ClassicLayoutManager(adapter);
            default:
                return new ClassicLayoutManager(adapter);
        }
    }

    /**
     * Returns a fixed string unless a subclass overrides it.
     */
    public String getBgUri() {
        return "bg_url";
    }

    public abstract void setRoomNameText(String roomName);
    public abstract void setSettingsIconVisibility(int visibility);
    public abstract void setAdvancedBookingVisibility(int visibility);
    public abstract void setSendErrorReportVisibility(int visibility);
    public abstract void setRoomNameVisibility(int visibility);
    public abstract void setTimeVisibility(int visibility);
    public abstract void setDateVisibility(int visibility);
    public abstract void setPoweredByVisibility(int visibility);
    /**
     * The classic version reads the current visibility of the container's children, so call it
     * after the individual visibility setters.
     */
    public abstract void updateMetaLoVisibility();
    public abstract ImageView getLogo();
    public abstract View getBackground();
    public abstract void setProgressVisibility(int visibility);
    public abstract void setTime(DateTime localTime, Context context);
    public abstract void setDate(DateTime localTime, Context context);
    /**
     * In the classic version, forceUpdate rebuilds the slot fragments even when the derived state
     * has not changed.
     */
    public abstract void updateAppointments(Activity activity, DateTime localTime, Appointments appointments, boolean forceUpdate);
}
