/*
 * Shows an ongoing progress notification while a list of URLs downloads in the background into a
 * save directory, then reports the result. The constructor posts the notification and starts an
 * AsyncTask. The task hands URLs from a shared stack to up to "thread" worker threads and polls
 * their progress every 500 ms. It then updates the notification on the UI thread. A shared cancel
 * flag and an errMsg map end the poll loop; the callback then gets the saved file names or the
 * error map, and the notification switches to its done or error state.
 */
package co.kr.lanrivel.toeic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * this class is utilizing multi-thread download in background.
 * 
 */
public class DownloadNotification extends Notification {
	/**
	 * Notification id, used by every notify call and by cancel in remove().
	 */
	private int id;
	/**
	 * Bar maximum used at start, finish and failure; update() draws against 100 instead.
	 */
	private final int max;
	private Context context;
	private NotificationManager manager;
	private HashMap<String,String> options;
	/**
	 * Points to this instance; update() notifies with it.
	 */
	private DownloadNotification notification;
	/**
	 * Set by cancel() or by a failing worker; each worker checks it before each file, and the poll
	 * loop exits once it is set.
	 */
	private AtomicBoolean downloadCacnel = new AtomicBoolean(false);
	private Runnable2 callback;
	private String[] urls = null;
	/**
	 * Created in the constructor; cancel() calls into it, so it must exist by then.
	 */
	private DoComplecatedJob job = null;

	/**
	 * options is written to (savePath is filled in), so it must be a mutable map; "thread"
	 * optionally gives the worker count. The download starts inside the constructor, so the caller
	 * gets back a job that is already running.
	 */
	public DownloadNotification(Context context, int id, int max, String[] urls, HashMap<String,String> options, Runnable2 callback) {
		this.id = id;
		this.max = max;
		this.context = context;
		this.options = options;
		this.notification = this;
		this.callback = callback;
		this.urls = urls;

		// The default save path uses the context class's package. mkdirs also creates the
		// missing parent folders.
		if ( this.options.get("savePath")==null ) {
			String pkgName = context.getClass().getPackage().getName();
			this.options.put("savePath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/" + pkgName);
	        File saveDir = new File(this.options.get("savePath"));
	        if ( !saveDir.exists() ) saveDir.mkdirs();
		}

		// If anything here throws, the catch ignores it and the task is not started.
		try {
			
			manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			this.icon = android.R.drawable.stat_sys_download;
			this.tickerText = "Downloading: ";
			this.flags |= Notification.FLAG_ONGOING_EVENT |
						  Notification.FLAG_INSISTENT |
						  Notification.FLAG_AUTO_CANCEL;
						  
			this.contentView = new RemoteViews(context.getPackageName(), R.layout.progressbardialog2);
			Intent intent = new Intent(context, Main.class);
			intent.putExtra("keyName", "sangsok");
			// Tapping opens Main with keyName set; FLAG_UPDATE_CURRENT replaces the extras of a
			// matching existing PendingIntent.
			this.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			this.contentView.setTextViewText(R.id.progressLabelN, "Downloading..");
			this.contentView.setProgressBar(R.id.progressBar, max, 0, false);
			// Later notify calls with the same id replace this notification in place, which
			// update, finished and failed rely on.
			this.manager.notify(id, this);
			
			job = new DoComplecatedJob();
			job.execute(urls);

		} catch (Exception e) {
		}
	}

	/**
	 * number is a percent from the poll loop and notiMessage is not used; textMessage goes to the
	 * secondary label, e.g. "3/5, Failure:1".
	 */
	public void update(int number, String notiMessage, String textMessage) {
		this.contentView.setProgressBar(R.id.progressBar, 100, number, false);
		this.contentView.setTextViewText(R.id.progressLabelS, textMessage);
		this.manager.notify(this.id, notification);
	}
	
