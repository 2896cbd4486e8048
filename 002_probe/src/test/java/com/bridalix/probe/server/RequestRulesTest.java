/*
 * Checks the request-handling rules. A query value is found by its exact name, parsed parameters
 * are reset on each request and kept per thread, and LoginHandler lets a client IP through after
 * one accepted Basic credential until that IP logs out. The tests drive RequestHandler and
 * LoginHandler directly through in-memory readers and streams.
 */
package com.bridalix.probe.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class RequestRulesTest
{
	/**
	 * JUnit builds a new test instance for each test, so each test gets fresh resources; the login
	 * tests replace its userManager.
	 */
	ProbeResources resources = new ProbeResources();

	@Test
	void queryValuesByName()
	{
		// Names match exactly as written, so the first pair is named "/?format" and a bare
		// "format" finds nothing. The space after "host" does not end up in the value.
		String query = "/?format=applet&data=host &params=p_&fieldSeparator=|";
		assertEquals("applet", RequestHandler.getQueryValue(query, "/?format"));
		assertEquals("host", RequestHandler.getQueryValue(query, "data"));
		assertEquals("|", RequestHandler.getQueryValue(query, "fieldSeparator"));
		assertNull(RequestHandler.getQueryValue(query, "format"));
		assertNull(RequestHandler.getQueryValue(query, "timestamp"));
		assertEquals("login", RequestHandler.getQueryValue("/?manager=login", "/?manager"));
	}

	@Test
	void parametersDoNotCarryOverToTheNextRequest() throws Exception
	{
		RequestHandler handler = new RequestHandler(resources) {};
		handler.handleRequest("/?format=xml&data=host&key=1&display=t.xsl", null, null);
		handler.handleRequest("/?format=xml", null, null);
		assertEquals("xml", handler.getParam("format"));
		assertNull(handler.getParam("data"));
		assertNull(handler.getParam("key"));
		assertNull(handler.getParam("display"));
		handler.handleRequest("/?format=user&command=viewall", null, null);
		handler.handleRequest("/?format=user", null, null);
		assertNull(handler.getParam("command"));

		handler.handleRequest("/?format=xml&data=host", null, null);
		// This request runs on another thread, yet "data" still reads "host" here, which shows
		// that parameters are held per thread.
		Thread other = new Thread(() -> assertDoesNotThrow(() -> handler.handleRequest("/?format=xml&data=matrix", null, null)));
		other.start();
		other.join();
		assertEquals("host", handler.getParam("data"));
	}

	@Test
	void loginAsksOnlyUntilTheClientIpIsLoggedInAndLogoutEndsIt() throws Exception
	{
		resources.userManager = new com.bridalix.probe.auth.AuthHandler();
		LoginHandler login = new LoginHandler(resources);
		String good = "Authorization: Basic dGVzdDp0ZXN0\r\n\r\n";

		assertTrue(login("127.0.0.2", "/?format=login", good, login).startsWith("HTTP/1.1 200 OK"));
		assertTrue(login("127.0.0.2", "/?format=login", "\r\n", login).startsWith("HTTP/1.1 200 OK"));
		assertTrue(login("127.0.0.3", "/?format=login", "\r\n", login).startsWith("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: "));
		login("127.0.0.3", "/?format=login&action=logout", "\r\n", login);
		assertTrue(login.isLoggedIn("127.0.0.2"));
		login("127.0.0.2", "/?format=login&action=logout", "\r\n", login);
		assertFalse(login.isLoggedIn("127.0.0.2"));
		// After the logout a different credential is refused, and the response body is the status
		// text.
		assertTrue(login("127.0.0.2", "/?format=login", "Authorization: Basic dGVzdDp4\r\n\r\n", login).endsWith("\r\n\r\n401 Unauthorized"));
	}

	@Test
	void createFormBodyEndingInCrLfKeepsThePassword() throws Exception
	{
		resources.userManager = new com.bridalix.probe.auth.AuthHandler();
		// The trailing CRLF must not become part of the password, or the login with "pw" below
		// fails.
		byte[] body = "realname=Bo&username=bo&password=pw\r\n".getBytes();
		assertTrue(new LoginHandler(resources).registerUsers(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body)))));
		assertTrue(resources.userManager.manager.login("bo", "pw", "127.0.0.2"));
	}

	/**
	 * Feeds the header text as the request reader and returns whatever handleAction wrote, as a
	 * string.
	 */
	static String login(String ip, String path, String headers, LoginHandler login) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		login.handleAction(ip, path, new BufferedReader(new StringReader(headers)), out);
		return out.toString();
	}
}
