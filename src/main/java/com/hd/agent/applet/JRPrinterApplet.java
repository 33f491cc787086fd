/*
 * Fetches a list of JasperReports print documents from the server that served this applet and
 * prints them, then tells the server about each printed report through a callback. init attaches a
 * daily file log handler, resets the flags and creates a worker thread, which is held in a static
 * AtomicReference shared by every instance. start launches that thread, and run calls
 * startPrintHandle under doPrivileged. startPrintHandle reads the page parameters, POSTs them with
 * getFormPostBackStream and deserializes the reply. doPrintHandle prints each report and retries
 * its callback through printCallBack. Every path ends in stop, which clears the running flag and
 * the thread reference.
 */
package com.hd.agent.applet;

import com.hd.agent.util.SystemUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * 
 * 使用Applet来进行打印
 * 1，在Applet中控制是否弹出打印框
 * 2，在Applet中支持回调
 * 3，支持自动打印
 * 使用jasper printer client applet
 *
 */
public class JRPrinterApplet extends JApplet implements Runnable {


	private static final long serialVersionUID = 8612764134287540414L;

	private FileHandler logFileHandler;
	
	/**
	 * The logger is static, so all applet instances in one JVM share it and its handlers.
	 */
	private static final Logger printLogger = Logger.getLogger(JRPrinterApplet.class.getName());
	
	//定义当前线程程序
	private static final AtomicReference<Thread> thisThread = new AtomicReference<Thread>(null);
	// 线程运行与否
	private boolean running;
	//输出调试信息
	private boolean isdebug;
	
