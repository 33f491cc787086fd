/*
 * Runs JRPrinterApplet end to end through AppletHost against a local ReportServer, then checks the
 * dialogs it raised, the request bodies the server recorded, and the log or PDF output.
 * startServer first points user.home at a temporary directory and copies every com.hd.agent log
 * message into logged, which run polls for the end-of-job line. The server and its request list
 * serve all tests, so the list is emptied before each one.
 */
package com.hd.agent.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hd.agent.stub.AppletHost;
import com.hd.agent.stub.ReportServer;

/**
 * 像宿主一样启动 applet，对着服务器替身，打印到 PDF 打印机
 */
public class JRPrinterAppletTest {

	/**
	 * Log message the applet writes when a print job ends; run waits until one more of these
	 * appears than it counted at launch.
	 */
	private static final String END = "===== JRPrint Applet 打印工作结束 =====";
	// applet 的日志经由上级 logger 记到这里
	private static final Logger agentLogger = Logger.getLogger("com.hd.agent");
	private static final List<String> logged = new CopyOnWriteArrayList<String>();
	// 打印机把 PDF 放在用户真正的主目录下
	private static final File PDF = new File(System.getProperty("user.home"), "PDF");
	private static File home;
	private static ReportServer server;
	private static String codeBase;

	@BeforeClass
	public static void startServer() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		// SystemUtilities reads user.home on each call, so agent data such as the print log lands
		// in this temporary directory.
		System.setProperty("user.home", home.getPath());
		agentLogger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		server = new ReportServer();
		// Port 0 lets the system pick a free port, and the actual port is read back from the
		// server's address.
		codeBase = "http://127.0.0.1:" + server.start(0).getAddress().getPort() + "/";
	}

	@Before
	public void clearRequests() {
		server.requests.clear();
	}

	/**
	 * 以宿主替身启动 applet，等到打印工作结束；其间的消息框关闭，打印对话框按 print 确认或关闭
	 * @return 各对话框的消息或标题
	 */
	private static List<String> run(boolean print, String... args) throws Exception {
		// logged is never cleared, so the end lines are counted before launch and the loop waits
		// for that count to grow.
		int ends = Collections.frequency(logged, END);
		AppletHost.main(args);
		List<String> dialogs = new ArrayList<String>();
		// Polls every 100 ms for up to 60 seconds and fails the test if the job has not ended by
		// then.
		for (long deadline = System.currentTimeMillis() + 60000; Collections.frequency(logged, END) == ends; Thread.sleep(100)) {
			assertTrue("打印工作未按时结束", System.currentTimeMillis() < deadline);
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog) {
					JDialog dialog = (JDialog) window;
					// Option-pane dialogs are recorded by their message text; any other dialog,
					// such as the print dialog, is recorded by its title.
					Component content = dialog.getContentPane().getComponent(0);
					boolean message = content instanceof JOptionPane;
					dialogs.add(message ? String.valueOf(((JOptionPane) content).getMessage()) : dialog.getTitle());
					// Runs on the event thread: with print set, a non-message dialog is confirmed
					// through its default button, and every other dialog gets a window-closing
					// event, which cancels it.
					SwingUtilities.invokeAndWait(() -> {
						if (print && !message) {
							dialog.getRootPane().getDefaultButton().doClick();
						} else {
							dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
						}
					});
				}
			}
		}
		return dialogs;
	}

	@Test
	public void nothingToPrint() throws Exception {
		assertEquals(List.of("抱歉，打印初始化时未找到要打印的报表数据"), run(false, codeBase, "REPORT_URL= "));
		assertEquals(List.of(), server.requests);
	}

	@Test
	public void fetchAndPrint() throws Exception {
		// Set one second back so that a PDF stamped just before this point still counts as new.
		long since = System.currentTimeMillis() - 1000;
		assertEquals(List.of(), run(false, codeBase, "REPORT_URL=print", "REPORT_URLPARAMS=ids=1001,1002", "REPORT_SHOWPRINTDIALOG=false"));
		assertEquals(List.of("ids=1001,1002", "agprint_callback_params=1001", "agprint_callback_params=1002"), server.requests);
		for (String item : List.of("1001", "1002")) {
			File[] pdfs = {};
			// Waits until 30 seconds past since for a PDF whose name holds _item_ and which is no
			// older than since.
			for (long deadline = since + 30000; pdfs.length == 0 && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
				pdfs = PDF.listFiles(pdf -> pdf.getName().contains("_" + item + "_") && pdf.lastModified() >= since);
			}
			assertEquals("PDF of " + item, 1, pdfs.length);
		}
	}

	@Test
	public void serverUnreachable() throws Exception {
		int port;
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String closed = "http://127.0.0.1:" + port + "/";
		assertEquals(List.of("抱歉，打印初始化时异常"), run(false, closed, "REPORT_URL=print", "REPORT_URLPARAMS=ids=1001"));
		List<String> debug = run(false, closed, "REPORT_URL=print", "REPORT_URLPARAMS=ids=1001", "REPORT_DEBUG=true");
		// With REPORT_DEBUG the dialog shows the stack trace text, which starts with the exception
		// class and holds at least one frame line.
		assertTrue(debug.get(0), debug.get(0).startsWith("java.net.ConnectException") && debug.get(0).contains("\tat "));
		// 报表地址指向代码库以外的服务器：不请求
		assertEquals(List.of("抱歉，打印初始化时异常"), run(false, closed, "REPORT_URL=" + codeBase + "print", "REPORT_URLPARAMS=ids=1001", "REPORT_SHOWPRINTDIALOG=false"));
		assertEquals(List.of(), server.requests);
	}

	@Test
	public void callbackTriedTenTimes() throws Exception {
		JRPrinterApplet applet = new JRPrinterApplet();
		applet.setStub(new AppletHost(new URL(codeBase), Map.of()));
		// fill does not mark 9999 as pending, so the server answers unknown to every callback and
		// ten attempts are expected.
		applet.doPrintHandle(List.of(server.fill("9999")), "print", false);
		assertEquals(Collections.nCopies(10, "agprint_callback_params=9999"), server.requests);
	}

	@Test
	public void printLogHoldsRun() throws Exception {
		// 服务器答复空列表：不打印，只记日志
		assertEquals(List.of(), run(false, codeBase, "REPORT_URL=print", "REPORT_URLPARAMS=ids="));
		assertEquals(List.of("ids="), server.requests);
		// The log path is the year, the month, then log plus the full date, all under the
		// temporary home set in startServer.
		String day = new SimpleDateFormat("yyyy/MM/'log'yyyyMMdd'.log'").format(new Date());
		String log = Files.readString(new File(home, ".hdagent/Log/" + day).toPath());
		assertTrue(log, log.contains(" - 抱歉，未能找到要打印的报表数据\r\n"));
	}

	@Test
	public void printDialogForFirstReport() throws Exception {
		// 取消：不再打印，也不回调
		assertEquals(1, run(false, codeBase, "REPORT_URL=print", "REPORT_URLPARAMS=ids=1004").size());
		assertEquals(List.of("ids=1004"), server.requests);
		assertTrue(logged.contains("抱歉，1004 打印时失败， 用户选择取消打印"));
		// 确认：只有第一份经过打印对话框
		server.requests.clear();
		assertEquals(1, run(true, codeBase, "REPORT_URL=print", "REPORT_URLPARAMS=ids=1005,1006").size());
		assertEquals(List.of("ids=1005,1006", "agprint_callback_params=1005", "agprint_callback_params=1006"), server.requests);
	}
}
