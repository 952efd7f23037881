package dksh.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class AccessControlTest {

	/** Example of the AccessControl a library user hands in: profiles looked up by user name. */
	static class StaffAccess extends AccessControl {
		final HashMap<String, AccessProfile> staff = new HashMap<>();
		@Override
		public void switchProfile(String username) {
			// HashMap.get gives null for an unknown name, leaving no profile.
			currentProfile = staff.get(username);
		}
	}

	/** Rights come from the permissions of the user's groups for the module item, each right once. */
	@Test
	void authorizationFollowsGroups() {
		StaffAccess access = new StaffAccess();
		AccessGroup cashier = new AccessGroup(1), manager = new AccessGroup(2);
		access.addGroup(cashier);
		access.addGroup(manager);
		// Right bits: 1 view, 4 edit, 8 delete, 32 print.
		access.addPermission(new AccessPermission("Tariff", "Rate", cashier, 1));            // view
		access.addPermission(new AccessPermission("Tariff", "Rate", manager, 1 | 4 | 8));    // view, edit, delete
		access.addPermission(new AccessPermission("Report", "Daily", manager, 32));          // print
		// getGroup(1) gives the cashier group added above.
		access.staff.put("amy", new AccessProfile(access.getGroup(1)));
		access.staff.put("bob", new AccessProfile(cashier, manager));

		assertTrue(access.getAuthorizationFor("Tariff", "Rate").isEmpty(), "nobody logged in");
		access.switchProfile("amy");
		assertEquals(Arrays.asList(Authorization.VIEW), access.getAuthorizationFor("Tariff", "Rate"));
		assertTrue(access.getAuthorizationFor("Report", "Daily").isEmpty());
		access.switchProfile("bob");
		// VIEW comes from both groups but is listed once, in the order view, edit, delete.
		assertEquals(Arrays.asList(Authorization.VIEW, Authorization.EDIT, Authorization.DELETE), access.getAuthorizationFor("Tariff", "Rate"));
		assertEquals(Arrays.asList(Authorization.PRINT), access.getAuthorizationFor("Report", "Daily"));
		// A permission without bits gives no rights.
		assertTrue(new AccessPermission("Tariff", "Rate", cashier).getAuths().isEmpty());
	}
}
