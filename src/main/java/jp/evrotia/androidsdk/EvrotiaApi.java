/*
 * Base for the SDK's API clients. The constructor captures the device's user agent and Android ID,
 * builds the request URL through the subclass hook, and creates a property map. Tasks read that
 * map for timeouts and retries, and banner responses fill it. executeTask and stopTask keep at
 * most one background task per client, which the subclass creates in createTask.
 */
package jp.evrotia.androidsdk;

import android.content.Context;

import java.util.HashMap;

public abstract class EvrotiaApi {

	private final String userAgent;
	private final String androidId;
	protected final Context _context;

	protected String _accessUrl;
	private final HashMap _props;
	private EvrotiaAsyncTask _task; // 非同期タスク

	public static final String HOST = "banner.example";
	public static final String ROOT_URL = "http://" + HOST + "/ad/sp/";
	public static final String SDK_VERSION = "1.2";

	public EvrotiaApi(Context context) {

		if(context == null)	throw new NullPointerException("context is null.");

		this._context = context;

		this.userAgent = EvrotiaUtil.getUserAgent(_context);
		this.androidId = EvrotiaUtil.getAndroidId(_context);
		// createAccessURI runs here before any subclass fields are assigned, so subclasses rebuild
		// the URL in their own constructors.
		this._accessUrl = createAccessURI();

		_props = new HashMap();
	}

	/**
	 * @return 当APIクライアントのUserAgent
	 */
	public String getUserAgent(){
		return userAgent;
	}

	/**
	 * @return デバイスのAndroidId
	 */
	public String getAndroidId(){
		return androidId;
	}

	/**
	 * @return accessURI
	 */
	public String getAccessURI(){
		return _accessUrl;
	}

	/**
	 * @return 様々なプロパティを保持しているMap
	 */
	public HashMap getProp(){
		return _props;
	}

	/**
	 * createTask()を呼び出し、非同期タスクを実行する。
	 * @return true 実行する場合
	 */
	protected boolean executeTask(){

		// A task already in the slot blocks a second start; the slot is freed only by stopTask.
		if(_task != null)	return false;

		_task = this.createTask();
		_task.execute();

		return true;
	}

	/**
	 * 既に実行されているタスクがある場合は、キャンセル(停止)する
	 */
	public void stopTask(){
		if(_task != null){
			_task.cancel(true);
			_task = null;
		}
	}

	/**
	 * サブクラスで実装される
	 * @return createTask
	 */
	protected abstract EvrotiaAsyncTask createTask();

	/**
	 * サブクラスで実装される
	 * @return createAccessURI
	 */
	protected abstract String createAccessURI();
}
