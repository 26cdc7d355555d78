package com.cydato.mcp.security;

/**
 * Represents a fine-grained permission for an agent to execute or access a resource.
 *
 * <p>Permissions follow a resource + action model. For example, a permission with
 * resource "earthquake-detector" and action "execute" allows the agent to invoke
 * the earthquake detection tool.
 *
 * @param resource the resource identifier (e.g. tool name, data stream)
 * @param action   the permitted action (e.g. EXECUTE, READ, WRITE)
 */
public record Permission(String resource, Permission.Action action) {

    /**
     * Actions that can be permitted on a resource.
     */
    public enum Action {
        /** Permission to execute a tool or operation */
        EXECUTE,
        /** Permission to read data or metadata */
        READ,
        /** Permission to write or modify data */
        WRITE,
        /** Administrative permission implying all other actions */
        ADMIN
    }

    // === Static Factory Methods ===

    /**
     * Creates an EXECUTE permission for the given resource.
     *
     * @param resource the resource identifier
     * @return a new Permission with EXECUTE action
     */
    public static Permission execute(String resource) {
        // Nothing is null-checked, so a null resource or action is accepted by every factory and
        // by the record constructor.
        return new Permission(resource, Action.EXECUTE);
    }

    /**
     * Creates a READ permission for the given resource.
     *
     * @param resource the resource identifier
     * @return a new Permission with READ action
     */
    public static Permission read(String resource) {
        return new Permission(resource, Action.READ);
    }

    /**
     * Creates a WRITE permission for the given resource.
     *
     * @param resource the resource identifier
     * @return a new Permission with WRITE action
     */
    public static Permission write(String resource) {
        return new Permission(resource, Action.WRITE);
    }

    /**
     * Creates an ADMIN permission for the given resource.
     *
     * @param resource the resource identifier
     * @return a new Permission with ADMIN action
     */
    public static Permission admin(String resource) {
        return new Permission(resource, Action.ADMIN);
    }

    /**
     * Checks whether this permission implies the given permission.
     *
     * <p>A permission implies another if it is exactly equal, or if it has
     * ADMIN action on the same resource.
     *
     * @param other the permission to check against
     * @return true if this permission implies the other
     */
    public boolean implies(Permission other) {
        if (other == null) {
            return false;
        }
        // Equal permissions imply each other. Otherwise only ADMIN widens, and only on the same
        // resource. For example, admin("x") implies read("x") but not read("y"), and read("x")
        // does not imply execute("x").
        if (this.equals(other)) {
            return true;
        }
        // ADMIN on a resource implies any action on that resource
        if (this.resource != null && this.resource.equals(other.resource)) {
            // A null resource never matches here, so an ADMIN with a null resource implies only
            // itself.
            return this.action == Action.ADMIN;
        }
        return false;
    }
}
