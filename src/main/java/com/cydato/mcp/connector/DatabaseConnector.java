/*
 * Serves query, insert and count requests against named tables of rows held in memory. execute()
 * validates the operation and table parameters, dispatches to a private handler, and turns every
 * outcome, including thrown exceptions, into a ToolResult carrying the elapsed time. Each table is
 * a CopyOnWriteArrayList inside a ConcurrentHashMap, so reads work on a stable snapshot while
 * other threads add rows. loadData() seeds or replaces a table directly, outside execute().
 */
package com.cydato.mcp.connector;

import com.cydato.common.model.ToolResult;
import com.cydato.mcp.tool.Tool;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP Tool implementation for database connectivity.
 *
 * <p>Supports query, insert, and count operations against an in-memory
 * data store. Includes input validation for all parameters.
 */
public class DatabaseConnector implements Tool {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConnector.class);

    private final String name;
    private final String description;
    /**
     * Maps a table name to its rows, where each row maps column to value; a table exists only
     * after an insert or loadData().
     */
    private final Map<String, List<Map<String, Object>>> tables = new ConcurrentHashMap<>();

    public DatabaseConnector(String name, String description, String jdbcUrl) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("DatabaseConnector name must not be null or blank");
        }
        this.name = name;
        this.description = description != null ? description : "";
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getDescription() { return description; }

    @Override
    public ToolResult execute(Map<String, Object> input) {
        Instant start = Instant.now();

        // Validate input parameters
        String operation;
        String table;
        try {
            // Operation defaults to "query" when the key is absent, and a non-String value is
            // returned as a failure with zero duration. A key present with a null value passes
            // through as null, makes the switch below throw, and is reported by its catch as a DB
            // error.
            operation = extractString(input, "operation", "query");
            table = extractString(input, "table", null);
        } catch (IllegalArgumentException e) {
            return ToolResult.failure(name, e.getMessage(), Duration.ZERO);
        }

        if (table == null || table.isBlank()) {
            return ToolResult.failure(name, "Missing required parameter: 'table'", Duration.ZERO);
        }

        try {
            // Handlers signal bad parameters by throwing IllegalArgumentException, so the single
            // catch below covers both validation and runtime errors, logging them and naming the
            // table and operation in the message.
            Object result = switch (operation) {
                case "query" -> queryTable(table, input);
                case "insert" -> insertRow(table, input);
                case "count" -> countRows(table);
                default -> throw new IllegalArgumentException("Unknown operation: " + operation);
            };

            Duration elapsed = Duration.between(start, Instant.now());
            return ToolResult.success(name, result, elapsed);

        } catch (Exception e) {
            Duration elapsed = Duration.between(start, Instant.now());
            log.error("Database operation '{}' failed on table '{}' for tool '{}'",
                    operation, table, name, e);
            return ToolResult.failure(name,
                    "DB error on table '%s' (operation=%s): %s".formatted(table, operation, e.getMessage()),
                    elapsed);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> queryTable(String table, Map<String, Object> input) {
        // An unknown table reads as empty instead of failing. With no filters, or an empty filter
        // map, the stored list itself is returned.
        List<Map<String, Object>> rows = tables.getOrDefault(table, List.of());

        Object filtersRaw = input.get("filters");
        if (filtersRaw == null) {
            return rows;
        }

        // Validate filters is a Map
        if (!(filtersRaw instanceof Map)) {
            throw new IllegalArgumentException(
                    "Parameter 'filters' must be a Map, got: " + filtersRaw.getClass().getSimpleName());
        }

        Map<String, Object> filters = (Map<String, Object>) filtersRaw;
        if (filters.isEmpty()) {
            return rows;
        }

        // A row is kept only if every filter entry equals the row's value for that column; e.g.
        // {status=open} keeps rows whose status is "open", and a row without a filtered column
        // matches only a null filter value.
        return rows.stream()
                .filter(row -> filters.entrySet().stream()
                        .allMatch(f -> Objects.equals(row.get(f.getKey()), f.getValue())))
                .toList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> insertRow(String table, Map<String, Object> input) {
        Object dataRaw = input.get("data");
        if (dataRaw == null) {
            throw new IllegalArgumentException("Missing required parameter: 'data' for insert operation");
        }

        if (!(dataRaw instanceof Map)) {
            throw new IllegalArgumentException(
                    "Parameter 'data' must be a Map, got: " + dataRaw.getClass().getSimpleName());
        }

        Map<String, Object> row = (Map<String, Object>) dataRaw;
        // computeIfAbsent creates the table's list atomically on first insert, so concurrent first
        // inserts land in one list. The caller's map is stored as the row as it is, without a
        // copy.
        tables.computeIfAbsent(table, k -> new CopyOnWriteArrayList<>()).add(row);
        return Map.of("inserted", true, "table", table);
    }

    private int countRows(String table) {
        return tables.getOrDefault(table, List.of()).size();
    }

    /**
     * Loads data into a table (for testing/initialization).
     */
    public void loadData(String table, List<Map<String, Object>> rows) {
        // Replaces any existing rows for the table with a copy of the given list.
        tables.put(table, new CopyOnWriteArrayList<>(rows));
    }

    private String extractString(Map<String, Object> input, String key, String defaultValue) {
        if (input == null) return defaultValue;
        Object raw = input.get(key);
        // Tells an absent key, which yields the default, apart from a key present with null, which
        // yields null.
        if (raw == null) return input.containsKey(key) ? null : defaultValue;
        if (raw instanceof String s) return s;
        throw new IllegalArgumentException(
                "Parameter '%s' must be a String, got: %s".formatted(key, raw.getClass().getSimpleName()));
    }
}
