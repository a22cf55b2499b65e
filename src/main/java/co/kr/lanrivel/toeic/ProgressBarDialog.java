package co.kr.lanrivel.toeic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dialog that downloads every url in parallel worker threads, shows progress, then reports to the
 * Runnable2 callback. Options keys read here: "savePath", "bigFile" and "thread".
 */
public class ProgressBarDialog extends Dialog implements android.view.View.OnClickListener {
	Context context;
	
	Button btnCancel;
	LinearLayout 	progressBarWrapper;
	ProgressBar  	progressBar;
	TextView     	progressLabelN;
	TextView     	progressLabelS;
	Button 			okButton;
	
	HashMap<String, String> options;
	
	DoComplecatedJob job;
	Runnable2 callback;
	
	String[] urls;
	
	AtomicBoolean downloadCacnel = new AtomicBoolean(false);
	
	/**
	 * Starts the download at once, so the callback can fire before the caller gets the dialog
	 * back. When "savePath" is absent it is written into the caller's options map.
	 */
	public ProgressBarDialog (Context context, String[] urls, HashMap<String, String> options, Runnable2 func) {
		super(context);
	
		// 다운로드 파일을 저장할 위치를 설정
		if (options.get("savePath") == null) {
		
			// 아무것도 지정하지 않으면 외부 저장소의 /data/<패키지명> 아래에 보관된다.
			String packageName = context.getClass().getPackage().getName();
			options.put("savePath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/" + packageName);	

			// The parent "/data" folder is made first because mkdir creates only one level.
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data");	
			if (!file.exists())
				file.mkdir();
			
			file = new File(options.get("savePath"));
			if (!file.exists())
				file.mkdir();
		}
		
		this.context = context;		
		this.options = options;
		this.urls = urls;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progressbardialog);
		
        progressBarWrapper = (LinearLayout) findViewById(R.id.progressBarWrapper);
        progressBar        = (ProgressBar)   findViewById(R.id.progressBar);
        progressLabelN     = (TextView)      findViewById(R.id.progressLabelN);
        progressLabelS     = (TextView)      findViewById(R.id.progressLabelS);
        
