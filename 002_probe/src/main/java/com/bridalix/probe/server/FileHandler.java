/*
 * Sends a file from the wwwroot directory under the working directory, with a header whose content
 * type comes from the file suffix.
 */
package com.bridalix.probe.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

public class FileHandler extends RequestHandler
{

	public FileHandler(ProbeResources resources)
	{
		super(resources);
	}
	
	public void handleRequest(String request, BufferedReader reader, OutputStream output)
	throws IOException
	{
		FileInputStream fis = null;
		try
		{
			// Paths that try to leave the web root fall back to the index page
			if (request == null || request.trim().equals("/") || request.indexOf("..") >= 0 || request.startsWith("/index.html") || request.startsWith("index.html"))
				request = "/index.html";
			// For example, "/img/logo.png" opens "./wwwroot/img/logo.png"; the whole path, query
			// included, is used as the file name.
			String url = "./wwwroot" + request;
			fis = new FileInputStream(url);
			// Content-length comes from available() on the opened file, before any byte is copied.
			writeHeader("200 OK", getContentType(url), fis.available(), output);

			if (fis != null)
			{
		        byte[] data = new byte[1024];
		        int count;
		        // Copies in 1024-byte chunks until read returns -1 at end of file.
		        while ((count = fis.read(data)) != -1) 
		        {
		          output.write(data, 0, count);
		        }
		        fis.close();
			}
		}
		catch (FileNotFoundException e1) 
		{
			writeHeader("404 Not Found", "application/octet", 0, output);
		}
		catch (SocketException e2)
		{
			// The client closed the socket during the copy, so the file is closed and nothing more
			// is written.
			fis.close();
		}
	}

	/**
	 * ContentType accepted:
	 * 		HTML, TXT, CLASS, ZIP (including JAR files), GIF, JPG, PNG, other:
	 */
	private String getContentType(String url)
	{
		// Suffixes are matched after trimming and lower-casing, so "A.HTML" is text/html, while
		// ".css" falls to application/octet-stream.
		if ((url != null) && (url.trim().length() > 0))
		{
			url = url.trim().toLowerCase();
			if (url.endsWith(".html") || url.endsWith(".htm"))
				return "text/html";
			else if (url.endsWith(".txt"))
				return "text/plain";
			else if (url.endsWith(".class"))
				return "application/java";
			else if (url.endsWith(".jar") || url.endsWith(".zip"))
				return "application/zip";
			else if (url.endsWith(".gif"))
				return "image/gif";
			else if (url.endsWith(".jpg"))
				return "image/jpg";
			else if (url.endsWith(".png"))
				return "image/png";
		}
		return "application/octet-stream";
	}
}
