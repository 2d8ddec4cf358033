/*
 * Converts a ScheduleModel to and from a DOM element tree. The tree is a schedule element holding
 * a daily child and an advanced child, each with an enabled attribute and times written as text:
 * hours, a literal h, then minutes, such as 19h00. The public serialize walks the model and
 * delegates to the private overloads for each part. deserialize finds the schedule element and
 * fills a fresh ScheduleModelEditor part by part, so the caller builds the final model. Bad time
 * text does not fail the read: the daily time falls back to 19:00, and a bad advanced entry is
 * logged and skipped.
 */
package com.jalvelio.service.schedule;

import com.jalvelio.service.schedule.model.AdvancedSchedule;
import com.jalvelio.service.schedule.model.AdvancedScheduleEditor;
import com.jalvelio.service.schedule.model.DailySchedule;
import com.jalvelio.service.schedule.model.DailyScheduleEditor;
import com.jalvelio.service.schedule.model.ScheduleModel;
import com.jalvelio.service.schedule.model.ScheduleModelEditor;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ScheduleModelIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleModelIO.class);

    private static final String SCHEDULE_ELEMENT_NAME = "schedule";
    private static final String DAILY_ELEMENT_NAME = "daily";
    private static final String ADVANCED_ELEMENT_NAME = "advanced";

    private static final String ENABLED_ATTRIBUTE_NAME = "enabled";

    /**
     * Fallback for a daily time that can't be formatted or parsed.
     */
    private static final LocalTime DEFAULT_DAILY_SCHEDULE_TIME = LocalTime.of(19, 0);

    /**
     * Two-digit hour, a literal h, then a two-digit minute: 07:05 becomes 07h05. Parsing needs
     * both fields to have two digits, so 7h05 fails.
     */
    private static final DateTimeFormatter HOUR_MINUTE_FORMATTER = DateTimeFormatter.ofPattern("HH'h'mm");
    /**
     * Matches one day entry such as Monday=08h00,12h30. Group 1 is the day name in any letter
     * case, and group 2 is a comma list of times with no spaces allowed.
     */
    private static final Pattern ADVANCED_TIMES_PATTERN = Pattern.compile("^(Monday|Tuesday|Wednesday|Thursday|Friday|Saturday|Sunday)=(\\d{2}h\\d{2}(?:,\\d{2}h\\d{2})*)$", Pattern.CASE_INSENSITIVE);

    public Element serialize(ScheduleModel scheduleModel, Document document) {
        Element element = document.createElement(SCHEDULE_ELEMENT_NAME);
        element.appendChild(serialize(scheduleModel.getDaily(), document));
        element.appendChild(serialize(scheduleModel.getAdvanced(), document));
        return element;
    }

    private Element serialize(DailySchedule dailySchedule, Document document) {
        Element element = document.createElement(DAILY_ELEMENT_NAME);
        element.setAttribute(ENABLED_ATTRIBUTE_NAME, Boolean.toString(dailySchedule.isEnabled()));
        try {
            element.setTextContent(dailySchedule.getTime().format(HOUR_MINUTE_FORMATTER));
        } catch (DateTimeException ex) {
            LOGGER.warn("Failed to save daily schedule time '{}', using default", dailySchedule.getTime());
            element.setTextContent(DEFAULT_DAILY_SCHEDULE_TIME.format(HOUR_MINUTE_FORMATTER));
        }
        return element;
    }

    private Element serialize(AdvancedSchedule advancedSchedule, Document document) {
        Element element = document.createElement(ADVANCED_ELEMENT_NAME);
        element.setAttribute(ENABLED_ATTRIBUTE_NAME, Boolean.toString(advancedSchedule.isEnabled()));

        Map<DayOfWeek, List<LocalTime>> times = advancedSchedule.getTimes();
        // Days with no times are left out. Each other day becomes Name=t1,t2, and entries are
        // joined with semicolons in the map's iteration order: MONDAY [08:00, 12:30] and FRIDAY
        // [18:00] give Monday=08h00,12h30;Friday=18h00.
        String content = times.entrySet().stream().filter(entry -> !entry.getValue().isEmpty())
                .map(entry -> {
                    String key = upperCaseFirst(entry.getKey().name());
                    String value = entry.getValue().stream()
                            .map(time -> time.format(HOUR_MINUTE_FORMATTER))
                            .collect(Collectors.joining(","));
                    return String.format("%s=%s", key, value);
                })
                .collect(Collectors.joining(";"));

        element.setTextContent(content);
        return element;
    }

    public ScheduleModelEditor deserialize(Element element) {
        // Accepts either the schedule element itself or a parent whose direct child is one. The
        // recursive call then takes the first branch. A parent without such a child gives
        // IllegalArgumentException.
        if (SCHEDULE_ELEMENT_NAME.equals(element.getNodeName())) {
            ScheduleModelEditor schedule = new ScheduleModelEditor();
            // A missing daily or advanced child leaves that part of the editor at its defaults.
            getChildNode(element, DAILY_ELEMENT_NAME).ifPresent(child -> deserialize(schedule.getDaily(), child));
            getChildNode(element, ADVANCED_ELEMENT_NAME).ifPresent(child -> deserialize(schedule.getAdvanced(), child));
            return schedule;
        } else {
            return deserialize(getChildNode(element, SCHEDULE_ELEMENT_NAME).orElseThrow(IllegalArgumentException::new));
        }
    }

    private void deserialize(DailyScheduleEditor schedule, Element element) {
        // Anything but a case-insensitive true, including an absent attribute, reads as disabled.
        schedule.setEnabled(Boolean.parseBoolean(element.getAttribute(ENABLED_ATTRIBUTE_NAME)));
        try {
            schedule.setTime(LocalTime.parse(element.getTextContent(), HOUR_MINUTE_FORMATTER));
        } catch (DateTimeParseException ex) {
            LOGGER.warn("Failed to parse daily schedule time '{}', using default", element.getTextContent());
            schedule.setTime(DEFAULT_DAILY_SCHEDULE_TIME);
        }
    }

    private void deserialize(AdvancedScheduleEditor schedule, Element element) {
        schedule.setEnabled(Boolean.parseBoolean(element.getAttribute(ENABLED_ATTRIBUTE_NAME)));

        String content = element.getTextContent();
        // Entries are split on semicolons and trimmed, so spaces around separators and stray
        // semicolons are tolerated. Days not named keep whatever the editor already held, and a
        // repeated day replaces the earlier one.
        Stream.of(content.split(";"))
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .forEach((String line) -> {
                    Matcher m = ADVANCED_TIMES_PATTERN.matcher(line);
                    if (m.matches() && m.groupCount() == 2) {
                        DayOfWeek dayOfWeek = DayOfWeek.valueOf(m.group(1).toUpperCase(Locale.ROOT));
                        try {
                            // One unparsable time such as 25h00, which the pattern still accepts,
                            // drops the whole day entry rather than just that time.
                            List<LocalTime> timesOnDay = Stream.of(m.group(2).split(","))
                                    .map(time -> LocalTime.parse(time, HOUR_MINUTE_FORMATTER))
                                    .collect(Collectors.toList());

                            schedule.setTimes(dayOfWeek, timesOnDay);
                        } catch (DateTimeParseException ex) {
                            LOGGER.warn("Failed to parse advanced schedule entry: {}", line);
                        }
                    } else {
                        LOGGER.warn("Failed to parse advanced schedule entry: {}", line);
                    }
                });
    }

    /**
     * Searches only direct children, skipping text and other non-element nodes, and returns the
     * first match.
     */
    private Optional<Element> getChildNode(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return Optional.of((Element) child);
            }
        }
        return Optional.empty();
    }

    /**
     * Turns an enum name like MONDAY into Monday for the written text.
     */
    private String upperCaseFirst(String string) {
        return string.substring(0, 1).toUpperCase(Locale.ROOT) + string.substring(1).toLowerCase(Locale.ROOT);
    }

}
