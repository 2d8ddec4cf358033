/*
 * Maps each java.time day of the week to a UI string resource key, so a day can be shown in the
 * user's language. Lookups from a DayOfWeek go through a linear search of the seven constants. The
 * returned UiText holds only the key, and the text is resolved later.
 */
package com.jalvelio.ui.schedule;

import com.jalvelio.ui.UiText;
import com.google.common.base.Preconditions;

import java.time.DayOfWeek;

/**
 * Display names of the days of the week, as string resource keys.
 */
public enum UiDayOfWeek {
    MONDAY(DayOfWeek.MONDAY, "monday"),
    TUESDAY(DayOfWeek.TUESDAY, "tuesday"),
    WEDNESDAY(DayOfWeek.WEDNESDAY, "wednesday"),
    THURSDAY(DayOfWeek.THURSDAY, "thursday"),
    FRIDAY(DayOfWeek.FRIDAY, "friday"),
    SATURDAY(DayOfWeek.SATURDAY, "saturday"),
    SUNDAY(DayOfWeek.SUNDAY, "sunday");

    private final DayOfWeek dayOfWeek;
    private final String resourceKey;

    /**
     * Each constant pairs one DayOfWeek with its resource key; getText and the static lookups read
     * these two fields.
     */
    UiDayOfWeek(DayOfWeek dayOfWeek, String resourceKey) {
        this.dayOfWeek = dayOfWeek;
        this.resourceKey = resourceKey;
    }

    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    public UiText getText() {
        return UiText.resource(resourceKey);
    }

    /**
     * This overloads the enum's own valueOf(String) with a DayOfWeek argument and scans all
     * constants; null throws NullPointerException. Because the seven constants cover every
     * DayOfWeek, the exception below is reached only if that mapping changes.
     */
    public static UiDayOfWeek valueOf(DayOfWeek dayOfWeek) {
        Preconditions.checkNotNull(dayOfWeek, "dayOfWeek");
        for (UiDayOfWeek value : values()) {
            if (value.dayOfWeek == dayOfWeek) {
                return value;
            }
        }
        throw new IllegalArgumentException("No UiDayOfWeek for " + dayOfWeek);
    }

    /**
     * The localised name of the day, resolved when shown.
     */
    public static UiText getDayOfWeekText(DayOfWeek dayOfWeek) {
        return valueOf(dayOfWeek).getText();
    }
}
