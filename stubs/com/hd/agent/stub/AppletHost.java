/*
 * Shows a JRPrinterApplet in a frame with the given code base and parameters, then calls init and
 * start as a browser plugin would.
 */
package com.hd.agent.stub;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import com.hd.agent.applet.JRPrinterApplet;

/**
 * 宿主替身（stand-in）：代替浏览器的 Java 插件。
 * 用法：AppletHost 代码库URL 名=值 ...
 * 把代码库和页面参数交给新的 JRPrinterApplet，在窗口中显示它，并像浏览器一样先调用 init() 再调用 start()。
 */
public class AppletHost implements AppletStub {

	private final URL codeBase;
	private final Map<String, String> parameters;

	public AppletHost(URL codeBase, Map<String, String> parameters) {
		this.codeBase = codeBase;
		this.parameters = parameters;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			String[] nameValue = args[i].split("=", 2);
			parameters.put(nameValue[0], nameValue[1]);
		}
		JRPrinterApplet applet = new JRPrinterApplet();
		applet.setStub(new AppletHost(new URL(args[0]), parameters));
		JFrame frame = new JFrame("JRPrinterApplet");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(300, 200);
		frame.setVisible(true);
		applet.init();
		applet.start();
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
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
