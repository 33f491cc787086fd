package com.hd.agent.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRSaver;

/**
 * 服务器替身（stand-in）：代替企业应用的报表接口，在 127.0.0.1 上答复 POST /print。
 * 用法：ReportServer [端口，默认 8080]
 * 1，ids=1001,1002：每项用 stubs/item.jrxml 填充一份报表，以序列化的 List&lt;JasperPrint&gt; 答复
 * 2，agprint_callback_params=V：V 已发出且尚未确认时答复 ok，否则答复 unknown
 */
public class ReportServer implements HttpHandler {

	// 收到的请求体，按顺序
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	// 已发出、尚未确认的项
	private final Set<String> pending = ConcurrentHashMap.newKeySet();
	private final JasperReport report;

	public ReportServer() throws JRException {
		report = JasperCompileManager.compileReport("stubs/item.jrxml");
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new ReportServer().start(port);
		System.out.println("服务器替身已启动：http://127.0.0.1:" + port + "/print");
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/print", this);
		server.start();
		return server;
	}

	/**
	 * 填充一项的报表，以该项命名，并设回调参数为该项
	 */
	public JasperPrint fill(String item) throws JRException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("ITEM", item);
		JasperPrint print = JasperFillManager.fillReport(report, parameters, new JREmptyDataSource());
		print.setName(item);
		print.setProperty("agprint_callback_params", item);
		return print;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("收到请求：" + body);
		requests.add(body);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
		}
		byte[] answer;
		String printed = form.get("agprint_callback_params");
		if (printed != null) {
			boolean confirmed = pending.remove(printed);
			if (confirmed) {
				System.out.println("已打印：" + printed);
			}
			answer = (confirmed ? "ok" : "unknown").getBytes(StandardCharsets.UTF_8);
		} else {
			List<JasperPrint> prints = new ArrayList<JasperPrint>();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				for (String item : form.getOrDefault("ids", "").split(",")) {
					if (!item.isBlank()) {
						prints.add(fill(item.trim()));
						pending.add(item.trim());
					}
				}
				JRSaver.saveObject(prints, out);
			} catch (JRException e) {
				throw new IOException(e);
			}
			answer = out.toByteArray();
		}
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}
}