	public void finished(){
		try {			
			// Clearing ONGOING lets the user dismiss the finished notification; notifying under
			// the same id replaces the progress view.
			this.flags &= ~Notification.FLAG_ONGOING_EVENT;
			this.flags |= Notification.FLAG_AUTO_CANCEL;
			this.icon = android.R.drawable.stat_sys_download_done;
			this.contentView.setTextViewText(R.id.progressLabelN, "completed");
			this.contentView.setTextViewText(R.id.result, "100");
			this.contentView.setProgressBar(R.id.progressBar, this.max, this.max, false);
			this.manager.notify(this.id, this);
		} catch (Exception e) {
		}
	}

	/**
	 * errMsg must hold "err", which is shown in the result label, and the bar is reset to zero.
	 */
	public void failed(HashMap<String, String> errMsg){
		try {			
			this.flags &= ~Notification.FLAG_ONGOING_EVENT;
			this.flags |= Notification.FLAG_AUTO_CANCEL;
			this.icon = android.R.drawable.stat_sys_warning;
			this.contentView.setTextViewText(R.id.progressLabelN, "Error");
			this.contentView.setTextViewText(R.id.result, errMsg.get("err"));
			this.contentView.setProgressBar(R.id.progressBar, this.max, 0, false);
			this.manager.notify(this.id, this);
		} catch (Exception e) {
		}
	}
	
