/*
 * Runs Wrapper against the stub BarcodeService under Robolectric, with binding for Wrapper's
 * intent routed to the stub and a Caller activity logging each callback. Commands and replies
 * travel as main-looper messages, so each check idles that looper before it reads the stub's
 * command log or the events.
 */
package amobile.android.barcodesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import amobile.android.barcodesdk.services.BarcodeService;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WrapperTest
{
	private static final String ACTION = "amobile.android.barcodesdk.services.BarcodeService";
	private static final ComponentName WIZARD = new ComponentName("amobile.android.barcodesdk.ui", "amobile.android.barcodesdk.ui.FlyScanButtonActivity");

	public static class Caller extends Activity implements IWrapperCallBack
	{
		/**
		 * Callback log in arrival order, with data strings placed between the "connected" and
		 * "disconnected" markers.
		 */
		final List<String> m_events = new ArrayList<String>();

		public void onServiceConnected()
		{
			m_events.add("connected");
		}

		public void onServiceDisConnected()
		{
			m_events.add("disconnected");
		}

		public void onDataReady(String data)
		{
			m_events.add(data);
		}
	}

	private Application m_app;
	private BarcodeService m_service;
	private Caller m_caller;
	private Wrapper m_wrapper;

	@Before
	public void setUp()
	{
		m_app = RuntimeEnvironment.getApplication();
		m_service = Robolectric.buildService(BarcodeService.class).create().get();
		Intent intent = new Intent(ACTION).setPackage(WIZARD.getPackageName());
		// Makes bindService for this exact intent connect to the stub's Messenger binder, so Open
		// reaches the stub without an installed service package.
		shadowOf(m_app).setComponentNameAndServiceForBindServiceForIntent(intent,
			new ComponentName(WIZARD.getPackageName(), BarcodeService.class.getName()), m_service.onBind(intent));
		m_caller = Robolectric.buildActivity(Caller.class).setup().get();
		m_wrapper = new Wrapper(m_caller);
	}

	private void idle()
	{
		// Delivers the queued main-looper messages. The bind, each command and each reply are
		// handled only here, so an assertion made before this call sees none of them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void open()
	{
		assertTrue(m_wrapper.Open());
		idle();
	}

	private void assertCommands(String... commands)
	{
		idle();
		assertEquals(Arrays.asList(commands), m_service.commands);
	}

	@Test
	public void openConnectsAndSendsDefaultSettings()
	{
		open();
		assertTrue(m_wrapper.IsOpen());
		assertEquals(Arrays.asList("connected"), m_caller.m_events);
		// A fresh Wrapper sends dispatch on, timeout 2 and light mode 3, in that order, right
		// after connecting.
		assertCommands("dispatchEnable", "setTimeout=2", "setLightMode2D=3");
	}

	@Test
	public void openFailsWithoutServiceAndCommandsNeedConnect()
	{
		assertFalse(m_wrapper.Scan());
		assertFalse(m_wrapper.Stop());
		// Makes bindService refuse this action, so Open returns false and no connect callback
		// follows.
		shadowOf(m_app).declareActionUnbindable(ACTION);
		assertFalse(m_wrapper.Open());
		idle();
		assertFalse(m_wrapper.IsOpen());
		assertCommands();
	}

	@Test
	public void settingsSetWhileClosedAreSentOnConnect()
	{
		assertTrue(m_wrapper.SetDispathBarCode(false));
		assertTrue(m_wrapper.SetTimeOut(5));
		// Out-of-range values return false. Here 0 and 11 fail, while other tests pass 2, 5, 7 and
		// 10.
		assertFalse(m_wrapper.SetTimeOut(0));
		assertFalse(m_wrapper.SetTimeOut(11));
		assertTrue(m_wrapper.SetLightMode2D(Wrapper.LightMode2D.red));
		// Nothing goes out while closed. The values are held and replace the defaults on connect,
		// with red sent as 2.
		assertCommands();
		open();
		assertCommands("dispatchDisable", "setTimeout=5", "setLightMode2D=2");
	}

	@Test
	public void scanPassesLabelsButNotAcknowledgements()
	{
		m_service.labels.add("4006381333931");
		open();
		assertTrue(m_wrapper.Scan());
		// The stub acknowledges every command and gives its one queued label only to the first
		// startScan. The events show that Wrapper forwards the label and drops the
		// acknowledgements.
		assertTrue(m_wrapper.Scan());
		idle();
		assertEquals(Arrays.asList("connected", "4006381333931"), m_caller.m_events);
		// Index 4 is the second startScan: indexes 0 to 2 are the connect settings and index 3 is
		// the first scan.
		assertEquals("startScan", m_service.commands.get(4));
	}

	@Test
	public void stopSendsStopScan()
	{
		open();
		assertTrue(m_wrapper.Stop());
		assertCommands("dispatchEnable", "setTimeout=2", "setLightMode2D=3", "stopScan");
	}

	private void openAndClear()
	{
		open();
		// Drops the three connect commands so that later assertions see only the commands each
		// test sends itself.
		m_service.commands.clear();
	}

	@Test
	public void dispatchIsSentWhenOpen()
	{
		openAndClear();
		assertTrue(m_wrapper.SetDispathBarCode(false));
		assertTrue(m_wrapper.SetDispathBarCode(true));
		assertCommands("dispatchDisable", "dispatchEnable");
	}

	@Test
	public void timeOutIsSentWhenOpenAndInRange()
	{
		openAndClear();
		assertTrue(m_wrapper.SetTimeOut(10));
		assertFalse(m_wrapper.SetTimeOut(11));
		assertCommands("setTimeout=10");
	}

	@Test
	public void lightModeIsSentAsItsNumber()
	{
		openAndClear();
		for( Wrapper.LightMode2D mode : Wrapper.LightMode2D.values() )
		{
			assertTrue(m_wrapper.SetLightMode2D(mode));
		}
		// Each mode goes out as its position in values(), from 0 to 3.
		assertCommands("setLightMode2D=0", "setLightMode2D=1", "setLightMode2D=2", "setLightMode2D=3");
	}

	@Test
	public void closeDisconnectsAndKeepsSettings()
	{
		open();
		m_wrapper.SetTimeOut(7);
		m_wrapper.Close();
		assertFalse(m_wrapper.IsOpen());
		assertFalse(m_wrapper.Scan());
		// A second Close is harmless and adds no second disconnected event.
		m_wrapper.Close();
		idle();
		assertEquals(Arrays.asList("connected", "disconnected"), m_caller.m_events);
		m_service.commands.clear();
		open();
		// SetTimeOut(7) was sent while open and survives Close, so the reopened link sends 7
		// instead of the default 2.
		assertCommands("dispatchEnable", "setTimeout=7", "setLightMode2D=3");
	}

	private void assertStarted(boolean started, String action)
	{
		assertTrue(started);
		// The recorded start must target WIZARD, carry the expected action and have exactly
		// FLAG_ACTIVITY_NEW_TASK as its flags.
		Intent intent = shadowOf(m_caller).getNextStartedActivity();
		assertEquals(WIZARD, intent.getComponent());
		assertEquals(action, intent.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}

	private void installWizard()
	{
		// With activity checking on, Robolectric throws for any start that no installed activity
		// matches, so the wizard package is installed with WIZARD as its only activity.
		shadowOf(m_app).checkActivities(true);
		PackageInfo info = new PackageInfo();
		info.packageName = WIZARD.getPackageName();
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = info.packageName;
		activity.name = WIZARD.getClassName();
		info.activities = new ActivityInfo[] { activity };
		shadowOf(m_app.getPackageManager()).installPackage(info);
	}

	@Test
	public void wizardCallsStartTheWizardWithTheirAction()
	{
		installWizard();
		assertStarted(m_wrapper.SetBarcodeScanWizardExit(m_caller), Wrapper.scAction_exit);
		assertStarted(m_wrapper.ShowBarcodeScanWizardSetting(m_caller), Wrapper.scAction_setting);
		assertStarted(m_wrapper.SetCameraAppStart(m_caller), Wrapper.scAction_camera);
	}

	@Test
	public void flyButtonCallsStartTheWizardWithTheirAction()
	{
		installWizard();
		// ToggleFlyButton starts the wizard with no action at all.
		assertStarted(m_wrapper.ToggleFlyButton(m_caller), null);
		assertStarted(m_wrapper.TurnOnFlyButton(m_caller, true), Wrapper.scAction_on);
		assertStarted(m_wrapper.TurnOnFlyButton(m_caller, false), Wrapper.scAction_off);
	}

	@Test
	public void wizardCallsFailWithoutTheWizardApp()
	{
		shadowOf(m_app).checkActivities(true);
		// No wizard is installed, so each start fails and every call reports false instead of
		// throwing.
		assertFalse(m_wrapper.SetBarcodeScanWizardExit(m_caller));
		assertFalse(m_wrapper.ShowBarcodeScanWizardSetting(m_caller));
		assertFalse(m_wrapper.SetCameraAppStart(m_caller));
		assertFalse(m_wrapper.ToggleFlyButton(m_caller));
		assertFalse(m_wrapper.TurnOnFlyButton(m_caller, true));
		assertFalse(m_wrapper.TurnOnFlyButton(m_caller, false));
	}
}
