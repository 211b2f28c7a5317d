/*
 * Stand-in for the device's barcode service, which the scanner device provides and this project does not
 * rebuild. It records each command it is told, acknowledges it, and answers a scan with the next label
 * placed in front of it.
 */
package amobile.android.barcodesdk.services;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class BarcodeService extends Service
{
	public final List<String> commands = new ArrayList<String>();
	public final Queue<String> labels = new ArrayDeque<String>();
	private final Messenger m_messenger = new Messenger(new CommandHandler());

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_messenger.getBinder();
	}

	class CommandHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			String cmd = data.getString(IBarcodeService.mc_serviceCmd);
			commands.add(data.containsKey(IBarcodeService.mc_serviceData) ? cmd + "=" + data.getInt(IBarcodeService.mc_serviceData) : cmd);
			answer(msg.replyTo, "Reply to : " + cmd);
			if( IBarcodeService.mc_cmdStartScan.equals(cmd) && !labels.isEmpty() )
			{
				answer(msg.replyTo, labels.poll());
			}
		}
	}

	private void answer(Messenger to, String text)
	{
		Message reply = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString(IBarcodeService.mc_serviceData, text);
		reply.setData(bundle);
		try {
			to.send(reply);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
