/*
 * Exercises DatabaseConnector through execute alone: rows are inserted into a table and read back
 * by query, filter and count. Every error comes back as a failed ToolResult with a message, never
 * as an exception. Errors found in the table parameter have a plain message; errors found later
 * are prefixed with the table and the operation.
 */
package com.cydato.mcp.connector;

import com.cydato.common.model.ToolResult;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DatabaseConnectorTest {

    /**
     * JUnit makes a new test instance for each test method by default, so rows inserted in one
     * test are not seen in another.
     */
    private final DatabaseConnector db = new DatabaseConnector("orders-db", "Orders", "jdbc:none");

    @Test
    void insertsQueriesWithFiltersAndCounts() {
        Map<String, Object> ann = Map.of("name", "ann", "city", "Oslo");
        Map<String, Object> bob = Map.of("name", "bob", "city", "Rome");
        assertEquals(Map.of("inserted", true, "table", "users"),
                db.execute(Map.of("operation", "insert", "table", "users", "data", ann)).result());
        db.execute(Map.of("operation", "insert", "table", "users", "data", bob));

        // With no operation given, the call is a query, and rows come back in insertion order.
        assertEquals(List.of(ann, bob), db.execute(Map.of("table", "users")).result());
        assertEquals(List.of(bob),
                db.execute(Map.of("table", "users", "filters", Map.of("city", "Rome"))).result());
        // Every filter must match: no row has both city Rome and name ann, so the result is empty.
        assertEquals(List.of(),
                db.execute(Map.of("table", "users", "filters", Map.of("city", "Rome", "name", "ann"))).result());
        assertEquals(2, db.execute(Map.of("operation", "count", "table", "users")).result());
        // Counting a table that was never written gives 0, not an error.
        assertEquals(0, db.execute(Map.of("operation", "count", "table", "empty")).result());
    }

    @Test
    void reportsEachParameterError() {
        // Table errors have no "DB error" prefix; both the missing and the mistyped table are
        // reported this way.
        assertError("Missing required parameter: 'table'", Map.of("operation", "count"));
        assertError("Parameter 'table' must be a String, got: Integer", Map.of("table", 5));
        assertError("DB error on table 't' (operation=drop): Unknown operation: drop",
                Map.of("operation", "drop", "table", "t"));
        // The default operation shows in the message as operation=query.
        assertError("DB error on table 't' (operation=query): Parameter 'filters' must be a Map, got: String",
                Map.of("table", "t", "filters", "city=Rome"));
        assertError("DB error on table 't' (operation=insert): Missing required parameter: 'data' for insert operation",
                Map.of("operation", "insert", "table", "t"));
        assertError("DB error on table 't' (operation=insert): Parameter 'data' must be a Map, got: String",
                Map.of("operation", "insert", "table", "t", "data", "row"));
        // Map.of rejects null values, so a HashMap carries the explicit null; only the failure
        // flag is checked here.
        Map<String, Object> nullOperation = new HashMap<>(Map.of("table", "t"));
        nullOperation.put("operation", null);
        assertFalse(db.execute(nullOperation).success());
    }

    private void assertError(String expected, Map<String, Object> input) {
        ToolResult result = db.execute(input);
        assertFalse(result.success());
        assertEquals(expected, result.errorMessage());
    }
}
