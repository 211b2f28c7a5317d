/*
 * Callbacks for the service link opening or closing and for each string received.
 */
package amobile.android.barcodesdk.api;

public interface IWrapperCallBack
{
	void onServiceConnected();
	void onServiceDisConnected();
	void onDataReady(String data);
}
