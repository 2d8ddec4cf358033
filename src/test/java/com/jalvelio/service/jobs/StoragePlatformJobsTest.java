package com.jalvelio.service.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.dto.tasks.CreateAccountSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.testing.StorageStandIn;
import com.jalvelio.testing.TestService;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that go through the storage platform, in the order a user meets them, against the
 * stand-in (stubs/storage-platform) and one service: each test starts from the state the one
 * before it left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoragePlatformJobsTest {

    @TempDir
    static Path folder;
    private static StorageStandIn standIn;
    private static TestService service;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StorageStandIn(folder);
        Path installDir = folder.resolve("install");
        standIn.trustIn(installDir);
        service = new TestService(installDir, Map.of());
    }

    @AfterAll
    static void stop() {
        if (service != null) {
            service.close();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    private static Map<String, Object> accountRequest(String groupKey) {
        Map<String, Object> request = new HashMap<>();
        request.put("serverName", "127.0.0.1");
        request.put("serverPort", standIn.port);
        request.put("groupName", StorageStandIn.GROUP);
        request.put("groupCreateKey", groupKey);
        request.put("accountName", "jobs");
        request.put("accountPassword", "password1");
        request.put("accountEncryptionKey", "key1");
        return request;
    }

    @Test
    @Order(1)
    void createAccount() throws Exception {
        TaskResult refused = service.runTask("account/create", accountRequest("wrong"));
        assertNull(refused.getSuccess());
        assertNotNull(refused.getError());

        TaskResult result = service.runTask("account/create", accountRequest(StorageStandIn.GROUP_KEY));
        assertNull(result.getError(), () -> result.getError().getMessage());
        CreateAccountSuccess created = (CreateAccountSuccess) result.getSuccess();
        AccountDto account = service.read("account", AccountDto.class);
        assertEquals(created.getAccountGuid(), account.getId());
        assertEquals("jobs", account.getName());
        assertTrue(service.get("account/validate-encryptionKey?key=key1").statusCode() / 100 == 2);
        assertEquals(400, service.get("account/validate-encryptionKey?key=other").statusCode());
    }
}
