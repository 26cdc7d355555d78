/*
 * Checks that McpConfig.validate collects every error, in order, instead of stopping at the first.
 * The global timeout check comes first, then each connector in list order, and each message names
 * the connector by its index.
 */
package com.cydato.mcp.config;

import com.cydato.mcp.config.McpConfig.ConnectorConfig;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class McpConfigTest {

    private static ConnectorConfig connector(String name, String type, String url) {
        ConnectorConfig cc = new ConnectorConfig();
        cc.setName(name);
        cc.setType(type);
        cc.setUrl(url);
        return cc;
    }

    @Test
    void validateListsEveryConnectorError() {
        McpConfig config = new McpConfig();
        // A fresh config has no errors.
        assertEquals(List.of(), config.validate());

        config.setAsyncTimeoutMs(0);
        config.setConnectors(List.of(
                connector("orders", "rest", "http://localhost/orders"),
                connector(" ", "ftp", null),
                connector("db", "", "jdbc:h2:mem:x")));

        List<String> errors = config.validate();
        // Connector 0 adds none, connector 1 adds three (a blank name counts as missing, the type
        // is unknown, the url is null) and connector 2 adds one, giving 1 + 3 + 1 = 5.
        assertEquals(5, errors.size(), errors.toString());
        assertEquals("asyncTimeoutMs must be positive, got: 0", errors.get(0));
        assertEquals("connectors[1]: name is required", errors.get(1));
        // Only the prefix is compared, since the list of allowed types follows it.
        assertTrue(errors.get(2).startsWith("connectors[1]: invalid type 'ftp', must be one of: "), errors.get(2));
        assertEquals("connectors[1]: url is required", errors.get(3));
        // An empty type is reported as required, not as invalid.
        assertEquals("connectors[2]: type is required", errors.get(4));
    }
}
