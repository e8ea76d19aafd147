/*
 * Turns an alarms cursor into RecyclerView rows. changeCursor swaps the cursor and rebinds
 * everything. Each bind moves the shared cursor to its position and reads one AlarmRecord. It
 * fills the row's views and loads the avatar icon found by the record's iwpUid. It wires the
 * switch to store and reschedule the alarm through AlarmService, and a tap on the row to open the
 * editor. Cursors are never closed here, so whoever passes one in keeps ownership of it.
 */
package mobi.zalmelin.alarmclock.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Hashtable;

import mobi.zalmelin.alarmclock.SetAlarmActivity;
import mobi.zalmelin.alarmclock.alarms.AlarmService;
import mobi.zalmelin.alarmclock.provider.AlarmRecord;
import mobi.zalmelin.alarmclock.widget.TextTime;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.DownloadRequestFactory;
import mobi.zalmelin.iwpbn.sdk.model.IwpPackage;

/**
 * One row per alarm of the cursor: time, days, label, the avatar's icon and an on/off switch; a
 * tap opens the alarm in SetAlarmActivity.
 */
public class AlarmListAdapter extends RecyclerView.Adapter<AlarmListAdapter.AlarmViewHolder> {
    private final Context context;
    private final Hashtable<String, IwpPackage> iwps;
    /**
     * Null until changeCursor is called. getItemCount then reports 0, so onBindViewHolder never
     * reads a null cursor.
     */
    private Cursor cursor;

    /**
     * iwps, by uid, gives the avatars' icons; it may be null when the query failed.
     */
    public AlarmListAdapter(Context context, Hashtable<String, IwpPackage> iwps) {
        this.context = context;
        this.iwps = iwps;
    }

    /**
     * The previous cursor is dropped without being closed. notifyDataSetChanged rebinds every row
     * because nothing finer is known about what changed.
     */
    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlarmViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alarmclock_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AlarmViewHolder holder, int position) {
        // One cursor serves all binds, so it must be positioned before each read. The row is
        // copied into alarm at once, so the listeners created below keep this record whatever the
        // cursor does later.
        cursor.moveToPosition(position);
        final AlarmRecord alarm = new AlarmRecord(cursor);
        holder.time.setTime(alarm.hour, alarm.minutes);
        holder.days.setText(alarm.daysOfWeek.toString(context, 0));
        holder.label.setText(alarm.label);
        // A null table, a null uid or an unknown uid all leave iwp null, and then no icon is
        // requested.
        IwpPackage iwp = iwps == null || alarm.iwpUid == null ? null : iwps.get(alarm.iwpUid);
        // Only the first icon URL is used, and only when the list is present and non-empty.
        if (iwp != null && iwp.iwp_icon_cdn_url != null && iwp.iwp_icon_cdn_url.size() > 0) {
            DownloadRequestFactory.createDownloadRequest(context, iwp.iwp_icon_cdn_url.get(0)).intoImageView(holder.avatar);
        }
        // Holders are recycled. Without clearing the listener first, setChecked would fire the
        // previous row's listener and write that other alarm's enabled flag to the provider and
        // AlarmManager.
        holder.enabled.setOnCheckedChangeListener(null);
        holder.enabled.setChecked(alarm.enabled);
        holder.enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The whole captured record is saved again with the new flag. popToast equals
                // isChecked, so a toast can appear only when the alarm is switched on.
                alarm.enabled = isChecked;
                AlarmService.updateAlarm(context, alarm, isChecked);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter holds the application context, so the editor starts in a new task.
                Intent intent = new Intent(context, SetAlarmActivity.class)
                        .putExtra("ALARM_BUNDLE", alarm)
                        .putExtra("ALARM_CREATE", false)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The editor gets the record as a parcel and ALARM_CREATE false, marking an
                // existing alarm rather than a new one.
                context.startActivity(intent);
            }
        });
    }

    /**
     * Holds the row's views, looked up once per inflated row instead of on every bind.
     */
    static class AlarmViewHolder extends RecyclerView.ViewHolder {
        final TextTime time;
        final TextView days;
        final TextView label;
        final ImageView avatar;
        final SwitchCompat enabled;

        AlarmViewHolder(View itemView) {
            super(itemView);
            time = (TextTime) itemView.findViewById(R.id.alarm_time);
            // The time view is configured once at creation, from the row's own context.
            time.setFormat(itemView.getContext());
            days = (TextView) itemView.findViewById(R.id.alarm_days);
            label = (TextView) itemView.findViewById(R.id.alarm_label);
            avatar = (ImageView) itemView.findViewById(R.id.alarm_avatar);
            enabled = (SwitchCompat) itemView.findViewById(R.id.alarm_enabled);
        }
    }
}
