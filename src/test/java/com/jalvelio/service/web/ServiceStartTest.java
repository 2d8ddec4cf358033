/*
 * Runs one in-process service for the whole class and checks three things. A setting written by
 * PUT reads back and lands in the user settings file. An unreadable body answers a structured
 * ErrorInfo. An unknown task id answers 404.
 */
package com.jalvelio.service.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.service.locations.UserSettingsLocation;
import com.jalvelio.shared.settings.DebugEndpointsEnabledSetting;
import com.jalvelio.testing.TestService;
import com.jalvelio.validation.response.ErrorInfo;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the service's container and web server once in a temporary installation on a free port,
 * and checks routes that need no native library.
 */
class ServiceStartTest {

    @TempDir
    static Path installDir;
    private static TestService service;

    @BeforeAll
    static void start() throws Exception {
        service = new TestService(installDir);
    }

    @AfterAll
    static void stop() throws Exception {
        TestService.closeAll(service);
    }

    @Test
    void settingReadsBackWhatWasPut() throws Exception {
        String path = "settings/" + DebugEndpointsEnabledSetting.KEY;
        // putRaw sends the bare JSON true. The mapper would have turned the string "true" into a
        // quoted JSON string instead.
        HttpResponse<String> put = service.putRaw(path, "true");
        assertEquals(200, put.statusCode(), put.body());

        assertEquals(Boolean.TRUE, service.read(path, Boolean.class));
        // The value is also stored as key=true in the user settings file of the config folder.
        assertTrue(Files.readString(service.configDir().resolve(UserSettingsLocation.FILENAME))
                .contains(DebugEndpointsEnabledSetting.KEY + "=true"));
    }

    @Test
    void malformedJsonAnswersErrorInfo() throws Exception {
        // The body stops right after the colon, so it cannot be parsed as JSON and the service
        // answers 400.
        HttpResponse<String> response = service.putRaw("settings", "{\"" + DebugEndpointsEnabledSetting.KEY + "\": ");
        assertEquals(400, response.statusCode(), response.body());

        // The error body is read back as ErrorInfo. Its type must end in message-not-readable, and
        // its title must be set.
        ErrorInfo error = service.mapper.readValue(response.body(), ErrorInfo.class);
        assertNotNull(error.getType());
        assertTrue(error.getType().endsWith("message-not-readable"), error.getType());
        assertNotNull(error.getTitle());
    }

    @Test
    void unknownTaskAnswersNotFound() throws Exception {
        assertEquals(404, service.get("tasks/BackupTask-unknown/status").statusCode());
        // Both the status and the cancel route answer 404 for an id no task has.
        assertEquals(404, service.post("tasks/BackupTask-unknown/cancel", "").statusCode());
        // No task has run: the list holds none (an empty list may be left out of the answer).
        assertEquals(0, service.read("tasks", com.fasterxml.jackson.databind.JsonNode.class).path("tasks").size());
    }
}
