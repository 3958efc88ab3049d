/*
 * Exposes GPIO pin control as a Binder service by passing each pin number unchanged to a native
 * function and returning its int result as is; the constructor runs the native _init once and
 * discards its boolean result.
 */
package com.cyratro.server;

import android.util.Log;

import cyratro.hardware.IGPIOService;

public final class GPIOService extends IGPIOService.Stub {

	public GPIOService(){
		super();
		Log.i("GPIOService","Go to get GPIO Stub...");
		_init();
	}
	@Override
	public int SetGPIOOutput(int reg) {
        return _gpio_set_output(reg);
	}

	@Override
	public int SetGPIOInput(int reg) {
		return _gpio_set_input(reg);
	}

	@Override
	public int SetGPIOHigh(int reg) {
		return _gpio_set_high(reg);
	}

	@Override
	public int SetGPIOLow(int reg) {
		return _gpio_set_low(reg);
	}

	@Override
	public int GetGPIOValue(int reg) {
		return _gpio_get_value(reg);
	}
	private static native boolean _init();
	private static native int _gpio_get_value(int reg);
	private static native int _gpio_set_high(int reg);
	private static native int _gpio_set_input(int reg);
	private static native int _gpio_set_low(int reg);
	private static native int _gpio_set_output(int reg);

	static{
		// Runs when the class loads, so the natives are bound before the constructor calls _init.
		System.loadLibrary("gpio");
	}

}
