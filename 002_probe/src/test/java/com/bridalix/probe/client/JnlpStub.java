package com.bridalix.probe.client;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Test-only applet host: the parameters of the shipped JNLP, and a code base given by the test. */
class JnlpStub implements AppletStub {

	final Map<String, String> params = new HashMap<>();

	private final URL codeBase;

	JnlpStub(String codeBase) throws Exception {
		this.codeBase = new URL(codeBase);
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("wwwroot/traffic.jnlp")).getElementsByTagName("param");
		for (int i = 0; i < list.getLength(); i++) {
			Element param = (Element) list.item(i);
			params.put(param.getAttribute("name"), param.getAttribute("value"));
		}
	}

	/** An applet that reads its parameters here, for panels tested without the viewer. */
	Applet applet() {
		Applet applet = new Applet();
		applet.setStub(this);
		return applet;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {}
}