	public static int icount= 0;
	/**
	 * 定义线程运行
	 */
	public void run(){
		printLogger.info("===== JRPrint Applet 打印工作开始 =====");
		try {
			// Only checked exceptions come back wrapped in PrivilegedActionException. A runtime
			// exception from startPrintHandle passes this catch, but the finally block still runs.
			AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				public Object run() throws Exception {
					startPrintHandle();
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			printLogger.log(Level.SEVERE, "启动JRPrint Applet失败.", e);
		} finally {
			printLogger.info("===== JRPrint Applet 打印工作结束 =====");
			// startPrintHandle often calls stop itself before returning, so stop can run twice;
			// the second call only logs again and clears state that is already cleared.
			stop();
		}
	}
	
	public void init() {
		// The handler is attached first so that messages from the later steps reach the log file;
		// the thread is created here but only started in start().
		addLogHandler(printLogger);
		resetVariables();
		thisThread.set(new Thread(this));
		super.init();
	}
	
	public void start() {
		try {
			// If the thread was already started or cleared by stop, this throws
			// IllegalThreadStateException or NullPointerException; either one is logged here and
			// not rethrown.
			thisThread.get().start();
		} catch (Exception e) {

			printLogger.log(Level.SEVERE, "启动JRPrint Applet失败.", e);
		}
		super.start();
	}
	
	public void stop() {
		printLogger.info("===== JRPrint Applet 正调用 STOP 退出 =====");
		running = false;
		thisThread.set(null);
		super.stop();
		System.gc();
	}

	public void destroy(){
		
		try {
			running = false;
			thisThread.set(null);
			System.gc();
		} catch (Exception e) {
			
		}
		
		super.destroy();
	}
	
	
	public void resetVariables() {
		running = true;
		isdebug = false;
	}

	public void startPrintHandle(){
		InputStream jRObjectInputStream = null;
		boolean isPrintDialog = true;
		String reportUrl = "";
		String reportUrlParams ="";
		reportUrl = getParameter("REPORT_URL");
		if(reportUrl != null && !"".equals(reportUrl.trim())){
			reportUrl = reportUrl.trim();
		}else{
			reportUrl = "";
		}
		reportUrlParams = getParameter("REPORT_URLPARAMS");
		if(reportUrlParams != null && !"".equals(reportUrlParams.trim())){
			reportUrlParams = reportUrlParams.trim();
		}else{
			reportUrlParams = "";
		}
		String debugstr = getParameter("REPORT_DEBUG");
		// Debug mode turns on for "true" in any case or for "1"; for example "TRUE" enables it and
		// "yes" does not.
		if(debugstr != null && ("true".equals(debugstr.toLowerCase()) || "1".equals(debugstr))){
			isdebug = true;
		}else{
			isdebug = false;
		}
		
		String printDialog = getParameter("REPORT_SHOWPRINTDIALOG");
		// The print dialog stays on unless the parameter is exactly "false" (any case) or "0", so
		// a missing parameter keeps the dialog.
		if(printDialog != null && ("false".equals(printDialog.toLowerCase()) || "0".equals(printDialog))){
			isPrintDialog = false;
		}else{
			isPrintDialog = true;
		}
		
		
		// reportUrlParams becomes the POST body, so an empty body counts as missing data just like
		// an empty URL.
		if("".equals(reportUrl) || "".equals(reportUrlParams)){
				JOptionPane.showMessageDialog(this, "抱歉，打印初始化时未找到要打印的报表数据");
				this.stop();
				return;
		}
		
		try {
			jRObjectInputStream = this.getFormPostBackStream(reportUrl, reportUrlParams);
		} catch (Exception e) {
			if(isdebug){
				StringWriter swriter = new StringWriter();
				PrintWriter pwriter = new PrintWriter(swriter);
				e.printStackTrace(pwriter);
				JOptionPane.showMessageDialog(this, swriter.toString());
			}else{
				JOptionPane.showMessageDialog(this, "抱歉，打印初始化时异常");
			}
			
			this.stop();
			return;
		} 
		
		List<JasperPrint> jrprintList = null;
		
		try{
			printLogger.info("开始从服务器获取报表数据");
			// JRLoader deserializes the whole response as one Java object. A reply that is not a
			// List fails with ClassCastException here and is handled by the catch below.
			jrprintList = (List<JasperPrint>) JRLoader.loadObject(jRObjectInputStream);
			if(jrprintList != null){
				printLogger.info("从服务器获取报表数据完成");
			}else{
				printLogger.info("未能从服务器获取相关报表数据");
				this.stop();
				return;
			}
		}catch(Exception e2){
			if(isdebug){
				StringWriter swriter = new StringWriter();
				PrintWriter pwriter = new PrintWriter(swriter);
				e2.printStackTrace(pwriter);
				JOptionPane.showMessageDialog(this, swriter.toString());
			}else{
				// Outside debug mode a load failure is only logged and shows no dialog, unlike a
				// connection failure above.
				printLogger.info("从服务器获取报表数据异常:"+ e2.getMessage());
			}
			this.stop();
			return;
		}finally{
			// This finally runs on every path, including the early returns, so the response stream
			// is always closed.
			if (jRObjectInputStream != null) {
				try {
					jRObjectInputStream.close();
				} catch (IOException ex) {
					printLogger.log(Level.SEVERE, "关闭报表InputStream出错", ex);
				}
			}
		}
		if(jrprintList == null || jrprintList.size() <= 0){
			printLogger.info("抱歉，未能找到要打印的报表数据");
			this.stop();
			return;
		}

		if(jrprintList != null && jrprintList.size()>0){
			// reportUrl is passed on as the callback target, so callbacks POST to the same address
			// the reports came from.
			doPrintHandle(jrprintList,reportUrl,isPrintDialog);
		}
	}
	
	/**
	 * 打印
	 * @param printList
	 */
	public void doPrintHandle(List<JasperPrint> printList,String remoteUrl,boolean isOptPrintDlg) {
		String printName = "";
		String callbackparams = "";
		boolean callback ;
		boolean flag = false;
		// 已打印次数
		int cprint = 0;
		// cprint counts reports that passed the dialog check. Null entries are skipped and not
		// counted, so the first non-null report is the one that can get the dialog.
		boolean printDlgFlag = false;
		try {
			if(printList != null && printList.size()>0){
				for (JasperPrint print : printList) {
					if(print == null){
						continue;
					}
					printName = ""; 					  //打印名
					callbackparams="";		  			  //回调参数
					callback = false;				  //是否有回调
					flag = false;					  //打印结果标志，失败 OR 成功
					
					/*
         				用户控制要不要出现打印对话框,如果是第一个打印,那么就显式的调用打印,让用户选择
   						设置了多个连续打印,就直接打印,不显示打印对话框						
					*/
					if (isOptPrintDlg && cprint == 0) {
						// With the dialog enabled and three reports, only the first shows a
						// dialog; the second and third go to printReport with false and print
						// directly.
						printDlgFlag = true;
					} else {
                    	printDlgFlag = false;
					}
					
					if(print.getName() != null && !"".equals(print.getName())){
						printName = print.getName();
					}
					// The callback value is read from a report property and rewritten as a form
					// body; for example 42 becomes "agprint_callback_params=42".
					callbackparams = print.getProperty("agprint_callback_params");
					if(callbackparams != null && !"".equals(callbackparams.trim())){
						callbackparams = callbackparams.trim();
						callback = true;
						printLogger.info("回调参数：" + callbackparams);
						//重新设置回调参数便于回调
						callbackparams = "agprint_callback_params"+"="+callbackparams;
					}

					// A JRException ends the whole batch here, so the remaining reports are
					// neither printed nor called back.
					try {
						//调用JasperReport API直接打印
						flag = JasperPrintManager.printReport(print, printDlgFlag);
						
					} catch (JRException ex) {
						printLogger.log(Level.SEVERE, printName +" 打印时失败",ex);
						stop();
						return;
					}
					
                	/*
                	如果显示打印对话框且没打印结果,视为用户取消打印
                	*/ 
					if (isOptPrintDlg && cprint == 0 && !flag) {
						// Cancelling the first dialog returns before cprint++, so nothing else is
						// printed; run's finally still calls stop.
						printLogger.info("抱歉，"+printName+" 打印时失败， 用户选择取消打印");
						return;
						
					}
					// When the dialog is disabled, a false print result still increments cprint
					// and the loop moves on, only skipping the callback.
					cprint++;	
					// 如果有回调，执行回调
					if(flag && callback){
						boolean isok= false;
						// The callback is tried up to 10 times, with a 1 second sleep after each
						// failure, including the last. Each try can also wait up to 10 s to
						// connect and 10 s to read. If all tries fail this is only logged, and
						// printing continues.
						int itrycount = 10;
						while(!isok && itrycount>0){
							//调用回调代码
							isok = printCallBack(getCodeBase(),remoteUrl, callbackparams);
							itrycount--;
							if(!isok){
								Thread.sleep(1000);
							}
							// This logs the number of tries so far; after the first try itrycount
							// is 9, so it logs 1.
							printLogger.info("回调尝试次数：" + (10-itrycount));
						}
	
					}
					
				}
			}
		} catch (Exception e) {
			// This catches other failures, such as an InterruptedException from the sleep or a
			// list element that is not a JasperPrint. The dialog has no parent component, and the
			// loop ends here.
			if(isdebug){
				StringWriter swriter = new StringWriter();
				PrintWriter pwriter = new PrintWriter(swriter);
				e.printStackTrace(pwriter);
				JOptionPane.showMessageDialog(null, swriter.toString());
			}else{
				JOptionPane.showMessageDialog(null, "抱歉，" + printName + " 打印时失败");
			}
			printLogger.log(Level.SEVERE, printName +" 打印时失败",e);
		}
	}
	
	/**
	 * 执行远程回调
	 * @param codebase
	 * @param callbackurl
	 * @param callbackurlparams
	 * @return
	 */
	public synchronized boolean printCallBack(URL codebase,String callbackurl,String callbackurlparams){
		// The method returns true only for an "ok" reply. Any exception yields false so that the
		// retry loop tries again. Because the method is synchronized, callbacks from one instance
		// run one at a time.
		boolean isok = false;
		Date nowDate = new Date();
		try {
			printLogger.info("回调开始时间："+nowDate.toString());
			//执行回调
			InputStream is = this.getFormPostBackStream(callbackurl, callbackurlparams);
			BufferedReader bufferReader = null;
			try {
				// The reply is decoded with the platform default charset.
				bufferReader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String readline = "";
				// 最多读取3行结果
				for(int iline=3 ;(readline = bufferReader.readLine()) != null && iline>0 ;iline--){
					sb.append(readline);
				}
				printLogger.info("读取到内容：" + sb.toString());
				if("ok".equals(sb.toString().trim().toLowerCase())){
					isok = true;
				}
			}finally{
				if(bufferReader != null)
					bufferReader.close();
			}
			
			is.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			printLogger.log(Level.SEVERE, "回调读取异常,开始时间："+nowDate.toString(),e);
		}
		return isok;
	}
	
	
	/**
	 * 采用post方式发送请求并拿到对应文件数据
	 * @param requestUrl
	 * @param requestUrlParams
	 * @return
	 * @throws Exception
	 */
	public InputStream getFormPostBackStream(String requestUrl,String requestUrlParams) throws Exception{
		
		// The body is encoded with the platform default charset, and Content-Length counts those
		// bytes.
		byte[] data = requestUrlParams.getBytes();
		URL codeBase = getCodeBase();
		// A relative path such as "print.do" resolves under the code base's directory, while an
		// absolute URL replaces it and must pass the check below.
		URL url = new URL(codeBase, requestUrl);
		// 只向代码库所在的服务器请求，页面参数不能把报表地址指向别的主机
		if(!url.getProtocol().equals(codeBase.getProtocol()) || !url.getHost().equalsIgnoreCase(codeBase.getHost())
				|| (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()) != (codeBase.getPort() == -1 ? codeBase.getDefaultPort() : codeBase.getPort())){
			// Missing ports are compared as the protocol default, so an explicit 80 matches an
			// implicit one for http. This IOException reaches the callers' catch blocks, showing a
			// dialog in startPrintHandle or returning false in printCallBack.
			throw new IOException("抱歉，报表地址不在代码库所在的服务器上：" + url);
		}
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setRequestProperty("accept", "*/*");
		httpConn.setRequestProperty("connection", "Keep-Alive");
		httpConn.setRequestProperty("Charset", "UTF-8");
		httpConn.setRequestProperty("user-agent",
				"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; AppletJRPrint)");
  
		httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		httpConn.setRequestProperty("Content-Length", String.valueOf(data.length));
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);

		httpConn.setConnectTimeout(10000);
		httpConn.setReadTimeout(10000);

		// Post 请求不使用缓存
		httpConn.setUseCaches(false);
		// doOutput is true, so getOutputStream connects and sends the request as POST.
		OutputStream os = httpConn.getOutputStream();
  
		try {
			os.write(data);
			os.flush();
		} catch (IOException e) {
			// On a write failure the connection is dropped before the exception is rethrown.
			httpConn.disconnect();
			throw e;
		} finally {
			os.close();
		}

		// getInputStream throws IOException for an HTTP error status. The caller owns the returned
		// stream and must close it.
		InputStream in = httpConn.getInputStream();
		
		return in;
	}
	
