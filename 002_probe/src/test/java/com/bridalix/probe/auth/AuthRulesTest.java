/*
 * Tests AuthManagerImpl's sessions, kept per user and address, and its user list, and
 * AuthHandler's reading of an Authorization header. JUnit makes a new test instance per method, so
 * each test starts from a fresh manager.
 */
package com.bridalix.probe.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class AuthRulesTest
{
	AuthManagerImpl manager = new AuthManagerImpl();

	@Test
	void loginIsByUserAndIpAndLogoutNeedsBoth() throws Exception
	{
		// A wrong password throws UserNotFoundException rather than returning false, and opens no
		// session.
		assertThrows(UserNotFoundException.class, () -> manager.login("test", "wrong", "127.0.0.2"));
		assertFalse(manager.isLoggedIn("test"));

		// User names match ignoring case: the upper-case login is then found in lower case.
		assertTrue(manager.login("TEST", "test", "127.0.0.2"));
		assertTrue(manager.isLoggedIn("test"));
		assertTrue(manager.isLoggedIn("test", "127.0.0.2"));
		assertFalse(manager.isLoggedIn("test", "127.0.0.3"));
		assertTrue(manager.isIpOnline("127.0.0.2"));
		assertFalse(manager.isIpOnline("127.0.0.3"));
		// A second login of the same user is refused even from the same address.
		assertThrows(UserExistsException.class, () -> manager.login("test", "test", "127.0.0.2"));

		// Logout needs the address of the login; a different one throws and the session stays.
		assertThrows(UserNotFoundException.class, () -> manager.logout("test", "127.0.0.3"));
		assertTrue(manager.logout("test", "127.0.0.2"));
		assertFalse(manager.isLoggedIn("test"));
		assertFalse(manager.isIpOnline("127.0.0.2"));

		assertTrue(manager.login("test", "test", "127.0.0.2"));
		// While the user is logged in, another address cannot take the name over.
		assertThrows(UserExistsException.class, () -> manager.login("test", "test", "127.0.0.3"));
		assertTrue(manager.isLoggedIn("test", "127.0.0.2"));
	}

	@Test
	void userListRefusesDuplicateNamesAndMissingRemovals() throws Exception
	{
		manager.addUser("Ann", "ann", "secret");
		// The name check ignores case; the count of 2 is Ann plus the one account the manager
		// starts with.
		assertThrows(UserExistsException.class, () -> manager.addUser("Other", "ANN", "x"));
		assertEquals(2, manager.getUsers().size());

		UserAccount ann = manager.getUsers().findByUsername("ann");
		assertTrue(manager.getUsers().removeUser(ann));
		assertNull(manager.getUsers().findByUsername("ann"));
		// Removing an account already removed throws instead of returning false, and its login now
		// fails as not found.
		assertThrows(UserNotFoundException.class, () -> manager.getUsers().removeUser(ann));
		assertThrows(UserNotFoundException.class, () -> manager.login("ann", "secret", "127.0.0.2"));
	}

	@Test
	void credentialsWithoutPasswordOrWithoutCredentialsAreRefused()
	{
		AuthHandler auth = new AuthHandler();
		// The first header carries a credential token that must be refused; the second names the
		// scheme with no token at all.
		assertFalse(auth.authenticate(new BufferedReader(new StringReader("Authorization: Basic dGVzdA==\r\n\r\n")), "127.0.0.2"));
		assertFalse(auth.authenticate(new BufferedReader(new StringReader("Authorization: Basic\r\n\r\n")), "127.0.0.2"));
	}

	@Test
	void readLineGivesTheLineWithoutItsEnd()
	{
		// readLine stops at CRLF and leaves the line end out.
		assertEquals("user", new AuthHandler().readLine(new BufferedReader(new StringReader("user\r\nnext"))));
	}
}