	public void remove(){
		try {			
			this.manager.cancel(this.id);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The flag is set first so workers stop before their next file and the poll loop exits.
	 * Cancelling the task then makes onCancelled run instead of onPostExecute, and that deletes
	 * the saved files. The notification is removed, not marked failed.
	 */
	public void cancel(){
		downloadCacnel.set(true);
		job.cancel(true);
		Toast.makeText(context, "Cacnel Download", Toast.LENGTH_SHORT).show();
		remove();
	}
	
	/**
	 * Runs the poll loop on the AsyncTask's background thread while DownThread workers do the I/O.
	 * The counters are volatile so other threads see the workers' writes.
	 */
	private class DoComplecatedJob extends AsyncTask<String, Integer, String> {
		private int maxThreadCount;
		public volatile int iThreadCount, iSuccCount, iErrCount, iTotalCount;
		public String savePath;
		public Stack<String> aUrlList;
		public HashMap<String, String> errMsg;
		public DoComplecatedJob jobRef;
		public List<String> downloadFileNames;
		
		@Override
	    protected void onPreExecute() {
			// set max thread count;
			super.onPreExecute();
			// Worker count comes from "thread" and defaults to 1; a non-numeric value throws
			// NumberFormatException here.
			maxThreadCount = options.get("thread")!=null ? Integer.parseInt(options.get("thread")) : 1;
			savePath = options.get("savePath");
			iSuccCount = 0;
			iErrCount = 0;
			jobRef = this;
			errMsg = new HashMap<String, String>();
			// Synchronized because several workers add names concurrently.
			downloadFileNames = Collections.synchronizedList(new ArrayList<String>());
	    }

		protected String doInBackground(String... _urls) {
			iTotalCount = _urls.length;
			
			// process Start
			if ( maxThreadCount > iTotalCount ) maxThreadCount = iTotalCount;
			jobRef.iThreadCount = maxThreadCount;
			DownThread[] aThread = new DownThread[jobRef.iThreadCount];
			List<String> list = Arrays.asList(_urls);
			// Arrays.asList is backed by the array, so this reverses _urls itself. Pushing the
			// reversed list makes pop() return URLs in their original order: [a,b,c] pops a first.
			Collections.reverse(list);
			aUrlList = new Stack<String>();
			aUrlList.addAll(list);
			
			for (int i = 0; i < maxThreadCount; i++) {
				// Each worker takes its first URL here on this thread; later pops happen under the
				// aUrlList lock.
				aThread[i] = new DownThread( aUrlList.pop() );
				aThread[i].start();
			}
			
			// The progress shown is the highest percent among the workers' current files, not an
			// overall total.
			float perC = 0;
			while (!downloadCacnel.get()) {
				perC = 0;
				for (int i = 0; i < maxThreadCount; i++) {
					if ( perC < aThread[i].fCompletePercent ) {
						perC = aThread[i].fCompletePercent;
					}
				}
				publishProgress((int)perC);
				// A worker's exception puts "err" in the map; forcing the live count to 0 ends the
				// loop on this pass.
				if (errMsg.get("err")!=null) {
					// if any error is occurred, stop the program!
					jobRef.iThreadCount = 0;
				}
				if ( jobRef.iThreadCount == 0 ) break;
				SystemClock.sleep(500);
			}
			Log.i("~~~~~~~~~~~", "Download end!!");
			// Returns the same string whether or not an error occurred; onPostExecute decides by
			// errMsg.
			return "Success!";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The label counts the file in progress: with 2 of 5 done it shows 3/5; once all are
			// done it shows 5/5 without the extra 1.
			int realPoint = iSuccCount;
			if(iSuccCount != iTotalCount) realPoint += 1;
			StringBuffer sb = new StringBuffer();
			sb.append(realPoint).append('/').append(iTotalCount);
			if(iErrCount > 0) sb.append(", Failure:").append(iErrCount);
	        update(progress[0], null, sb.toString());
	    }

		@Override
		protected void onPostExecute(String result) {
			// Success means no worker recorded "err"; the callback gets the names in the order the
			// workers saved them.
			if (errMsg.get("err")==null) {
				if ( callback != null ) callback.run(downloadFileNames.toArray(new String[0]));
				finished();
			} else {
				if ( callback != null ) callback.run(errMsg);
				failed(errMsg);
			}
	    }

		@Override
	    protected void onCancelled() {
			super.onCancelled();
			final String savePath = options.get("savePath");
			// Deletes the files this run saved, under their saved names. Names that fail the
			// save-directory check are skipped silently.
			for (int i = 0; i < downloadFileNames.size(); i++) {
				String fileName = downloadFileNames.get(i);
				try {
					File f = resolveInSaveDir(savePath, fileName); //삭제할 파일 객체
					f.delete();
				} catch (IOException e) {
				}
			}
	    }

		/**
		 * Canonicalizing both paths resolves ".." and symbolic links, so a name such as "../x"
		 * lands outside base and is rejected. The trailing separator keeps a sibling directory
		 * like base + "2" from passing the prefix test.
		 */
		private File resolveInSaveDir(String baseDir, String name) throws IOException {
			File base = new File(baseDir).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			if (!target.getPath().startsWith(base.getPath() + File.separator)) {
				throw new IOException("Invalid file name: " + name);
			}
			return target;
		}
		
		class DownThread extends Thread {
			String mAddr;
			/**
			 * Percent of the current file, written by this worker and read by the poll loop.
			 */
			float fCompletePercent;
			/**
			 * Captures the filename value without its quotes: filename="a.mp3" yields a.mp3. An
			 * unquoted value ends at a semicolon: "filename=a.mp3; x=1" yields a.mp3.
			 */
			final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("\\s*filename\\s*=\\s*\"*((?<=\")[^\"]*|[^\";]*)\"*");
			
			//생성자를 만듭니다.
			DownThread(String addr) { mAddr = addr; }

			/**
			 * Downloads one URL per pass, then takes the next from the shared stack. It stops when
			 * the stack is empty, when cancellation is seen, or when an exception ends both the
			 * worker and the whole job.
			 */
			public void run() {
				try {
					while (true) {
						if (downloadCacnel.get()) break;

						URL url = new URL(mAddr); // Access file address.
						// The fallback name is the text after the last slash; a
						// Content-Disposition filename overrides it.
						String fileName = mAddr.substring(mAddr.lastIndexOf('/') + 1);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection(); // Open http connection.
						conn.setConnectTimeout(10000); // Set connection timeout (10 seconds).

						//정상적으로 접속이 되었다면..
						if (conn != null) {
							int len = conn.getContentLength();
							if (len == -1){
								Log.i("~~~~~~~~~~~~~~~~~~~~~~~~~~~len:",""+len+"~~~:"+fileName);
								// An unknown length is taken as 256 KiB so a percent can still be
								// computed; the read loop grows it when exceeded.
								len=256*1024;
							}
							// Header field 0 is the status line, e.g. "HTTP/1.1 200 OK". If it is
							// absent or lacks 200, the numeric response code is checked before
							// failing.
							String status = conn.getHeaderField(0);
							if (status == null || !status.contains("200")){
								status=""+conn.getResponseCode();
							}
							if(status==null || !status.contains("200")) {
								Log.i("Failure~~~~~~~~~~~~~~~~~~~~~~~`=>","status is not 200!!");
								throw new Exception("HttpURLConnection has problem:"+status);
							} else {
								Log.i("Success~~~~~~~~~~~~~~~~~~~~~~~`=>","status is 200!!");
							}
							
							String contentDisp = conn.getHeaderField("content-disposition");
							if(contentDisp == null) contentDisp = "";
							Log.i("~~~~~~~~~~~contentDisp:",contentDisp);
								
							Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisp);
							// Reset so that null means no match and the URL-derived name stays.
							contentDisp = null;
							if (m.find()) contentDisp = m.group(1);
							
							if (contentDisp != null) {
								fileName = contentDisp;
								Log.i("~~~~~~~~~~~fileName:",fileName);
							} else {
								Log.i("error2","~~~~~~~~~~~~~~~~~~~~~~~~~~~fileName is null");
							}
							
							// A name with no dot counts as no file name and fails the whole job.
							if (fileName.indexOf('.')==-1) {
								Log.i("Failure~~~~~~~~~~~~~~~~~~~~~~~`=>","fileName not found! ("+fileName+")");
								throw new Exception("content-disposition: fileName not found ("+mAddr+")");
							}

							// Rejects names that would resolve outside savePath. The name is
							// recorded before writing, so a cancel also deletes a partly written
							// file.
							File outFile = resolveInSaveDir(savePath, fileName);
							downloadFileNames.add(fileName);
							// Stream download 
							int downsize = 0;
							
							// 버퍼로 읽으면서, 파일에 바로 쓰기로 한다.
							byte[] mBuffer = new byte[1024];
							int readSize = 0;
							InputStream mIStream = conn.getInputStream(); //and reading input stream.
							FileOutputStream mFos = new FileOutputStream(outFile);
							while ((readSize = mIStream.read(mBuffer)) > 0) {
								mFos.write(mBuffer, 0, readSize);
								downsize+=readSize;
								// With len 1000 and 1500 bytes read, this gives 150, then len
								// becomes 3000; after 1024 more bytes it shows about 84.
								fCompletePercent = (100.0f * downsize) / len;
								if ( downsize > len ) len = downsize * 2;
							}
							mIStream.close();
							mFos.close();

							// Locked on jobRef because several workers increment this count.
							synchronized (jobRef) { jobRef.iSuccCount += 1; }
							//데이터 저장 작업 완료.. 연결을 끊습니다.
							conn.disconnect();
							//다른 쓰레드가 공유할 수 있도록 전역변수에서 값을 빼냅니다. 확인과 pop은 한 번에 합니다.
							synchronized (aUrlList) {
							if (aUrlList.empty()) {
								Log.i("~~~~~~~~~~~", "stop thread");
								fCompletePercent = 0;
								// The last worker to find the stack empty sets 100, so the final
								// poll shows completion.
								if ( --jobRef.iThreadCount <= 0 ) {
									fCompletePercent = 100;
									Log.i("~~~~~~~~~~~", "It's all over!! Error count:"+jobRef.iErrCount);
								}
								break;
							}
							mAddr = aUrlList.pop();
							}
							Log.i("~~~~~~~~~~~", "next File ready:"+mAddr);
						} else {
							throw new Exception("HttpURLConnection failure!");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Zero live workers plus the cancel flag stop the poll loop and the other
					// workers before their next file. The message and URL go into errMsg for the
					// callback and the notification.
					jobRef.iThreadCount = 0; // 하나라도 이상해지면 플래그 변경
					String err = e.getMessage();
					if (err == null || "".equals(err)) err = "Undefined Error Message";
					Log.i("Error~~~","~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"+err);
					errMsg.put("err", err);
					errMsg.put("url", mAddr);
					downloadCacnel.set(true);
				}
			}
		}
	}
}
