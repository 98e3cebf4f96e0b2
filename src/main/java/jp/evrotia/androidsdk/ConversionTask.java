/*
 * Sends one conversion request in the background and, on success, sets the process-wide flag that
 * stops further sends.
 */
package jp.evrotia.androidsdk;

import android.util.Log;

final class ConversionTask extends EvrotiaAsyncTask{

	/**
	 * @param client 当リクエストを行っているAPIクライアント
	 * @param api APIクライアント
	 */
	@SuppressWarnings("unused")
	ConversionTask(EvrotiaClient client, EvrotiaApi api) {
		super(api);
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected final void onPostExecute(Boolean result){
		if (result){
			EvrotiaClient.conversionSent = true;
			Log.d("EVROTIA", "cvFlg is true. conversion success!");
		}else{
			Log.d("EVROTIA", "cvFlg is false. conversion faild.");
		}

		// Clearing the client's task slot lets a later sendConversion start a new attempt after a
		// failure.
		_api.stopTask(); // タスク終了。失敗した場合は次の呼び出しで再送信する

		// 解放処理
		_api = null;
	}

}
