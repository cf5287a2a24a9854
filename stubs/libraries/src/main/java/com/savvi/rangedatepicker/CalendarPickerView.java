// Stand-in for the range date picker library written for this app: a scrolling list of months, one row each, whose days are tapped to pick a day or a range.
package com.savvi.rangedatepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This stub extends RecyclerView with one row per month, unlike the library's CalendarPickerView,
 * which extends ListView, so ListView methods and casts to ListView do not apply to it.
 */
public class CalendarPickerView extends RecyclerView {

    /**
     * This stub has only SINGLE and RANGE, where the library's SelectionMode also has MULTIPLE.
     */
    public enum SelectionMode {
        /** One day at a time. */
        SINGLE,
        /** A first tapped day and a later last one, with every day between. */
        RANGE
    }

    /** Sets up the selection after init(). */
    public final class FluentInitializer {
        private FluentInitializer() {
        }

        public FluentInitializer inMode(SelectionMode selectionMode) {
            mode = selectionMode;
            rangeEnd = null;
            awaitingEnd = false;
            refresh();
            return this;
        }

        public FluentInitializer withSelectedDate(Date date) {
            return withSelectedDates(Collections.singletonList(date));
        }

        /**
         * Selects the given days (in RANGE mode the earliest to the latest) and scrolls to the first.
         *
         * @throws IllegalArgumentException if a day is outside the init() range, or SINGLE mode gets more than one
         */
        public FluentInitializer withSelectedDates(Collection<Date> dates) {
            if (mode == SelectionMode.SINGLE && dates.size() > 1) {
                throw new IllegalArgumentException("SINGLE mode selects one date, not " + dates.size());
            }
            // In RANGE mode this stub takes any number of dates and spans them from the earliest
            // to the latest, where the library throws IllegalArgumentException when it gets more
            // than two. For example, the 3rd, 9th and 5th select the 3rd through the 9th here.
            Calendar first = null;
            Calendar last = null;
            for (Date date : dates) {
                Calendar day = dayOf(date);
                if (!selectable(day)) {
                    throw new IllegalArgumentException(date + " is not between " + minDay.getTime() + " and " + maxDate.getTime());
                }
                if (first == null || day.before(first)) first = day;
                if (last == null || day.after(last)) last = day;
            }
            rangeStart = first;
            rangeEnd = last != null && last.after(first) ? last : null;
            awaitingEnd = false;
            refresh();
            if (first != null) scrollToDate(first.getTime());
            return this;
        }
    }

