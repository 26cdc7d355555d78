/*
 * Exercises RbacManager's two sources of permission: named roles, which must be defined before
 * they can be assigned, and direct grants, some with a time-to-live. isAllowed and canExecuteTool
 * read both. Removing a role or letting a grant lapse takes the permission away, and
 * cleanupExpired reports how many lapsed grants it dropped.
 */
package com.cydato.mcp.security;

import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class RbacManagerTest {

    @Test
    void rolesGrantTheirPermissionsUntilRemoved() {
        RbacManager rbac = new RbacManager();
        rbac.defineRole("reader", Set.of(Permission.read("orders")));
        rbac.assignRole("carol", "reader");

        assertTrue(rbac.isAllowed("carol", Permission.read("orders")));
        assertFalse(rbac.isAllowed("carol", Permission.write("orders")));
        // A principal with no roles or grants is simply denied, with no exception.
        assertFalse(rbac.isAllowed("dan", Permission.read("orders")));

        rbac.removeRole("carol", "reader");
        assertFalse(rbac.isAllowed("carol", Permission.read("orders")));
        // Assigning a role that was never defined throws.
        assertThrows(IllegalArgumentException.class, () -> rbac.assignRole("carol", "nosuch"));
    }

    @Test
    void adminImpliesEveryActionOnItsResourceOnly() {
        RbacManager rbac = new RbacManager();
        // Admin on "orders" allows execute, read and write there, but nothing on "invoices".
        rbac.grant("dave", Permission.admin("orders"));

        assertTrue(rbac.canExecuteTool("dave", "orders"));
        assertTrue(rbac.isAllowed("dave", Permission.read("orders")));
        assertTrue(rbac.isAllowed("dave", Permission.write("orders")));
        assertFalse(rbac.isAllowed("dave", Permission.read("invoices")));
    }

    @Test
    void ttlGrantExpiresAndCleanupRemovesWhatIsLeft() throws Exception {
        RbacManager rbac = new RbacManager();
        // Both execute grants have a TTL of 50, and the 120 ms sleep below lets both lapse.
        rbac.grantWithTtl("erin", Permission.execute("report"), 50);
        rbac.grantWithTtl("erin", Permission.execute("export"), 50);
        // This grant has no TTL, so it outlives the lapsed execute grant on the same resource.
        rbac.grant("erin", Permission.read("report"));
        assertTrue(rbac.canExecuteTool("erin", "report"));

        Thread.sleep(120);
        // A check after expiry denies and drops that grant at once, so cleanup counts only the other.
        assertFalse(rbac.canExecuteTool("erin", "report"));
        assertEquals(1, rbac.cleanupExpired());
        assertFalse(rbac.canExecuteTool("erin", "export"));
        // Zero because the cleanup above already removed the export grant, and the report grant
        // went at its check.
        assertEquals(0, rbac.cleanupExpired());
        assertTrue(rbac.isAllowed("erin", Permission.read("report")));

        // A TTL of zero is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> rbac.grantWithTtl("erin", Permission.read("x"), 0));
    }
}
