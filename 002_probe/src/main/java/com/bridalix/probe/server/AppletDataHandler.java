package com.bridalix.probe.server;

import com.bridalix.probe.stats.ConversationStatistics;
import com.bridalix.probe.stats.ProtocolStatistics;
import com.bridalix.probe.stats.ProtocolMatrixEntry;
import com.bridalix.probe.stats.Stats;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AppletDataHandler extends RequestHandler
{
    public AppletDataHandler(ProbeResources resources)
    {
    	super(resources);
    }
    
    /**
     * Returns data to the applet requesting data.<br><br>
     * @param dataTable is the name of the table to display.
     * @param dataFormat is the format of the data columns.
     * @param fieldPrefix is the prefix written before each returned row. It must not be blank.
     * @param fieldSeparator is the separator used between data columns. Default is a comma.
     * @param timestamp is an array holding one index timestamp. Any other array is
     * replaced by a new single-entry array.
     */
    private void writeAppletData
	(
		String dataTable,
		String dataFormat,
		String fieldPrefix,
		String fieldSeparator,
		long[] timestamp,
		DataOutputStream out
	) throws IOException
    {
		// Validate arguments
		if (dataTable == null || dataTable.trim().length() == 0)
		{
			System.out.println("AppletRequestHandler.getAppletData(): Invalid data request: data is NULL");
			return;
		}
		else if (out == null)
		{
			System.out.println("AppletRequestHandler.getAppletData(): Invalid data request: out is NULL");
			return;
		}
		else if (fieldPrefix == null || fieldPrefix.trim().length() == 0)
		{
			System.out.println("AppletRequestHandler.getAppletData(): Invalid applet parameter names: " + fieldPrefix);
			return;
		}

		// Set (defaults) if null
		if (fieldSeparator == null || fieldSeparator.trim().length() == 0)
			fieldSeparator = ",";	// set default separator to a comma
		if (timestamp == null || timestamp.length != 1)
			timestamp = new long[1];		// default to 0

		try
		{
			// Set (defaults)
			if (dataFormat != null)
				dataFormat = dataFormat.trim().toLowerCase();
			else
				dataFormat = "";
			dataTable = dataTable.trim().toLowerCase();
	
			// Get the statistics entries of the table
			Stats[] statsPool = resources.statistics.getStatsArray(dataTable, timestamp);
			if (statsPool != null)
			{
				// Send the timestamp first
				out.writeBytes("timestamp=" + timestamp[0] + "\n");

				try
				{
					for (int i = 0; i < statsPool.length; i++)
					{
						if (statsPool[i] != null)
						{
							boolean includeEntry = true;
							
							// Filter entries by their application flag
							if (statsPool[i] instanceof ProtocolStatistics)
								includeEntry = ((ProtocolStatistics)statsPool[i]).isApplication();
							else if (statsPool[i] instanceof ProtocolMatrixEntry)
								includeEntry = ((ProtocolMatrixEntry)statsPool[i]).isApplication();
							else if (statsPool[i] instanceof ConversationStatistics)
								includeEntry = ((ConversationStatistics)statsPool[i]).isApplication();
		
							if (includeEntry)
							{
								out.writeBytes(fieldPrefix);									// Send format tags
								out.writeBytes((new StringBuffer().append(statsPool[i].getIndex()).append("").toString()));	// Send row (index) number
								out.writeBytes("=");
								statsPool[i].writeTo(dataFormat, fieldSeparator, out);
								out.writeBytes("\n");
							}
						}
					}
					out.flush();
				}
				catch(OutOfMemoryError e) { e.printStackTrace(); }
			}
		}
		catch(IllegalArgumentException e) { }
	}
    
	public void handleRequest(String request, BufferedReader reader, OutputStream output)
	throws IOException
	{
		super.handleRequest(request, reader, output);

		String dataTableName = getParam("data");
		String dataFormat = getQueryValue(request, "fields");
		String fieldPrefix = getQueryValue(request, "params");
		String fieldSeparator = getQueryValue(request, "fieldSeparator");
		String timestampString;
		long[] timestamp;
		if (getQueryValue(request, "timestamp") != null)
		{
			// only a timestamp that surely parses is compared here; the rest is parsed and reported below
			if (getQueryValue(request, "timestamp").matches("-?\\d{1,18}") && ProbeResources.dataTimestamp > Long.parseLong(getQueryValue(request, "timestamp")) && ProbeResources.dataTimestamp != 0)
			{
				timestampString = null;
				timestamp = null;
			}
			else
			{
				timestampString = getQueryValue(request, "timestamp");
				timestamp = new long[1];
			}
		}
		else
		{
	   		timestampString = null;
			timestamp = new long[1];
		}
		if (timestampString != null && timestampString.trim().length() > 0)
		{
			try
			{
		   		timestamp[0] = Long.parseLong(timestampString);
			}
			catch(NumberFormatException e) { System.out.println("Invalid timestamp " + timestampString); }
		}

		ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bufOut);
		writeAppletData(dataTableName, dataFormat, fieldPrefix, fieldSeparator, timestamp, out);
		writeHeader("200 OK", "text/html", bufOut.size(), output);
		bufOut.writeTo(output);
		System.gc();
	}
}
