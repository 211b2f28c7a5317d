/*
 * Drives a barcode scanning service in another package over Android's Messenger IPC and launches
 * that package's wizard activity. Each command is a Bundle naming the command, sent with a reply
 * Messenger whose handler forwards scan results to the callback. Dispatch, timeout and light
 * settings are stored locally and replayed once the service connects. Call Open(), wait for the
 * callback's onServiceConnected, then use Scan() and Stop(), and call Close() at the end.
 */
package amobile.android.barcodesdk.api;

import amobile.android.barcodesdk.services.IBarcodeService;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class Wrapper
{
	/**
	 * Action strings set on intents to the wizard activity; each launch method below picks one.
	 */
	public  static final String scAction_onoff = "action_onoff";
	public  static final String scAction_on = "action_on";
	public  static final String scAction_off = "action_off";
	public  static final String scAction_exit = "action_exit";
	public  static final String scAction_camera = "action_camera";
	public  static final String scAction_setting = "action_setting";
	public  static final String scAction_camera_external = "action_camera_external";
	
	/**
	 * Messenger for the bound barcode service. 
	 */
	private Messenger m_theService = null; 
	/**
	 * Set true only in onServiceConnected, and cleared by Close() and onServiceDisconnected.
	 */
	private boolean m_isBound = false; 
	/**
	 * Sent as replyTo with every command so that the service's answers reach ResultHandler.
	 */
	private Messenger m_resultMessenger = null;
	private Context m_context = null;
	private IWrapperCallBack m_callback = null;
	/**
	 * The stored settings in this group survive a disconnect and are resent by onServiceConnected.
	 */
	private boolean m_dispatchBarCode = true;
	/**
	 * Seconds; SetTimeOut accepts only 1 to 10.
	 */
	private int m_nTimeOut = 2;
	public enum LightMode2D{ no, green, red, mix };
	private LightMode2D m_lightMode = LightMode2D.mix;
	/**
	 * The package and activity class of the wizard, which every intent here targets.
	 */
	private static String mPkgName = "amobile.android.barcodesdk.ui";
	private static String mClassName = "amobile.android.barcodesdk.ui.FlyScanButtonActivity";

	
	public boolean Open() 
	{
		if( m_context == null )
		{
			return false;
		}
	    // The service is found by this action within the scan wizard's package (an explicit intent,
	    // as Android 5 and later require). Even when bindService returns true, IsOpen() stays
	    // false until onServiceConnected runs.
	    Intent intent = new Intent("amobile.android.barcodesdk.services.BarcodeService");
	    intent.setPackage(mPkgName);
	    return( m_context.bindService(intent, m_serviceConnection, Context.BIND_AUTO_CREATE) );		
	}
	
	/**
	 * Unbinds only when IsOpen() is true, that is, after onServiceConnected has run.
	 */
	public void Close()
	{
		if( m_context == null )
		{
			return;
		}
		if( !IsOpen() )
		{
			return;
		}
		// Even when unbindService throws IllegalArgumentException, the state below is still reset.
		try {
			m_context.unbindService(m_serviceConnection);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// unbindService does not call onServiceDisconnected, so the connection is dropped here.
		m_theService = null;
		m_isBound = false;
	}
	
	public boolean IsOpen()
	{
		return (m_isBound && m_theService != null);
	}
	
	/**
	 * True means only that the message was sent, not that a barcode was read.
	 */
	public boolean Scan()
	{
		if( IsOpen() )
		{
			return sendCommand( IBarcodeService.mc_cmdStartScan);
		}
		else
		{
			return false;
		}
	}
	
	public boolean Stop()
	{
		if( IsOpen() )
		{
			return sendCommand( IBarcodeService.mc_cmdStopScan);		
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * When not connected, this stores the flag and returns true, and onServiceConnected sends it
	 * later.
	 */
	public boolean SetDispathBarCode(boolean bDispatch)
	{
		m_dispatchBarCode = bDispatch;
		if( !IsOpen() )
		{
			return true;
		}
		else
		{
			if( m_dispatchBarCode )
			{
				return sendCommand( IBarcodeService.mc_cmdDispatchEnable );		
			}
			else
			{
				return sendCommand( IBarcodeService.mc_cmdDispatchDisable );		
			}
		}
	}
	
	public boolean SetTimeOut(int nSec)
	{
		// Rejected values leave the stored timeout unchanged; for example 0 or 11 returns false,
		// while 5 is stored and sent as int data 5.
		if( nSec < 1 || nSec > 10 )
		{
			return false;
		}
		m_nTimeOut = nSec;
		if( !IsOpen() )
		{
			return true;
		}
		else
		{
			return sendCommand2( IBarcodeService.mc_cmdSetTimeOut, nSec );
		}
	}
	
	public boolean SetLightMode2D(LightMode2D mode)
	{
		m_lightMode = mode;
		if( !IsOpen() )
		{
			return true;
		}
		else
		{
			// The enum maps to the int the service receives: no is 0, green 1, red 2, mix 3.
			switch( mode )
			{
			case no:
				return sendCommand2( IBarcodeService.mc_cmdSetLightMode2D, 0 );
			case green:
				return sendCommand2( IBarcodeService.mc_cmdSetLightMode2D, 1 );
			case red:
				return sendCommand2( IBarcodeService.mc_cmdSetLightMode2D, 2 );
			case mix:
				return sendCommand2( IBarcodeService.mc_cmdSetLightMode2D, 3 );
			}
			return false;
		}
	}

	
	/**
	 * Each launch method builds an explicit intent with FLAG_ACTIVITY_NEW_TASK and returns false
	 * when the wizard activity is not installed.
	 */
	public boolean SetBarcodeScanWizardExit(Activity act)
	{
		Intent i = new Intent();
		i.setComponent(new ComponentName(mPkgName, mClassName));	
		i.setAction(scAction_exit);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			act.startActivity(i);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}		
	}
	public boolean ShowBarcodeScanWizardSetting(Activity act)
	{
		Intent i = new Intent();
		i.setComponent(new ComponentName(mPkgName, mClassName));	
		i.setAction(scAction_setting);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			act.startActivity(i);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}		
	}
	/**
	 * No action is set, so the activity gets a plain launch.
	 */
	public boolean ToggleFlyButton(Activity act)
	{
		Intent i = new Intent();
		i.setComponent(new ComponentName(mPkgName, mClassName));	
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			act.startActivity(i);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}		
	}	
	public boolean TurnOnFlyButton(Activity act, boolean bOn)
	{
		Intent i = new Intent();
		i.setComponent(new ComponentName(mPkgName, mClassName));
		if( bOn )
		{
			i.setAction(scAction_on);
		}
		else
		{
			i.setAction(scAction_off);
		}
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			act.startActivity(i);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}	
	}
	public boolean SetCameraAppStart(Activity act)
	{
		Intent i = new Intent();
		i.setComponent(new ComponentName(mPkgName, mClassName));	
		i.setAction(scAction_camera);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			act.startActivity(i);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}	
	}
		
	/**
	 * The state must be set before the Set calls, because each of them sends only when IsOpen() is
	 * already true.
	 */
	private ServiceConnection m_serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service){
			m_theService = new Messenger(service);
			m_isBound = true;
			// push the stored settings to the freshly bound service
			SetDispathBarCode(m_dispatchBarCode);
			SetTimeOut(m_nTimeOut);
			SetLightMode2D(m_lightMode);
			if( m_callback != null )
			{
				m_callback.onServiceConnected();
			}
		}

		// Clears the state so that later commands return false until the service is bound again.
		public void onServiceDisconnected(ComponentName className){
			m_theService = null;
			m_isBound = false;
			if( m_callback != null )
			{
				m_callback.onServiceDisConnected();
			}
		}
	};	
	private boolean sendCommand(String cmd)
	{		
		if( !IsOpen() )
		{
			return false;
		}
		// The command name goes under mc_serviceCmd; a RemoteException makes the method return
		// false.
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString(IBarcodeService.mc_serviceCmd, cmd);
		msg.setData(bundle);
		msg.replyTo = m_resultMessenger;
		
		try {
			m_theService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
		return (true);
		
	}
	private boolean sendCommand2(String cmd, int nValue)
	{	
		Log.d( "Wrapper", "sendCommand2#1" );
		if( !IsOpen() )
		{
			Log.d( "Wrapper", "sendCommand2#2" );
			return false;
		}
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString(IBarcodeService.mc_serviceCmd, cmd);
		// The int argument travels under mc_serviceData, the same key the service uses for its
		// reply string.
		bundle.putInt(IBarcodeService.mc_serviceData, nValue);
		msg.setData(bundle);
		msg.replyTo = m_resultMessenger;
		
		try {
			m_theService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.d( "Wrapper", "sendCommand2#3" );
			return false;
		}
		Log.d( "Wrapper", "sendCommand2#4" );
		return (true);
	}
	
	/**
	 * Built with the default Handler constructor in the Wrapper constructor, so replies run on the
	 * constructing thread's Looper.
	 */
	class ResultHandler extends Handler 
	{ 
	    public void handleMessage(Message msg) 
	    { 
			Bundle data = msg.getData();
			String resultString = data.getString(IBarcodeService.mc_serviceData);
	        // Only strings that do not contain "Reply to : " count as scan data and reach
	        // onDataReady.
	        if((resultString.contains("Reply to : ")))
        	{
	        	// command acknowledgements are not passed to the callback
	        }
	        else
	        {
				if( m_callback != null )
				{
					m_callback.onDataReady(resultString);
				}
	        }
	    } 
	};	
	public Wrapper(IWrapperCallBack callback)
	{
		// The callback must also be a Context, such as an Activity that implements the interface,
		// or this cast throws ClassCastException.
		m_context = (Context)callback;
		m_callback = callback;
		m_resultMessenger = new Messenger(new ResultHandler()); 
	}
}
