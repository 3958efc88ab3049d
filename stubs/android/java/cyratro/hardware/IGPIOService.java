// Stand-in for the board's cyratro.hardware.IGPIOService binder interface: the five calls
// GPIOService implements.
package cyratro.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGPIOService extends IInterface {
	int SetGPIOOutput(int reg) throws RemoteException;
	int SetGPIOInput(int reg) throws RemoteException;
	int SetGPIOHigh(int reg) throws RemoteException;
	int SetGPIOLow(int reg) throws RemoteException;
	int GetGPIOValue(int reg) throws RemoteException;

	/**
	 * Only asBinder here; an AIDL-generated Stub also dispatches transactions through onTransact.
	 */
	public static abstract class Stub extends Binder implements IGPIOService {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
