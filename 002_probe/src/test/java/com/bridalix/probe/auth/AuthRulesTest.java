package com.bridalix.probe.auth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AuthRulesTest
{
	AuthManagerImpl manager = new AuthManagerImpl();

	@Test
	void loginIsByUserAndIpAndLogoutNeedsBoth() throws Exception
	{
		assertThrows(UserNotFoundException.class, () -> manager.login("test", "wrong", "1.1.1.1"));
		assertFalse(manager.isLoggedIn("test"));

		assertTrue(manager.login("TEST", "test", "1.1.1.1"));
		assertTrue(manager.isLoggedIn("test"));
		assertTrue(manager.isLoggedIn("test", "1.1.1.1"));
		assertFalse(manager.isLoggedIn("test", "2.2.2.2"));
		assertTrue(manager.isIpOnline("1.1.1.1"));
		assertFalse(manager.isIpOnline("2.2.2.2"));
		assertThrows(UserExistsException.class, () -> manager.login("test", "test", "1.1.1.1"));

		assertThrows(UserNotFoundException.class, () -> manager.logout("test", "2.2.2.2"));
		assertTrue(manager.logout("test", "1.1.1.1"));
		assertFalse(manager.isLoggedIn("test"));
		assertFalse(manager.isIpOnline("1.1.1.1"));
	}

	@Test
	void userListRefusesDuplicateNamesAndMissingRemovals() throws Exception
	{
		manager.addUser("Ann", "ann", "secret");
		assertThrows(UserExistsException.class, () -> manager.addUser("Other", "ANN", "x"));
		assertEquals(2, manager.getUsers().size());

		UserAccount ann = manager.getUsers().findByUsername("ann");
		assertTrue(manager.getUsers().removeUser(ann));
		assertNull(manager.getUsers().findByUsername("ann"));
		assertThrows(UserNotFoundException.class, () -> manager.getUsers().removeUser(ann));
		assertThrows(UserNotFoundException.class, () -> manager.login("ann", "secret", "1.1.1.1"));
	}
}