	/**
	 * 增加 打印结果 log输出
	 * 
	 * @param logger
	 */
	public void addLogHandler(Logger logger) {
		// The handler is created at most once per instance. If creation fails, a warning is logged
		// and the field stays null, so a later call tries again.
		if(logFileHandler == null){
			try {
				logFileHandler = createLogHandler();
			} catch (Exception e) {
				logger.log(Level.WARNING, String.format(
						"抱歉，写日志失败 %s.  日志历史只在控制台上显示.",
						"log"), e);
			}
		}
		// The handler is attached only when the shared logger has none yet. A second instance in
		// the same JVM therefore opens its own file handler but does not attach it.
		if (logFileHandler != null &&
				(logger.getHandlers().length == 0)) {
					logger.addHandler(logFileHandler);
		}
		
	}
	
	
	public FileHandler createLogHandler() throws Exception{
		
		Date nowDate = new Date();
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		// The file is named "log" followed by the yyyyMMdd date and ".log", giving one file per
		// day.
		String logfixname = sf.format(nowDate);
		
		String logFilePath = SystemUtilities.getDataDirectory();
		File logFile = new File(logFilePath);
		// The Log/yyyy/MM subfolders are used only when the data directory's parent exists;
		// otherwise the file goes directly under the data directory path. If the folders cannot be
		// created, FileHandler throws, and addLogHandler catches it.
		if(logFile.getParentFile().exists()){
			logFilePath += File.separator + "Log";
			logFilePath += File.separator + getDatePath(nowDate);
			logFile = new File(logFilePath);
			if(!logFile.exists()){
				logFile.mkdirs();
			}

		}
	
		logFilePath += File.separator + "log" + logfixname + ".log";
		// Opening in append mode lets later runs on the same day add to the same file.
		FileHandler fileHandler = new FileHandler(logFilePath,true);
		
		fileHandler.setFormatter(new Formatter() {
            // Each line is stamped with the time of formatting, not the record's time, and holds
            // only the level and raw message, ending in CRLF; %< reuses that one Date for every
            // field.
            public String format(LogRecord logRecord) {
                return String.format("[%s] %tY-%<tm-%<td %<tH:%<tM:%<tS - %s\r\n",
                        logRecord.getLevel().toString(),
                        new Date(),
                        logRecord.getMessage());
            }
        });
		
		return fileHandler;
	}

	/**
	 * This returns the year and month folders joined by the file separator, such as yyyy/MM on
	 * Unix.
	 */
	private String getDatePath(Date nowDate) throws Exception{
		String path = "";
		DateFormat dateFormat = new SimpleDateFormat("yyyy");
		DateFormat dateFormat2 = new SimpleDateFormat("MM");
		path = dateFormat.format(nowDate);
		path += File.separator + dateFormat2.format(nowDate);		
		return path;
	}
}