    private final List<Calendar> months = new ArrayList<>();
    private Calendar minDay;
    private Calendar maxDate;
    private DateFormat monthFormat;
    private SelectionMode mode = SelectionMode.SINGLE;
    private Calendar rangeStart;
    private Calendar rangeEnd;
    /** Whether the next tap ends the range begun by the last tap (a selection set in code is complete). */
    private boolean awaitingEnd;
    private Typeface typeface;
    private Typeface dateTypeface;
    private Typeface titleTypeface;
    private final int accentColor;

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        TypedValue value = new TypedValue();
        accentColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : 0xFF1E88E5;
    }

    /**
     * Shows every month from minDate's to the one before maxDate, titled with monthNameFormat, in
     * SINGLE mode with nothing selected. Days from minDate up to (not including) maxDate can be picked.
     */
    public FluentInitializer init(Date minDate, Date maxDate, DateFormat monthNameFormat) {
        if (minDate == null || maxDate == null || !minDate.before(maxDate)) {
            throw new IllegalArgumentException("minDate must be before maxDate: " + minDate + ", " + maxDate);
        }
        minDay = dayOf(minDate);
        this.maxDate = Calendar.getInstance();
        this.maxDate.setTime(maxDate);
        monthFormat = monthNameFormat;
        mode = SelectionMode.SINGLE;
        rangeStart = null;
        rangeEnd = null;
        awaitingEnd = false;
        months.clear();
        Calendar month = dayOf(minDate);
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar lastMonth = dayOf(new Date(maxDate.getTime() - 1));
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        while (!month.after(lastMonth)) {
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        setAdapter(new MonthAdapter());
        return new FluentInitializer();
    }

    /** The selected days in order: one, or in RANGE mode every day from the first to the last. */
    public List<Date> getSelectedDates() {
        List<Date> dates = new ArrayList<>();
        if (rangeStart == null) return dates;
        Calendar end = rangeEnd == null ? rangeStart : rangeEnd;
        for (Calendar day = (Calendar) rangeStart.clone(); !day.after(end); day.add(Calendar.DAY_OF_MONTH, 1)) {
            dates.add(day.getTime());
        }
        return dates;
    }

    /** Brings the month holding the date to the top. */
    public void scrollToDate(Date date) {
        Calendar day = dayOf(date);
        for (int i = 0; i < months.size(); i++) {
            Calendar month = months.get(i);
            if (month.get(Calendar.YEAR) == day.get(Calendar.YEAR) && month.get(Calendar.MONTH) == day.get(Calendar.MONTH)) {
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(i, 0);
                return;
            }
        }
    }

    /** The weekday names' typeface. */
    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        refresh();
    }

    /** The day numbers' typeface. */
    public Typeface getDateTypeface() {
        return dateTypeface;
    }

    public void setDateTypeface(Typeface dateTypeface) {
        this.dateTypeface = dateTypeface;
        refresh();
    }

    /** The month titles' typeface. */
    public Typeface getTitleTypeface() {
        return titleTypeface;
    }

    public void setTitleTypeface(Typeface titleTypeface) {
        this.titleTypeface = titleTypeface;
        refresh();
    }

    private static Calendar dayOf(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private boolean selectable(Calendar day) {
        return minDay != null && !day.before(minDay) && day.before(maxDate);
    }

    private void onDayTapped(Calendar day) {
        if (!selectable(day)) return;
        if (awaitingEnd && day.after(rangeStart)) {
            rangeEnd = day;
            awaitingEnd = false;
        } else {
            rangeStart = day;
            rangeEnd = null;
            awaitingEnd = mode == SelectionMode.RANGE;
        }
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).invalidate();
    }

    private final class MonthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new MonthView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((MonthView) holder.itemView).bind(months.get(position));
        }

        @Override
        public int getItemCount() {
            return months.size();
        }
    }

    /** One month: its title, the weekday names and a seven-column grid of days. */
    private final class MonthView extends View {
        private final float dp = getResources().getDisplayMetrics().density;
        private final float titleHeight = 48 * dp;
        private final float headerHeight = 32 * dp;
        private final float rowHeight = 44 * dp;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        private Calendar month;

        MonthView(Context context) {
            super(context);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        void bind(Calendar month) {
            this.month = month;
            requestLayout();
            invalidate();
        }

        private int offset() {
            return (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
        }

        private int weeks() {
            return (offset() + month.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int rows = month == null ? 0 : weeks();
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    (int) (titleHeight + headerHeight + rows * rowHeight + 8 * dp));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (month == null) return;
            float cellWidth = getWidth() / 7f;
            paint.setColor(0xDE000000);
            paint.setTypeface(titleTypeface);
            paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
            canvas.drawText(monthFormat.format(month.getTime()), getWidth() / 2f, titleHeight * 0.65f, paint);

            paint.setColor(0x8A000000);
            paint.setTypeface(typeface);
            paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
            for (int col = 0; col < 7; col++) {
                int weekday = (month.getFirstDayOfWeek() - 1 + col) % 7 + 1;
                canvas.drawText(weekdays[weekday], cellWidth * (col + 0.5f), titleHeight + headerHeight * 0.6f, paint);
            }

            paint.setTypeface(dateTypeface);
            paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
            Calendar end = rangeEnd == null ? rangeStart : rangeEnd;
            float radius = Math.min(cellWidth, rowHeight) / 2f - 2 * dp;
            Calendar day = (Calendar) month.clone();
            int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int d = 1; d <= days; d++, day.add(Calendar.DAY_OF_MONTH, 1)) {
                int cell = offset() + d - 1;
                float cx = cellWidth * (cell % 7 + 0.5f);
                float cy = titleHeight + headerHeight + rowHeight * (cell / 7 + 0.5f);
                boolean isEnd = day.equals(rangeStart) || day.equals(end);
                boolean inRange = rangeStart != null && !day.before(rangeStart) && !day.after(end);
                if (inRange && !rangeStart.equals(end)) {
                    float left = day.equals(rangeStart) ? cx : cx - cellWidth / 2f;
                    float right = day.equals(end) ? cx : cx + cellWidth / 2f;
                    paint.setColor((accentColor & 0x00FFFFFF) | 0x40000000);
                    canvas.drawRect(left, cy - radius, right, cy + radius, paint);
                }
                if (isEnd) {
                    paint.setColor(accentColor);
                    canvas.drawCircle(cx, cy, radius, paint);
                }
                paint.setColor(isEnd ? 0xFFFFFFFF : selectable(day) ? 0xDE000000 : 0x42000000);
                canvas.drawText(String.valueOf(d), cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (month == null) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float top = titleHeight + headerHeight;
                if (event.getY() >= top) {
                    int cell = (int) ((event.getY() - top) / rowHeight) * 7 + (int) (event.getX() / (getWidth() / 7f));
                    int d = cell - offset() + 1;
                    if (d >= 1 && d <= month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        Calendar day = (Calendar) month.clone();
                        day.set(Calendar.DAY_OF_MONTH, d);
                        onDayTapped(day);
                    }
                }
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
