/*
 * Holds the schedule state the editor works on: a user part with daily and advanced schedules, and
 * a profile part whose optional values override the user's. The editor view reads it through the
 * package-private getters in setValue and builds a new one in getValue. getFormattedSchedules
 * turns the user part into display texts, and toTransferModel turns it into the transfer form,
 * leaving the profile part out. equals and hashCode compare both parts by value, so a transaction
 * can skip a commit when nothing has changed.
 */
package com.jalvelio.ui.schedule;

import com.jalvelio.dto.schedule.ScheduleTransferModel;
import com.jalvelio.ui.UiText;
import com.google.common.collect.Lists;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Make the necessary schedule information to show the UI.
 */
public class UiScheduleModel {
    /**
     * Formats times as a two-digit 24-hour hour, a literal h and two-digit minutes; for example,
     * 8:05 becomes "08h05".
     */
    private static final DateTimeFormatter HOUR_MINUTE_FORMAT = DateTimeFormatter.ofPattern("HH'h'mm");

    /**
     * User/backup settings.
     */
    @SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName") // PMD warning not valid
    private UserModel userModel;

    /**
     * Profile overrides
     */
    private ProfileModel profileModel;

    /**
     * Creates this object.
     *
     * @param userModel    user schedule data
     * @param profileModel profile schedule data
     */
    public UiScheduleModel(UserModel userModel, ProfileModel profileModel) {
        super();
        this.userModel = userModel;
        this.profileModel = profileModel;
    }

    /**
     * Copy constructor.
     *
     * @param model the model to copy
     */
    public UiScheduleModel(UiScheduleModel model) {
        super();
        // Builds new UserModel and ProfileModel objects, so the copy does not share those wrappers
        // with the source.
        this.userModel = new UserModel(model.userModel);
        this.profileModel = new ProfileModel(model.profileModel);
    }

    UiDailySchedule getDaily() {
        return userModel.getDaily();
    }

    UiAdvancedSchedule getAdvanced() {
        return userModel.getAdvanced();
    }

    ProfileModel getProfileModel() {
        return profileModel;
    }

    /**
     * The method will create the string to appear in the option window.
     *
     * @return list of formatted text to user
     */
    public List<UiText> getFormattedSchedules() {
        List<UiText> list = Lists.newArrayList();

        // The daily entry, if enabled, comes first; advanced entries follow in Monday to Sunday
        // order.
        if (getDaily().isEnabled()) {
            list.add(UiText.concat(
                    UiText.resource("daily"),
                    UiText.literal(" @ "),
                    UiText.literal(getDaily().getTime().format(HOUR_MINUTE_FORMAT))));
        }

        // add advanced
        if (getAdvanced().isEnabled()) {
            Map<DayOfWeek, List<LocalTime>> times = getAdvanced().getTimes();

            for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
                // Days without a key are skipped; each time for a present day becomes one entry,
                // in list order.
                if (times.containsKey(dayOfWeek)) {
                    list.addAll(
                        times.get(dayOfWeek).stream()
                        .map(localTime -> UiText.concat(
                                UiDayOfWeek.getDayOfWeekText(dayOfWeek),
                                UiText.literal(" @ "),
                                UiText.literal(localTime.format(HOUR_MINUTE_FORMAT))
                        ))
                        .collect(Collectors.toList())
                    );
                }
            }
        }

        return list;
    }

    public ScheduleTransferModel toTransferModel() {
        // Only the user schedules are converted; profile overrides are not part of the transfer
        // model.
        return new ScheduleTransferModel(getDaily().toTransferModel(), getAdvanced().toTransferModel());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UiScheduleModel that = (UiScheduleModel) o;
        // Compares both the user part and the profile part, so a change to either makes models
        // unequal.
        return Objects.equals(userModel, that.userModel) && Objects.equals(getProfileModel(), that.getProfileModel());
    }

    @Override
    public int hashCode() {
        return Objects.hash(userModel, getProfileModel());
    }

    public static class UserModel {
        private final UiDailySchedule daily;
        private final UiAdvancedSchedule advanced;

        /**
         * Builds the UI schedules from transfer data, the reverse direction of toTransferModel.
         */
        public UserModel(ScheduleTransferModel model) {
            this.daily = new UiDailySchedule(model.getDaily());
            this.advanced = new UiAdvancedSchedule(model.getAdvanced());
        }

        UserModel(UiDailySchedule dailyModel, UiAdvancedSchedule advancedModel) {
            this.daily = dailyModel;
            this.advanced = advancedModel;
        }

        public UserModel(UserModel userModel) {
            // Passes each schedule through the UiDailySchedule and UiAdvancedSchedule constructors
            // instead of keeping the source's objects.
            this.daily = new UiDailySchedule(userModel.getDaily());
            this.advanced = new UiAdvancedSchedule(userModel.getAdvanced());
        }

        UiDailySchedule getDaily() {
            return daily;
        }

        UiAdvancedSchedule getAdvanced() {
            return advanced;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            UserModel userModel = (UserModel) o;
            return Objects.equals(getDaily(), userModel.getDaily()) && Objects.equals(getAdvanced(), userModel.getAdvanced());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getDaily(), getAdvanced());
        }
    }

    /**
     * An empty Optional means no override. A present value forces that setting: the editor locks
     * the matching widget, and getValue keeps the user's original value.
     */
    public static class ProfileModel {

        /**
         * If enabled flag
         */
        private final Optional<Boolean> enabled;

        /**
         * Profile time override
         */
        private final Optional<HourMinute> time;

        /**
         * Full constructor
         *
         * @param enabled  enabled flag
         * @param time     schedule time
         */
        public ProfileModel(Optional<Boolean> enabled, Optional<HourMinute> time) {
            super();
            this.enabled = enabled;
            this.time = time;
        }

        /**
         * Copy constructor
         *
         * @param model to clone
         */
        public ProfileModel(ProfileModel model) {
            // Reuses the same Optional instances, which cannot be changed after creation.
            this.enabled = model.getEnabled();
            this.time = model.getTime();
        }

        public Optional<Boolean> getEnabled() {
            return enabled;
        }

        public Optional<HourMinute> getTime() {
            return time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ProfileModel that = (ProfileModel) o;
            return Objects.equals(getEnabled(), that.getEnabled()) && Objects.equals(getTime(), that.getTime());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getEnabled(), getTime());
        }
    }
}
