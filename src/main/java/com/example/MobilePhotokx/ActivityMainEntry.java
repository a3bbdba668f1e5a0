/*
 * Runs the app's entry screen. Its buttons open other screens, a settings dialog and external web
 * pages. A slideshow cycles through thumbnails cached as .jpg files in the app's external files
 * directory. Status lines show the last photo and message sends, the first notice passed in the
 * launching intent, and whether a newer version code is available. onResume registers a broadcast
 * receiver, starts a background fetch of the remote thumbnail URL list and starts the
 * ThreadManager monitor; onPause unregisters the receiver and stops the monitor. Worker results
 * come back through handleMessage by thread id, and monitor ticks drive the slideshow and the
 * periodic text refresh.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.activityThread.ActivityThread;
import com.example.MobilePhotokx.activityThread.ThreadHandler;
import com.example.MobilePhotokx.activityThread.ThreadManager;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.database.LocalSettings;
import com.example.MobilePhotokx.soaptool.DownloadBannerImage;
import com.example.MobilePhotokx.soaptool.http.DownLoadPic;
import com.example.MobilePhotokx.soaptool.http.GetMainThumb;
import com.example.MobilePhotokx.tools.FileManager;
import com.example.MobilePhotokx.webtool.SetListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements three callbacks: clicks on the stored button views, periodic ticks from
 * ThreadManager, and result messages from worker threads routed through ThreadHandler.
 */
