/*
 * Reads or changes the throttle of the running backup over REST. Each public method first asks
 * "tasks" for the task list and picks an ACTIVE task whose id starts with "backup". It then
 * targets backups/tasks/{id}/throttle. Setting a speed sends OVERRIDE mode with that speed, and
 * removal sends TIMETABLE mode with no speed. getThrottle wraps both client and server HTTP errors
 * in ThrottleUiException, while the two put methods wrap only client errors.
 */
package com.jalvelio.ui.progress.throttle;

import com.jalvelio.dto.tasks.TaskStatusList;
import com.jalvelio.dto.tasks.TaskStatusListEntry;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dto.throttle.Throttle;
import com.jalvelio.dto.throttle.ThrottleMode;
import com.jalvelio.dto.throttle.ThrottleRequest;
import com.jalvelio.ui.RestService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

public class ThrottleUiService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThrottleUiService.class);
    private final RestService restService;

    public ThrottleUiService(RestService restService) {
        this.restService = restService;
    }

    /**
     * get throttle for currently running backup
     *
     * @return throttle or throws exception
     */
    public Throttle getThrottle() throws ThrottleUiException {
        // The backup id is looked up again on every call, so each public method makes two
        // requests.
        String id = getCurrentBackupId();
        return getThrottle(id);
    }

    private Throttle getThrottle(String backupTaskId) throws ThrottleUiException {
        String url = "backups/tasks/" + backupTaskId + "/throttle";
        try {
            LOGGER.info("Get throttle {} ({})", backupTaskId, url);
            Throttle throttle = restService.getForObject(url, Throttle.class);
            LOGGER.info("Throttle settings [{}]", throttle);
            return throttle;
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            throw new ThrottleUiException(e);
        }
    }

    /**
     * set throttle for currently running backup
     *
     * @param speed the speed to set the throttle to
     */
    public void setThrottle(long speed) throws ThrottleUiException {
        String id = getCurrentBackupId();
        setThrottle(id, speed);
    }

    /**
     * A speed of -1, which the controller sends for unlimited, is passed through as the override
     * speed.
     */
    private void setThrottle(String backupTaskId, long speed) throws ThrottleUiException {
        String url = "backups/tasks/" + backupTaskId + "/throttle";
        try {
            ThrottleRequest throttleRequest = new ThrottleRequest();
            throttleRequest.setOverrideSpeed(speed);
            throttleRequest.setMode(ThrottleMode.OVERRIDE);
            LOGGER.info("Set throttle {} to {} ({})", backupTaskId, throttleRequest, url);
            restService.put(url, throttleRequest);
        } catch (HttpClientErrorException e) {
            throw new ThrottleUiException(e);
        }
    }

    /**
     * remove throttle for currently running backup
     */
    public void removeThrottle() throws ThrottleUiException {
        String id = getCurrentBackupId();
        removeThrottle(id);
    }

    private void removeThrottle(String backupTaskId) throws ThrottleUiException {
        String url = "backups/tasks/" + backupTaskId + "/throttle";
        try {
            ThrottleRequest throttleRequest = new ThrottleRequest();
            // No override speed is set, and TIMETABLE mode tells the server to follow its
            // timetable.
            throttleRequest.setMode(ThrottleMode.TIMETABLE);
            LOGGER.info("Remove throttle {} for {} ({})", backupTaskId, throttleRequest, url);
            restService.put(url, throttleRequest);
        } catch (HttpClientErrorException e) {
            throw new ThrottleUiException(e);
        }
    }

    private String getCurrentBackupId() throws ThrottleUiException {
        String url = "tasks";
        try {
            LOGGER.info("Find current backup ({})", restService.buildUrl(url));
            TaskStatusList tasks = restService.getForObject(url, TaskStatusList.class);
            // If several active backups match, findAny does not define which one is used.
            Optional<TaskStatusListEntry> any = tasks.getTasks().stream()
                    .filter(t -> t.getTaskStatus().getType() == TaskStatusType.ACTIVE)
                    .filter(t -> t.getId().toLowerCase().startsWith("backup")).findAny();
            if (!any.isPresent()) {
                // This is not an HttpClientErrorException, so it passes through the catch
                // unchanged.
                throw new ThrottleUiException("No active backup in progress");
            }
            String id = any.get().getId();
            LOGGER.info("Using backup id {}", id);
            return id;
        } catch (HttpClientErrorException e) {
            throw new ThrottleUiException(e);
        }
    }
}
