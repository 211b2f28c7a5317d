/*
 * Shared Bundle keys, command names and integer response codes for messages exchanged with the
 * barcode service.
 */
package amobile.android.barcodesdk.services;

public interface IBarcodeService {
	final String mc_serviceCmd = "Barcode.Service.cmd";
	/**
	 * Wrapper sends int arguments under this key and reads reply strings from it.
	 */
	final String mc_serviceData = "Barcode.Service.data";
	final String mc_cmdStartScan = "startScan";
	final String mc_cmdStartScanh = "startScanh";
	final String mc_cmdStopScan = "stopScan";
	String mc_cmdSetParameter = "setParameter";
	String mc_cmdDispatchEnable = "dispatchEnable";
	String mc_cmdDispatchDisable = "dispatchDisable";
	String mc_cmdSetTimeOut = "setTimeout";
	String mc_cmdSetLightMode2D = "setLightMode2D";
	
	final int mc_respGood = 1;
	final int mc_respNG = -1;
	
	
}
