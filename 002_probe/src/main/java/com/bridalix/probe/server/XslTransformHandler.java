/*
 * Renders a statistics table as HTML by applying an XSL stylesheet. handleRequest takes the "data"
 * and "display" parameters, transformData checks them and builds the wrapped XML as DataHandler
 * does, and applyStylesheet runs the transform. Errors become error text sent under the 200
 * header.
 */
package com.bridalix.probe.server;

import com.bridalix.probe.stats.StatisticsReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XslTransformHandler extends RequestHandler
{
	private String transformData(String data, String display)
	throws TransformerException, IOException
	{
		// The stylesheet path is resolved from the working directory and must lie under wwwroot by
		// whole path elements: "wwwroot/t.xsl" passes, but "wwwroot2/t.xsl" and "../t.xsl" do not.
		String response = null;
		
		// Check if stylesheet is defined
		if (display == null)
			response = "Error: No stylesheet defined";
		// The stylesheet must be a file inside wwwroot
		else if (!new File(display).getCanonicalFile().toPath().startsWith(new File("wwwroot").getCanonicalFile().toPath()))
			response = "Error: The stylesheet must be a file in wwwroot";
		else
		{
			// Check if data is defined
			if (data == null)
				response = "Error: No statistics table name was specified";
			else // both data and display are defined
			{
				StringBuffer sb = new StringBuffer(5000);
				try
				{
					if (data.equalsIgnoreCase("ethernet"))
					{
						sb.append(resources.dataProvider.buildXmlEntry("ethernet", null));
					}
					else
						sb.append(resources.dataProvider.buildXml(data, null));
				}
				catch(IllegalArgumentException e) { sb.append("Invalid data request: " + escape(data)); }
				// A rejected table name leaves a line of text in place of the XML, which is still
				// wrapped and given to the stylesheet.
				response = applyStylesheet(StatisticsReport.wrapDocument(sb.toString(), null), new File(display).getCanonicalPath());
			}
		}
		return response;
	}
	
	private static String applyStylesheet(String xmlDoc, String xslDoc)
	throws TransformerException
	{
   		StringWriter sw = new StringWriter();
    	TransformerFactory tFactory = TransformerFactory.newInstance();
    	// A new factory is made on each call, with JAXP secure processing turned on before the
    	// stylesheet is loaded.
    	tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    	StreamResult outputTarget = new StreamResult(sw);
   		StringReader xmlReader = new StringReader(xmlDoc);
	    Transformer transformer = tFactory.newTransformer(new StreamSource(new File(xslDoc)));
   		// The XML is read from the string and the result is collected in memory, so nothing is
   		// sent until the transform finishes.
   		transformer.transform(new StreamSource(xmlReader), outputTarget);
   		return sw.toString();
	}

	public XslTransformHandler(ProbeResources resources)
	{
		super(resources);
	}
	
	public void handleRequest(String request, BufferedReader reader, OutputStream output)
	throws IOException
	{
		super.handleRequest(request, reader, output);

        String response = null;
		try 
		{
	        // A TransformerException is printed and replaced by error text, which is still sent
	        // with 200 OK.
	        response = transformData(getParam("data"), getParam("display"));
		}
		catch (TransformerException e) { e.printStackTrace(); response = "Error: The stylesheet could not be applied"; }
        
		if (response != null)
		{
	        // Build HTTP header and send response
	   		writeHeader("200 OK", "text/html", response.getBytes().length, output);
		   	output.write(response.getBytes());
		}
	}
}
