/*
 * Shows an app activity driving Wrapper through opening, setting values, one scan per label,
 * opening the wizard setting screen and closing. It prints each callback and what the stub service
 * logged.
 */
package amobile.android.barcodesdk.example;

import static org.robolectric.Shadows.shadowOf;

import amobile.android.barcodesdk.api.IWrapperCallBack;
import amobile.android.barcodesdk.api.Wrapper;
import amobile.android.barcodesdk.services.BarcodeService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Scans the labels given with -Dlabels=A,B through Wrapper, with the stand-in barcode service bound
 * as a device binds its own: mvn -q test -Dtest=ScanExample -Dlabels=4006381333931,9780201379624
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample
{
	/** An app's Activity, using the library. */
	public static class ScanActivity extends Activity implements IWrapperCallBack
	{
		/**
		 * Package-visible so that the test can drive the same Wrapper the activity opened.
		 */
		Wrapper m_wrapper;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			m_wrapper = new Wrapper(this);
			m_wrapper.Open();
			// The bind connects only when the main looper idles, so these settings run before the
			// link is up.
			m_wrapper.SetTimeOut(5);
			m_wrapper.SetLightMode2D(Wrapper.LightMode2D.green);
		}

		public void onServiceConnected()
		{
			System.out.println("connected");
		}

		public void onServiceDisConnected()
		{
			System.out.println("disconnected");
		}

		public void onDataReady(String data)
		{
			System.out.println("scanned: " + data);
		}
	}

	@Test
	public void scan()
	{
		// the host's part: the device's service, bound for Wrapper's intent, with labels in front of it
		BarcodeService service = Robolectric.buildService(BarcodeService.class).create().get();
		Intent intent = new Intent("amobile.android.barcodesdk.services.BarcodeService").setPackage("amobile.android.barcodesdk.ui");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
			new ComponentName("amobile.android.barcodesdk.ui", BarcodeService.class.getName()), service.onBind(intent));
		// Labels default to two codes when the property is unset. An empty -Dlabels= splits into
		// one empty label.
		String[] labels = System.getProperty("labels", "5901234123457,036000291452").split(",");
		for( String label : labels )
		{
			service.labels.add(label);
		}
		ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
		// Lets the bind complete and the connect settings reach the stub before scanning starts.
		shadowOf(Looper.getMainLooper()).idle();

		for( int i = 0; i < labels.length; i++ )
		{
			// Each startScan takes one queued label, so calling Scan once per label, with an idle
			// after each, delivers the labels in order.
			activity.m_wrapper.Scan();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Activity checking is off here, so Robolectric records the start even though no wizard is
		// installed.
		activity.m_wrapper.ShowBarcodeScanWizardSetting(activity);
		System.out.println("wizard started: " + shadowOf(activity).getNextStartedActivity());
		System.out.println("service received: " + service.commands);
		activity.m_wrapper.Close();
		// Idles after Close so that anything Close queued runs before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
