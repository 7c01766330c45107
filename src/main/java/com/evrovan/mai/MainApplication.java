/*
 * Application entry point: it keeps a static instance and publishes the app context before
 * onCreate. It starts the SDKs and data services only when AvailabilityChecker allows it. Module
 * start creates the user config and pingback manager, registers a connectivity receiver for
 * Pingback, starts crash reporting, begins async trade SDK init, and starts the tab and config
 * fetches.
 */
package com.evrovan.mai;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.evrovan.mai.config.UserConfig;
import com.evrovan.mai.model.ResultItem;
import com.evrovan.mai.nav.ShoppingNavManager;
import com.evrovan.mai.permission.AvailabilityChecker;
import com.evrovan.mai.pingback.PingbackManager;
import com.evrovan.pingbacktool.Pingback;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application
{
	private UserConfig userConfig;
	/**
	 * Set at the start of onCreate; getUserConfig and getInstance read it, so calls before then
	 * see null.
	 */
	private static MainApplication instance = null;
	/**
	 * Shared, mutable list of results that any code holding the instance can read or replace.
	 */
	public List<ResultItem> cachedItems = new ArrayList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Modules start only when the availability check passes; otherwise getUserConfig returns
		// null.
		if (AvailabilityChecker.isAvailable(this)) {
			initModules();
		}
	}

	private void initCrashReport() {
		Context context = getApplicationContext();
		String packageName = context.getPackageName();
		// Reading the process name lets crash upload be limited to the main process.
		String processName = readProcessName(android.os.Process.myPid());

		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
		// The main process is the one named after the package; when the name cannot be read,
		// upload stays enabled.
		strategy.setUploadProcess(processName == null || processName.equals(packageName));

		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
	}

	/**
	 * 获得进程名
	 */
	private static String readProcessName(int pid) {
		BufferedReader reader = null;
		try {
			// cmdline holds the process name followed by NUL bytes, and trim strips those trailing
			// NULs along with whitespace.
			reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));

			String processName = reader.readLine();
			if (!TextUtils.isEmpty(processName)) {
				processName = processName.trim();
			}
			return processName;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		// Reached after any error while reading, so callers get null rather than an exception.
		return null;
	}

	void initModules() {
		// Data services start first so the user config and pingback manager exist before the
		// receiver and fetches can use them.
		initDataServices();
		// Network changes let the pingback library resend stored events on wifi.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Pingback.onReceiver(context);
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		initCrashReport();
		initTrade();
		ShoppingNavManager.getInstance().fetchTabs();
		ShoppingNavManager.getInstance().fetchConfig();
	}

	void initDataServices() {
		userConfig = new UserConfig(this);
        PingbackManager.getInstance();
        PingbackManager.init(AppContextHolder.getAppContext());
	}
	
	 /**
     * 初始化百川贸易链路
     */
    void initTrade() {
        AlibcTradeSDK.asyncInit(this, new AlibcTradeInitCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int code, String msg) {
                // The toast carries the SDK's error code and message.
                Toast.makeText(MainApplication.this, "初始化失败,错误码=" + code + " / 错误消息=" + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
	
	public static UserConfig getUserConfig(){
		// Reading instance without a null check means a call before onCreate throws; after a
		// failed availability check it returns null.
		return instance.userConfig;
	}
	
	public static MainApplication getInstance() {
		return instance;
	}

    @Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Set here, before onCreate, so AppContextHolder is already usable when initDataServices
		// runs.
		AppContextHolder.setAppContext(this);
	}
}
