/*
 * Holds the day being viewed and the slot list the activity rebuilds, and turns each slot into a
 * row. Booked rows can cancel their appointment after a confirmation dialog, and free rows open a
 * booking dialog; each action is switched by a preference. Changing the date only updates the
 * stored DateTime, so the activity must fetch the new day and call notifyDataSetChanged.
 */
package se.dorvavik.visneto.slotview;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import se.dorvavik.visneto.R;
import se.dorvavik.visneto.common.DateUtil;
import se.dorvavik.visneto.fragments.BookAppointmentFragment;
import se.dorvavik.visneto.service.CurrentService;

public class AppointmentAdapter extends BaseAdapter {

    private AdvancedBookingActivity context;
    private List<SlotItem> slots;
    private LayoutInflater inflater;
    /**
     * The viewed day; it starts as the current moment, and stepping by days keeps the time of day.
     */
    private DateTime dateTime;

    public AppointmentAdapter(AdvancedBookingActivity context) {
        this.context = context;
        this.slots = new ArrayList<SlotItem>();
        this.inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        this.dateTime = DateTime.now();
    }

    /**
     * Neither add nor clear notifies the list; the activity calls notifyDataSetChanged once the
     * rebuild is complete.
     */
    public void add(SlotItem slotItem) {
        this.slots.add(slotItem);
    }

    public void clear() {
        slots.clear();
    }


    public DateTime getDateTime() {
        return dateTime;
    }

    public void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    public void next() {
        dateTime = dateTime.plusDays(1);
    }

    public void previous() {
        dateTime = dateTime.minusDays(1);
    }

    @Override
    public int getCount() {
        return slots.size();
    }

    @Override
    public Object getItem(int position) {
        return slots.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Preferences are read for each row, so a changed setting shows on the next redraw.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // convertView is ignored and a fresh row is inflated every time, so no visibility or
        // listener carries over from a reused row.
        View rowView = inflater.inflate(R.layout.calendar_item, parent, false);

        View listViewItem = rowView.findViewById(R.id.listViewItem);
        TextView startView = (TextView) listViewItem.findViewById(R.id.listViewStart);
        TextView endView = (TextView) listViewItem.findViewById(R.id.listViewEnd);

        final SlotItem item = slots.get(position);
        final Interval interval = item.getInterval();

        startView.setText(DateUtil.formatTime(interval.getStart(), context));
        endView.setText(DateUtil.formatTime(interval.getEnd(), context));

        ImageView bookImage = (ImageView) rowView.findViewById(R.id.listViewBookImage);

        if (item.isBooked()) {

            bookImage.setVisibility(View.GONE);

            TextView bookedText = (TextView) rowView.findViewById(R.id.listViewBookedText);

            // A null or blank subject leaves the layout's default text in place.
            if (item.getSubject() != null && !item.getSubject().trim().isEmpty()) {
                bookedText.setText(item.getSubject());
            }

            bookedText.setVisibility(View.VISIBLE);

            rowView.findViewById(R.id.intervalBackground).setBackgroundColor(context.getResources().getColor(R.color.booked));

            // Removal is allowed unless "enable_remove" is false; the activity, which implements
            // DeleteAppointmentResultListener, is passed to cancel along with the appointment.
            if (prefs.getBoolean("enable_remove", true)) {
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.remove_confirm)
                                .setMessage(R.string.remove_confirm_text)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CurrentService.INSTANCE.get(context).cancel(item.getAppointment(), context);
                                    }
                                }).setNegativeButton(R.string.no, null).show();
                    }
                });
            } else {
                // Rows without an action get no listener, so tapping them does nothing.
                rowView.setOnClickListener(null);
            }

        } else {

            if (prefs.getBoolean("enable_booking", true)) {

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The free interval's bounds are passed to the dialog, and a missing
                        // "allow_booking_without_title" counts as true.
                        DialogFragment fragment = BookAppointmentFragment.create(interval.getStart(), interval.getEnd(), prefs.getBoolean("allow_booking_without_title", true));

                        FragmentTransaction ft = context.getFragmentManager().beginTransaction();
                        // Any dialog already shown under the "dialog" tag is removed in the same
                        // transaction, so only one booking dialog is open; the back stack entry
                        // lets Back close it.
                        Fragment prev = context.getFragmentManager().findFragmentByTag("dialog");

                        if (prev != null) {
                            ft.remove(prev);
                        }

                        ft.addToBackStack(null);
                        fragment.show(ft, "dialog");
                    }
                });
            } else {

                // With booking disabled, a free row shows the "available" text instead of the book
                // image.
                bookImage.setVisibility(View.GONE);

                TextView bookedText = (TextView) rowView.findViewById(R.id.listViewBookedText);
                bookedText.setText(R.string.available);
                bookedText.setVisibility(View.VISIBLE);

                rowView.setOnClickListener(null);
            }
        }

        return rowView;
    }

}