        // 대용량 파일을 다운로드 받을 때는 중간에 취소할 수 있으니 btnCancel를 가지고 있다하자.
        if (options.get("bigFile") != null )
        {
        	// The cancel button is shown only when "bigFile" has any value.
        	btnCancel = (Button) findViewById(R.id.btnCancel);
        	btnCancel.setVisibility(View.VISIBLE);
        	btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
							// 이놈이 호출되면 다운로드 Task의 onCancelled()가 호출되고 
							// 구동되던 모든 다운로드 Task가 취소된다.
							cancel();	
				}
			});
        }
                
		callback = func;
        job = new DoComplecatedJob();
        job.execute(urls);
	}

	// 확인 버튼을 클릭하면 다이얼로그를 닫는다.
	public void onClick(View v) {
		
		if (v == okButton)
			this.dismiss();
	}
	
	// 다운로드를 취소를 누르는 경우
	public void cancel()	{
		
		Toast.makeText(context, "Cacnel Download", Toast.LENGTH_SHORT).show();
		
		// 다운로드 태스크의 상태를 수정하고...
		job.errMsg.put("cancel", "cancel");		// 왜냐하면 이후에 fail callback 함수안에서 이 플래그를 강제할 수 있기때문
												// 다음의 downloadCancel 플래그가 일단 다운로드 스레드를 다 죽이긴하지만
												// 동시에 아래와 같이 "job.onPostExecute(null);" 을 냅다 던져버리기 때문에
												// fail callback 함수 안에서 특정한 동작을 하고 싶다면 이런 코드를 넣어야 됨.
		
		// 플래그를 세우고...
		downloadCacnel.set(true);
		
		// 최대한 다운로드 태스크 스레드를 이런저런 방식으로 멈추라고 강제하고...
		job.cancel(true);
				
		// 바로 호출안되면 혹시나 이미 다 죽네 어쩌네 하면서 지연되어 호출될 지도 모르기 때문에 
		// 그냥 충분히 호출될때까지 기다려주지말고 강제로 한번 더 다운로드 태스크의 postExecute() 함수를 호출한다.
		// callback 한번 더 호출된다.
		job.onPostExecute(null);
	}

    public void update(int number, String notiMessage, String textMessage) {
    	progressBar.setProgress(number);
    	progressLabelS.setText(textMessage);
    }
    
    public void finished() {
        LinearLayout progressBarWrapper = (LinearLayout) findViewById(R.id.progressBarWrapper);
        fadeOut(progressBarWrapper, 1000, new Runnable() {
			public void run() {
		        ProgressBarDialog.this.dismiss();
			}
        });    	
    }

    //------------------------------------------------------
    public void failed(HashMap<String, String> errMsg) {
        LinearLayout progressBarWrapper = (LinearLayout) findViewById(R.id.progressBarWrapper);
        
        // 다운로드된 파일들 다 지우고...
        for (int indx=0;indx<job.downloadFileNames.size();indx++)
        	new File(job.savePath + "/" + job.downloadFileNames.get(indx)).delete();
        
        new AlertDialog.Builder(context)
        .setTitle("Error")
        .setMessage(errMsg.get("err"))
        .setNeutralButton("예", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		
        		// nop
        	}
        }).show();

        fadeOut(progressBarWrapper, 1000, new Runnable() {
			public void run() {
		        ProgressBarDialog.this.dismiss();
			}
        });    	
    }
    
    // --------------------------------------------------------
    // 다이얼로그 용도
    //
    public static void fadeOut(View view, int msec, final Runnable func) {
        // setFillAfter keeps the view transparent from the end of the fade until the dialog is
        // dismissed.
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(msec);
        animation.setFillAfter(true);
        view.startAnimation(animation);
        
        if (func != null)
	        animation.setAnimationListener(new Animation.AnimationListener() {
	 		    public void onAnimationEnd (Animation ani) {
								    	
					// functor run()
					func.run();
	 		    }							
	 		    public void onAnimationStart(Animation ani) {}
	            public void onAnimationRepeat(Animation ani) {}
	        });        
    }
    
    /**
     *  다운로드 작업 태스크 - 메인스레드가 아닌 비동기 스레드에서 다운로드하고
     *  중간 중간 로딩 다이얼로그의 화면만 갱신한다.
     */
    private class DoComplecatedJob extends AsyncTask<String, Integer, String> {
    	private int maxThreadCount;
    	public AtomicInteger iThreadCount = null;
    	public HashMap<String, String> errMsg;
    	public List<String> downloadFileNames;  // 다운로드된 파일을 지우거나 callback에 넘겨주기 위한 파일명 목록
    	public Stack<String> aUrlList;
    	public int indx;
    	public DoComplecatedJob self;
    	public String savePath;
    	public int iSuccCount;		// 성공한 파일카운트
    	public int iErrCount;		// 다운로드 스레드 오류 카운트
    	public int iTotalCount;		// 다운로드 총 파일카운트

		protected void onPreExecute() {

			super.onPreExecute();
			
			// 동시 쓰레드를 돌릴 갯수를 가져옴
			this.maxThreadCount = (options.get("thread") != null) ? Integer.parseInt(options.get("thread")):1;
			this.savePath = options.get("savePath");
			
			// 성공/실패 카운트 초기화
			this.iSuccCount = 0;
			this.iErrCount = 0;
			
			this.self = this;			// AsnycTask 내부 객체들 때문에 여기서 별도 할당해줌
			this.errMsg = new HashMap<String, String>();
			this.downloadFileNames = Collections.synchronizedList(new ArrayList<String>());
		}   
    	
			@Override
		protected String doInBackground(String... urls) {
			iTotalCount = urls.length;
			
			// 전체 url의 갯수 iTotalCount가 Thread 갯수보다 작을 때 array index exception 발생하므로
			// 갯수만큼 Thread 생성하도록 한다.
			if (maxThreadCount > iTotalCount )
				maxThreadCount = iTotalCount;

			this.iThreadCount = new AtomicInteger(maxThreadCount);
			DownThread[] aThread = new DownThread[this.iThreadCount.get()];
			// Arrays.asList is a view of the array, so reversing it also reverses the array passed
			// to execute().
			List<String> aUrlList = Arrays.asList(urls);
			
			// 마지막 url에서 pop()하도록 한다. (그래야 로그에서 앞서 것들 부터 다운로드 받는다.)
			Collections.reverse(aUrlList);
			this.aUrlList = new Stack<String>();
			this.aUrlList.addAll(aUrlList);

			// (1) 시작하자마자 다운로드 쓰레드를 생성
			for (int indx=0;indx<maxThreadCount;indx++) {
				aThread[indx] = new DownThread(this.aUrlList.pop());
				aThread[indx].start();
			}
			
			float fCompletePercent;
			
			// (2) 다운로드 쓰레드를 감시하면서 진행상태를 알림
			while (!downloadCacnel.get()) {
				fCompletePercent = 0;

				// The bar shows the highest current-file percentage among the threads, not the
				// overall progress.
				for (int indx=0;indx<maxThreadCount;indx++) {
					if (fCompletePercent < aThread[indx].fCompletePercent)
						fCompletePercent = aThread[indx].fCompletePercent;
				}
	
				// 다운로드 처리상태 갱신
				publishProgress((int)fCompletePercent);
				
				// 만일 에러가 하나라도 발생하게 되는 경우 Thread.ActiveCount = 0 으로 모두 중지시킬 수 있다.
				if (errMsg.get("err") != null)
					this.iThreadCount.set(0);
				
				// 모든 다운로드 쓰레드가 끝났으면 루프를 빠져나간다.
				if (this.iThreadCount.get() == 0)
					break;
				
				SystemClock.sleep(500); // 0.5초 동안 다른 작업스레드 양보
			}
			
			Log.i("~~~~~~~~~~~", "Download done!!");
			return "Success!";
		}

		@Override
		// 진행률(%)과 현재 파일 번호 / 전체 파일 수를 표시한다.
		protected void onProgressUpdate(Integer... progress) {
			
			StringBuffer sb = new StringBuffer();
			// With 2 of 5 files done this shows "3/5". Once all 5 are done it stays at "5/5".
			int iProgress = (this.iSuccCount == this.iTotalCount) ? this.iSuccCount : (this.iSuccCount+1); // 현재 받고 있는 파일 번호
			sb.append(iProgress);
			sb.append('/');
			sb.append(this.iTotalCount);
			
			if (this.iErrCount > 0)
				sb.append(", Failure:" + this.iErrCount);

			ProgressBarDialog.this.update(progress[0], null, sb.toString());
		}		

		/**
		 * The callback gets errMsg when it holds any key, including "cancel". Otherwise it gets
		 * the saved file names. Only the "err" key chooses failed() over finished().
		 */
		@Override
		protected void onPostExecute(String result) {
			// downloadFileNames 를 callback에서 참조할 수 있도록 한다.
			if (callback != null) {
				if (errMsg.size() > 0)
					callback.run(errMsg);
				else 
				{
					// 다운로드 받은 파일 List를 callback 함수에서 참조할 수 있도록 인자 전달
					callback.run(downloadFileNames.toArray(new String[0]));
				}
			}
			
			if (errMsg.get("err") == null)
				ProgressBarDialog.this.finished();
			else
				ProgressBarDialog.this.failed(errMsg);
		}
		
    	@Override
		protected void onCancelled() {
			super.onCancelled();
			
			String path = options.get("savePath");
			for (int indx=0;indx<downloadFileNames.size();indx++) {
				Log.i("cancel~~~~~~~~~delete~~~~~~~~~~~~", path + "/" + downloadFileNames.get(indx));
				new File(path + "/" + downloadFileNames.get(indx)).delete();
			}
		}
    	
	    // 다운로드 쓰레드 정의
		class DownThread extends Thread {
			String    mAddr = null;
			float fCompletePercent;
			
			/**
			 * Captures up to the next quote. For filename="a.mp3" the result is a.mp3. An unquoted
			 * value ends at a semicolon too, so "filename=a.mp3; x=1" gives "a.mp3".
			 */
			final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("\\s*filename\\s*=\\s*\"*((?<=\")[^\"]*|[^\";]*)\"*");
			
	    	DownThread (String addr) {
	    		this.mAddr = addr;
	    	}
	    	
	    	// 저장할 파일이 savePath 폴더 안에 위치하는지 확인
	    	private boolean isInsideSavePath(File file) throws IOException {
	    		String base = new File(savePath).getCanonicalPath();
	    		String target = file.getCanonicalPath();
	    		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	    	}
	    	
		    public void run() {
				URL url;				
				
				try
				{
		    		while (!downloadCacnel.get())
			    	{
	    				url = new URL(mAddr);
	    				// The default name is the last url segment, including any query string.
	    				String fileName = mAddr.substring(mAddr.lastIndexOf('/') + 1);
	    				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    				conn.setConnectTimeout(10000);	   // 연결 타임아웃 10초
	    				
	    				if (conn == null)
	    					throw new Exception("HttpURLConnection failure!");
	    				
	    				int len = conn.getContentLength();
	    				
	    				// 서버로 부터 파일길이를 제공받지 못하는 경우
	    				if (len == -1) {
                            Log.i("~~~~~~~~~~~~~~~~~~~~~~~~~~~len:", len + "~~~:" + fileName);
	    					// An unknown length is treated as 256 KiB so a percentage can still be
	    					// computed.
	    					len = 1024 * 256;
                        }
	    				
	    				// result code check
	    				String status = conn.getHeaderField(0);
	    				if (status == null || !status.contains("200"))
	    					status = "" + conn.getResponseCode();

	    				// 200 OK 가 아니면 실패 처리
	    				if (status == null || !status.contains("200"))
	    				{
	    					Log.i("Failure~~~~~~~~~~~~~~~~~~~~~~~`=>", "status is not 200!!");
	    					throw new Exception("HttpURLConnection has problem:" + status);
	    				}
	    				
	    				Log.i("Success~~~~~~~~~~~~~~~~~~~~~~~`=>", "status is 200!!");

	    				// 파일명이 Content-Disposition 라는 헤더로 전달되는 경우
	    				String contentDisp = conn.getHeaderField("content-disposition");
	    				
	    				if (contentDisp == null)
	    					contentDisp = "";
	    				
	    				Log.i("~~~~~~~~~~~contentDisp:", contentDisp);
	    				
	    				// parsing file name
	    				Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisp);
	    				if(m.find())
	    					contentDisp = m.group(1);
	    				else 
	    					contentDisp = null;

	    				// 이거 null이면 안되는대...
	    				if (contentDisp != null) {	
	    					fileName = contentDisp;
	    					Log.i("~~~~~~~~~~~fileName:", contentDisp);
	    				}
	    				else {
	    					Log.i("error2", "~~~~~~~~~~~~~~~~~~~~~~~~~~~fileName is null");
	    				}

	                    // 파일명에 확장자가 포함되지 않은 경우 에러처리
	                    if (fileName.indexOf('.') == -1) {
	                        Log.i("Failure~~~~~~~~~~~~~~~~~~~~~~~`=>", "fileName not found! (" + fileName + ")");
	                        throw new Exception("content-disposition: fileName not found (" + mAddr + ")");
	                    }
	                    
	                    // 파일이 저장 폴더 밖을 가리키는 경우 에러처리
	                    File saveFile = new File(savePath, fileName);
	                    if (!isInsideSavePath(saveFile)) {
	                        Log.i("Failure~~~~~~~~~~~~~~~~~~~~~~~`=>", "invalid fileName! (" + fileName + ")");
	                        throw new Exception("content-disposition: invalid fileName (" + mAddr + ")");
	                    }
	    				
	    				//*** 사용자가 요구하는 경우 다운로드된 파일 리스트를 사용할 수 있도록 저장...
	    				downloadFileNames.add(fileName);
	    				
	    				byte[] buffer = new byte[1024];
	    				InputStream is = conn.getInputStream();
	    				FileOutputStream fos = new FileOutputStream(saveFile);
	    				int downloadSize = 0;
	    				
		    			while(true) {
					    	int bufferLength = 0;
					    	bufferLength = is.read(buffer);
	    		     			    		
					    	if (bufferLength <= 0)
					    		break;
					    	
					    	fos.write(buffer, 0, bufferLength);
					    	downloadSize += bufferLength;
					    	fCompletePercent = 100.0f * downloadSize / len;
					    				    	
				    		// When the estimate is exceeded, the length is doubled, so the bar
				    		// drops back. 300 KiB read against 256 KiB gives a new length of 600
				    		// KiB, which shows 50%.
				    		if (downloadSize > len)
				    			len = downloadSize * 2;
				    	}
				        
				        is.close();
				    	fos.close();

		                // 성공한 파일 수 증가
		                synchronized (self) { self.iSuccCount++; }
		    	    	
		    	    	conn.disconnect();
		    	    	
			    		//지금까지 다 받았으면 스레드 종료 (확인과 pop은 다른 스레드와 겹치지 않게 한 번에)
			    		synchronized (aUrlList) {
			    		if (aUrlList.empty()) {
			    			Log.i("~~~~~~~~~~~", "stop thread");
				    	
			    			fCompletePercent = 0;
				    		self.iThreadCount.decrementAndGet();
				    			
				    		if (self.iThreadCount.get() <= 0) {
				    			fCompletePercent = 100;
				    			Log.i("~~~~~~~~~~~", "It's all over!! Error count:" + self.iErrCount);
				    		}

		    				break;
		    	    	}
			    		
			    		Log.i("~~~~~~~~~~~", "next File ready:" + self.indx + ":" + mAddr);
			    			
			    		//다음 리스트를 받자
			    		mAddr = aUrlList.pop();
			    		}
			    	}	    				    				
				}
				catch(Exception e) 
				{
					e.printStackTrace();
					
					// Setting the count to zero ends the monitor loop. The cancel flag stops the
					// other threads before their next file.
					self.iThreadCount.set(0);	// 하나라도 에러가 발생하면 다른 Thread는 모두 중지시킨다.
					
					String err = e.getMessage();
					
					if (err == null || "".equals(err))
						err = "Undefined Error Message";
					
					errMsg.put("err", err);
					errMsg.put("url", mAddr);	// 어떤 url을 실행할때 에러가 났는지 알 수 있게...
					
					downloadCacnel.set(true);	// 다른 Thread 들도 다 죽이고 onPostExecute() 에게 알려서 failed() 호출할 수 있게
				}
			}
		}
    }
}