public final class ActivityMainEntry extends Activity implements View.OnClickListener,
                                ThreadManager.ThreadListener, ThreadHandler.MsgHandler {

    /**
     * Private preference file holding the number sent with the thumbnail request and the publish
     * date of the last banner shown.
     */
    private final static String SETTING_PREF = "Setting_Pref";
    private final static String MY_NUMBER_KEY = "my_number";
    /**
     * Stores the publishDate of the last banner displayed, so a broadcast carrying the same date
     * does not show the banner again.
     */
    private final static String ANNOUNCE_DATE_KEY = "annonce_date_main";

    /**
     * Each ThreadHandler is created with one of these ids, and handleMessage switches on it to
     * pick the result handler.
     */
    private final static int THREAD_ID_GET_MAIN_THUMB = 1;
    private final static int THREAD_ID_DOWNLOAD_THUMB = 2;

    /**
     * Counted in monitor ticks: the slideshow advances every fifth tick and the status text
     * refreshes every tenth.
     */
    private final static int MAIN_THUMB_INTERVAL_TIME = 5;
    private final static int UPDATE_MAIN_INFO_TIME = 10;

    private View mBtnMainActivity;
    private View mBtnSendPhoto;
    private View mBtnSendMessage;
    private View mBtnNoticeList;
    private View mBtnBsqUrl;
    private View mBtnSettings;
    private View mBtnShare1;
    private View mBtnShare2;

    /**
     * Absolute paths of the local .jpg thumbnails. During reconciliation in downLoadThumbList,
     * matched entries are set to null, so nulls may appear until loadLocalPlayList rebuilds the
     * array.
     */
    private String[] mDownloadList;

    private int mMainThumbInterval = 0;
    private int mUpdateMainInfoTime = 0;
    /**
     * Slideshow position; -1 means nothing to play, and mainThumbPlayNext does nothing while it is
     * negative.
     */
    private int mMainThumbIdx = 0;

    /**
     * URLs from the most recent GetMainThumb result; null when the result had no "url" array.
     */
    private String[] mThumbUrlList;
    ProgressBar mMainFlowProgress;
    ImageView mMainFlowThumbnail;
	
    private String mUpdateVersion;
    private TextView mTvSettingMsg;
    private String mBsqNum;
    /**
     * Notices from the launching intent. Each map is read for the keys name, number, type and
     * count in showMainInfo.
     */
    private ArrayList<HashMap<String, String>> mNoticeList;
	private int mNoticeListIdx;
    ImportListbase mImportListBase;
    
    private ThreadManager mThreadManager;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_entry);
		// Read first so mBsqNum is set before onResume starts the thumbnail request that sends it.
		readPreference();
		mImportListBase = new ImportListbase(this);

        mBtnMainActivity = findViewById(R.id.button_main_activity);
        mBtnMainActivity.setOnClickListener(this);

        mBtnSendPhoto = findViewById(R.id.button_send_photo);
        mBtnSendPhoto.setOnClickListener(this);

        mBtnSendMessage = findViewById(R.id.button_send_message);
        mBtnSendMessage.setOnClickListener(this);
		
        mBtnNoticeList = findViewById(R.id.button_notice_list);
		mBtnNoticeList.setOnClickListener(this);

		mBtnBsqUrl = findViewById(R.id.button_bsq_url);
		mBtnBsqUrl.setOnClickListener(this);

        mBtnSettings = findViewById(R.id.button_setting);
		mBtnSettings.setOnClickListener(this);

        mTvSettingMsg = (TextView)findViewById(R.id.main_entry_text_setting_msg);
		
        mBtnShare1 = findViewById(R.id.button_share1);
        mBtnShare1.setOnClickListener(this);
		
        mBtnShare2 = findViewById(R.id.button_share2);
        mBtnShare2.setOnClickListener(this);
		

		mMainFlowThumbnail = (ImageView)findViewById(R.id.main_flow_thumbnail);
		mMainFlowProgress = (ProgressBar)findViewById(R.id.main_flow_progress);
		mNoticeList = null;
		mNoticeListIdx = 0;
		mUpdateVersion = null;
		Bundle bundle = this.getIntent().getExtras();
		// The notice list and update version code come only from the launching intent's extras;
		// both stay null otherwise.
		if (!bundle.isEmpty()) {
			mNoticeList = (ArrayList<HashMap<String, String>>) bundle.get("notice_list");
			mUpdateVersion = bundle.getString("VersionCode");
		}
		
        // The ThreadManager calls onThreadMonitor on each tick once monitorStart runs in onResume.
        mThreadManager = new ThreadManager(this, 1000);
	    // Shows any cached thumbnails right away, before the network list arrives.
	    loadLocalPlayList();
    }
	
	/**
	 * Loads the number used for the thumbnail request, or an empty string if none is saved, and
	 * keeps the editor so SubtitleReceiver can later store the banner date.
	 */
	private void readPreference() {
		sharedPreferences = getSharedPreferences(SETTING_PREF, Activity.MODE_PRIVATE);
		mBsqNum = sharedPreferences.getString(MY_NUMBER_KEY, "");
		editor = sharedPreferences.edit();
		editor.commit();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while resumed, matching the unregister call in onPause.
        registerReceiver();
	    // The remote list is fetched again on every resume, so local thumbnails are reconciled
	    // each time the screen returns.
	    getMainThumbList();
        showMainInfo();
        mThreadManager.monitorStart();
    }

    
    @Override
    protected void onPause() {
        super.onPause();
        unRegisterReceiver();
        mThreadManager.monitorStop();
    }
    
    @Override
    public void onClick(View v) {

        // Buttons are matched by identity against the views stored in onCreate.
        if (v == mBtnMainActivity) {
			Intent mainIntent = new Intent(this, MainActivity.class);
			startActivity(mainIntent);
		}
        else if(v == mBtnSendPhoto) {
            Intent intent = new Intent(this, ListActivity.class);
            startActivity(intent);
        }
        else if (v == mBtnSendMessage) {
            Intent intent = new Intent(this, SendMessageActivity.class);
            startActivity(intent);
        }
		
        else if (v == mBtnNoticeList) {
			// The notice dialog opens only when the intent supplied at least one notice; otherwise
			// a toast is shown.
			if (mNoticeList != null && mNoticeList.size() > 0) {
		        NoticeDisplayActivity noticeDisplayActivity = new NoticeDisplayActivity(this, mNoticeList);
				noticeDisplayActivity.show();
			}
			else {
				showToastMsg("没有新消息");
			}
		}
        else if (v == mBtnSettings) {
			// When the settings dialog reports it is done, this listener closes the entry
			// activity.
			SetListener setListener = new SetListener() {  
			    public void setDone() {
					finish();
				}  
			};	
			SetActivity setActivity = new SetActivity(this, this, getWindowManager().getDefaultDisplay().getWidth());  				 //获取窗口宽度
            setActivity.setDialogListener(setListener); 
			setActivity.show();
			// Re-reads preferences so a changed number is used by the next thumbnail request.
			readPreference();
		}
        else if(v == mBtnBsqUrl) {
		  Uri uri = Uri.parse("http://www.framehost.example/"); 
		  Intent intent = new Intent(Intent.ACTION_VIEW,uri); 
		  startActivity(intent);
		}
        else if(v == mBtnShare1) {
		  Uri uri = Uri.parse("http://ad.framehost.example/APP/download.html"); 
		  Intent intent = new Intent(Intent.ACTION_VIEW,uri); 
		  startActivity(intent);
		}
        else if(v == mBtnShare2) {
		  Uri uri = Uri.parse("http://game.framehost.example/wgt/download.html"); 
		  Intent intent = new Intent(Intent.ACTION_VIEW,uri); 
		  startActivity(intent);
		}
		
    }

    /**
     * Worked example: after five ticks mMainThumbInterval reaches 5, resets to 0 and the next
     * thumbnail shows. After ten ticks the status text is rebuilt.
     */
    public void onThreadMonitor(ThreadManager threadManager) {
        mMainThumbInterval++;
        if (mMainThumbInterval >= MAIN_THUMB_INTERVAL_TIME) {
            mMainThumbInterval = 0;
            mainThumbPlayNext();
        }
        mUpdateMainInfoTime++;
        if (mUpdateMainInfoTime >= UPDATE_MAIN_INFO_TIME) {
            mUpdateMainInfoTime = 0;
            showMainInfo();
        }
    }

    /**
     * threadId is the id the ThreadHandler was built with, not a field of the message.
     */
    public void handleMessage(Message msg, int threadId) {
        switch(threadId) {
            case THREAD_ID_GET_MAIN_THUMB:
                onGetMainThumbList(msg);
                break;

            case THREAD_ID_DOWNLOAD_THUMB:
                onDownLoadThumbList(msg);
                break;

            default:
                break;
        }
    }

    /**
     * Returns null when the external files directory is unavailable; callers treat that as "no
     * local cache".
     */
    private String getLocalThumbRoot(){
        String ret = null;
        File externalFileDir = getExternalFilesDir(null);
        if (externalFileDir != null) {
            ret = externalFileDir.getAbsolutePath();
        }
        return ret;
    }

    /*
     * Get local Thumb's url
     */
    private boolean loadLocalPlayList() {
        // Resets the list, index and tick counter first, so a failed or empty scan leaves the
        // slideshow stopped at -1.
        boolean ret = false;
        mDownloadList = null;
        mMainThumbIdx = -1;
        mMainThumbInterval = 0;
        // The do/while(false) block lets each failed check break out to the single return.
        do {
            String sDir = getLocalThumbRoot();
            if (sDir == null) break;
            File fRoot = new File(sDir);
            if (!fRoot.isDirectory()) break;

            File[] listFiles = fRoot.listFiles();
            ArrayList<String> localPicList = new ArrayList<String>();
            // Only names ending in ".jpg" or ".JPG" are kept; other case mixes and file types are
            // ignored.
            for (File file : listFiles) {
                sDir = file.getAbsolutePath();
                if (sDir.endsWith(".jpg") || sDir.endsWith(".JPG"))
                    localPicList.add(sDir);
            }

            int listCount = localPicList.size();
            // The index becomes 0 and the first file is shown only when at least one picture was
            // found.
            if (listCount > 0) {
                mDownloadList = new String[listCount];
                localPicList.toArray(mDownloadList);
                ret = true;
                mMainThumbIdx = 0;
                setImageView(mMainFlowThumbnail, mMainFlowProgress, mDownloadList[mMainThumbIdx]);
            }

        } while(false);
        return ret;
    }
    
    /*
     * Get main thum's url from Http
     */
    private void getMainThumbList() {
        // The request sends mBsqNum; its result arrives in handleMessage under
        // THREAD_ID_GET_MAIN_THUMB.
        ThreadHandler handler = new ThreadHandler(this, THREAD_ID_GET_MAIN_THUMB);
        ActivityThread thread = new GetMainThumb(mBsqNum, handler);
        mThreadManager.threadRun(thread);
    }

    private void onGetMainThumbList(Message msg) {
        Bundle bundle = msg.getData();
        // Cleared first, so a message without data or without a "url" array leaves the list null
        // and nothing is downloaded.
        mThumbUrlList = null;
        if (bundle != null) {
            mThumbUrlList = bundle.getStringArray("url");
        }
        if (mThumbUrlList != null && mThumbUrlList.length > 0) {
            // The first remote URL is shown at once while the missing files download in the
            // background.
            setImageView(mMainFlowThumbnail, mMainFlowProgress, mThumbUrlList[0]);
            downLoadThumbList(mThumbUrlList);
        }
    }
    
    /**
     * Compares the remote list with local files by file name. Worked example: local [a.jpg, b.jpg]
     * and remote [b.jpg, c.jpg] give this result. b matches, so its local entry is nulled. c has
     * no match and is queued for download. a stays non-null and is deleted. After the download
     * finishes, loadLocalPlayList rescans the directory.
     */
    private void downLoadThumbList(String[] urlList) {
        int listCount;
        int localCount;
        ArrayList<String> newUrlList = new ArrayList<String>();

        // Pauses the slideshow while entries of mDownloadList are being nulled; a later
        // loadLocalPlayList restores the index.
        mMainThumbIdx = -1;
        listCount = urlList == null ? 0: urlList.length;
        localCount = mDownloadList == null ? 0 : mDownloadList.length;
        if (listCount != 0) {
            for (int i = 0; i < listCount; i++) {
                if (localCount != 0) {
                    String fName1 = FileManager.getFileName(urlList[i]);
                    int locIndex = 0;
                    for (; locIndex < localCount; locIndex++) {
                        String fName2 = FileManager.getFileName(mDownloadList[locIndex]);
                        if (fName2 != null && fName2.equals(fName1)) {
                            mDownloadList[locIndex] = null;
                            break;
                        }
                    }
                    // The inner loop reaching localCount without a break means no local file has
                    // this name.
                    if (locIndex >= localCount) {
                        newUrlList.add(urlList[i]);
                    }
                } else {
                    newUrlList.add(urlList[i]);
                }
            }

            // Any local entry still non-null was not in the remote list and is removed from disk.
            for (int i = 0; i < localCount; i++) {
                if (mDownloadList[i] != null)
                    FileManager.deleteFile(mDownloadList[i]);
            }

            // With nothing to download, the directory is rescanned at once so the slideshow
            // restarts.
            if (newUrlList.size() > 0) {
                ThreadHandler handler = new ThreadHandler(this, THREAD_ID_DOWNLOAD_THUMB);
                ActivityThread thread = new DownLoadPic(newUrlList, getLocalThumbRoot(), handler);
                mThreadManager.threadRun(thread);
            } else {
                loadLocalPlayList();
            }
        }
    }

    private void onDownLoadThumbList(Message msg) {
        // The message content is not read; the directory is simply rescanned after the download
        // thread reports back.
        loadLocalPlayList();
    }
    /*
     * Local thumb display
     */
    private void mainThumbPlayNext() {
        // Requires a started slideshow (index not negative) and a non-empty list.
        if (mMainThumbIdx >= 0 && mDownloadList != null && mDownloadList.length > 0) {
            mMainThumbIdx++;
            // Wraps around; with three files the index goes 2, then 3, then back to 0.
            if (mMainThumbIdx >= mDownloadList.length) {
                mMainThumbIdx = 0;
            }
            setImageView(mMainFlowThumbnail, mMainFlowProgress, mDownloadList[mMainThumbIdx]);
        }
    }
    
    /*
     * Image view
     */
    private void setImageView(final ImageView imageView, final ProgressBar progressBar, String picUrl) {
        // An empty or null path hides the image view instead of loading anything.
        if (picUrl != null && picUrl.length() != 0) {
            String local_root = getLocalThumbRoot();
            // Paths under the local root are loaded from File; anything else is passed to Picasso
            // as a URL string.
            if (local_root != null && picUrl.startsWith(local_root)) {
                // Both branches resize to 400x300 with center crop, and both callbacks hide the
                // progress bar on success or error.
                Picasso.with(this)
                        .load(new File(picUrl))
                        .resize(400, 300)
                        .centerCrop()
                        .placeholder(R.color.grid_back)
                        .error(R.drawable.fail_loading)
                        .into(imageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

            } else {
                Picasso.with(this)
                        .load(picUrl)
                        .resize(400, 300)
                        .centerCrop()
                        .placeholder(R.color.grid_back)
                        .error(R.drawable.fail_loading)
                        .into(imageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            }

        } else {
            imageView.setVisibility(View.GONE);
        }
    }
	
    /*
     *  Show main information 
     */
    private void showMainInfo() {
        // One builder is reused for both counters and cleared with setLength(0) before each
        // message.
        StringBuilder sb = new StringBuilder();
        LocalSettings sysSettings = new LocalSettings(this);
        long curTime = System.currentTimeMillis();
        TextView tv = (TextView)findViewById(R.id.main_entry_text_send_photo);
        if (tv != null) {
			long sendTime = sysSettings.getPhotoSendTime();
			int sendTotal = sysSettings.getPhotoSendTotal();
			// The "sent N at time" message needs both a positive time and a positive count;
			// otherwise a default prompt is shown.
			if (sendTime > 0 && sendTotal > 0) {
	            sb.setLength(0);
	            sb.append("您在");
	            sb.append(getLastTimeStr(curTime, sendTime));
	            sb.append("发了");
	            sb.append(sendTotal);
	            sb.append("张照片");
	            tv.setText(sb.toString());
			} else {
				tv.setText("发照片到相框");
			}
        }

        tv = (TextView)findViewById(R.id.main_entry_text_send_msg);
        if (tv != null) {
			long sendTime = sysSettings.getMsgSendTime();
			int sendTotal = sysSettings.getMsgSendTotal();
			if (sendTime > 0 && sendTotal > 0) {
	            sb.setLength(0);
	            sb.append("您在");
	            sb.append(getLastTimeStr(curTime, sendTime));
	            sb.append("发了");
	            sb.append(sendTotal);
	            sb.append("条留言");
	            tv.setText(sb.toString());
			} else {
				tv.setText("发留言到相框");
			}
        }
		
        tv = (TextView)findViewById(R.id.main_entry_text_sys_msg);
        // Shows the notice at mNoticeListIdx. A remark name from ImportListbase for the sender's
        // number takes precedence, in brackets, over the name field.
        if (mNoticeList != null && mNoticeList.size() > 0) {
			if (mNoticeListIdx < 0 && mNoticeListIdx >= mNoticeList.size()) {
	            mNoticeListIdx = 0;
			}
            HashMap<String, String> hmap = mNoticeList.get(mNoticeListIdx);
            String name = hmap.get("name");
            String number = hmap.get("number");
            String type = hmap.get("type"); 
            String size = hmap.get("count");
            String remark = mImportListBase.GetRemarkName(number);
            StringBuilder sysMsg = new StringBuilder();
			if (remark.length() > 0) {
	            sysMsg.append("[");
	            sysMsg.append(remark);
	            sysMsg.append("]");
			} else {	
				if (name.length() == 0) {
					name = "佚名";
				}
	            sysMsg.append(name);
			}
            sysMsg.append(" ");
            // Type codes select the wording: 1 and 3 include the count, 4 shows the count field
            // alone, and any other type falls back to the "no new messages" text.
            if (type.equals("1")) {   //有新照片添加
                sysMsg.append("分享给你");
                sysMsg.append(size);
                sysMsg.append("张新照片");
            }else if (type.equals("2")) {  // 添加好友
                sysMsg.append("添加你为好友");
            }else if (type.equals("3")) {  // 被他人收藏
                sysMsg.append("收藏了你分享的");
                sysMsg.append(size);
                sysMsg.append("张照片");
            }else if (type.equals("4")) {  // 闪信提示
                sysMsg.append(size);
            }
			else {
                sysMsg.append("没有新消息");
			}
            tv.setText(sysMsg);
        } else {
			tv.setText("没有新消息");
        }
		
		// The intent's VersionCode is compared with the installed versionCode. A parse failure or
		// any exception from the package lookup is reported as "already latest".
		if (mUpdateVersion != null && mUpdateVersion.length() > 0) {
            PackageManager  packMgr = this.getPackageManager();
            String  packName = this.getPackageName();
			try {
				int newVersionCode = Integer.parseInt(mUpdateVersion);
	            PackageInfo packInfo = packMgr.getPackageInfo(packName, 0);
	            int oldVersionCode = packInfo.versionCode;
				if (newVersionCode > oldVersionCode) {
	                mTvSettingMsg.setText("有新版可以更新");
				} else {
	                mTvSettingMsg.setText("已是最新版本");
				}
			} catch (Exception e) {
	               mTvSettingMsg.setText("已是最新版本");
			}
		} else {
            mTvSettingMsg.setText("已是最新版本");
		}
    }
    
    /**
     * Worked example: a gap of 7,200,000 ms gives sec 7200, which is at least 3600 and below
     * 86400, so 7200/3600 gives "2 hours ago". Gaps of 60 s or less read "just now", and gaps of
     * ten days or more show the start date as yyyy-MM-dd.
     */
    private String getLastTimeStr(long curTime, long startTime) {
        long sec = (curTime - startTime) / 1000;
        String ret;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder sb = new StringBuilder();

        if (sec <= 60) {
            ret = "刚才";
        } else {
            if (sec < 60 * 60) {
                sb.append(sec / 60);
                sb.append("分钟前");
            } else if (sec < 60 * 60 * 24) {
                sb.append(sec / 3600);
                sb.append("小时前");
            } else if (sec < 60 * 60 * 24 * 10) {
                sb.append(sec / (60 * 60 * 24));
                sb.append("天前");
            } else {
                sb.append(sdf.format(new Date(startTime)));
            }
            ret = sb.toString();
        }
        return ret;
    }

    /*
     *  Broadcast 
     */
    private class SubtitleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the subtitle broadcast action is handled; other actions are ignored.
            if (ACTION.boardcast_subtitle.equals(action)) {
                final String pDate = intent.getStringExtra("publishDate");
                String lastDate = sharedPreferences.getString(ANNOUNCE_DATE_KEY, "");
                boolean showbanner = intent.getBooleanExtra("showImgBanner", false);

                // A banner is shown only when the broadcast asks for it and its publishDate
                // differs from the stored one.
                if (!lastDate.equals(pDate) && showbanner) {
                    final String routerUrl = intent.getStringExtra("bannerUrl");
                    String bannerImageUrl = intent.getStringExtra("bannerImage");
                    // The Handler is created in onReceive, which runs on the main thread for this
                    // registration, so the dialog is shown on that thread.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                // Message 1 carries the downloaded image path. The date is stored
                                // only after the dialog is shown, so a download that never sends
                                // message 1 lets a later broadcast try again.
                                case 1:
                                    String path = msg.getData().getString("path");
                                    BannerDialog dlg = new BannerDialog(ActivityMainEntry.this, path, routerUrl);
                                    dlg.showDialog();
                                    editor.putString(ANNOUNCE_DATE_KEY, pDate);
                                    editor.commit();
                                    break;
                            }
                        }
                    } ;

                    // The banner image downloads on its own thread and reports back through the
                    // handler above.
                    new DownloadBannerImage(bannerImageUrl, handler).start();
                }
            }
        }
    }

    private void registerReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION.boardcast_subtitle);
        // Listens only for the subtitle action, using the receiver field that is created with the
        // activity.
        registerReceiver(receiver, filter);
    }

    /**
     * Created at construction, so the same instance is registered and unregistered across resume
     * and pause cycles.
     */
    private SubtitleReceiver receiver = new SubtitleReceiver();

    private void unRegisterReceiver(){
        unregisterReceiver(receiver);
    }
    
    /*
     * 显示Toast信息
     */
    private void showToastMsg(String sMsg){
        // Null or empty messages are ignored; others show as a long toast centered on screen.
        if(sMsg != null && sMsg.length() > 0){
            Toast oToast = Toast.makeText(this, sMsg, Toast.LENGTH_LONG);
            oToast.setGravity(Gravity.CENTER, 0, 0);
            oToast.show();
        }
    }

}
