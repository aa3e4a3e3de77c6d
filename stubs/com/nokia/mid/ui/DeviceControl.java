package com.nokia.mid.ui;

//
// Stand-in for the phone's vibra (a device API this host does not have): there is no motor,
// so it only says on the console that it was asked.
//
public final class DeviceControl {

	/**
	 * No argument range checks, unlike Nokia's.
	 */
	public static void startVibra(int frequency, long duration) {
		System.out.println("vibra " + frequency + " for " + duration + " ms");
	}
}
