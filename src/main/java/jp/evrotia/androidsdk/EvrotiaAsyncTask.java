/*
 * Runs an HTTP GET off the UI thread with retries, between the doBefore and doAfter hooks that
 * subclasses override. The Boolean result reaches the subclass's onPostExecute.
 */
package jp.evrotia.androidsdk;

import android.os.AsyncTask;
import android.util.Log;

public abstract class EvrotiaAsyncTask extends AsyncTask<Void, Void, Boolean> {

	protected EvrotiaApi _api;

	protected EvrotiaAsyncTask (EvrotiaApi api){
		this._api = api;
	}

	protected boolean doBefore(){
		return true;
	}

	protected String doAfter(String response){
		return response;
	}

	@Override
	protected Boolean doInBackground(Void...params) {

		try{
			if(isCancelled() || !doBefore()) return false;

			int retryCnt = EvrotiaUtil.getRetryCnt(_api.getProp());
			long retryInterval = EvrotiaUtil.getRetryInterval(_api.getProp());

			// Counting i down from retryCnt to 0 makes retryCnt+1 attempts, e.g. 4 with the
			// default of 3, with a sleep of retryInterval after each failure.
			for(int i = retryCnt; i >= 0 ; --i){

				if(isCancelled()) break;

				try{
					doAfter( EvrotiaUtil.doRequestRetry(_api) );
					// An exception thrown from doAfter also counts as a failed attempt and is
					// retried.
					return true;
				}catch (Exception e){
					Log.e("EVROTIA","retry=(" + (retryCnt - i) + "/" + retryCnt + ")", e);
				}

				if(isCancelled()) break;

				try{
					Thread.sleep(retryInterval);
				}catch(InterruptedException e){
					// 特に処理は行わない
				}
			}

		}catch(Exception e){
			Log.e("EVROTIA","background Error", e);
		}

		return false;
	}
}
