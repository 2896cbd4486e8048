/*
 * Answers a "data" request with the statistics table as an XML document. The name "ethernet", in
 * any case, goes through buildXmlEntry and any other name through buildXml, and StatisticsReport
 * wraps the result. A missing name, or one the provider rejects with IllegalArgumentException,
 * becomes error text sent under the same 200 header.
 */
package com.bridalix.probe.server;

import com.bridalix.probe.stats.StatisticsReport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;

public class DataHandler extends RequestHandler
{
	public DataHandler(ProbeResources resources)
	{
		super(resources);
	}
	
	public void handleRequest(String request, BufferedReader reader, OutputStream output)
	throws IOException
	{
		super.handleRequest(request, reader, output);

        String response = null;
		String data = getParam("data");
		if (data == null)
			response = "Error: data request is NULL";
		else
		{
			try
			{
				String xmlDoc = "";
				if (data.equalsIgnoreCase("ethernet"))
				{
					xmlDoc = resources.dataProvider.buildXmlEntry(data, null);
				}
				else
					xmlDoc = resources.dataProvider.buildXml(data, null);
				response = StatisticsReport.wrapDocument(xmlDoc, null);
			}
			catch(IllegalArgumentException e) { response = new StringBuffer("Error: Invalid data request: ").append(escape(data)).toString(); }
		}

		if (response != null)
		{
	        // Build HTTP header and send response
	   		writeHeader("200 OK", "text/html", response.getBytes().length, output);
		   	output.write(response.getBytes());
		}
	}
}
