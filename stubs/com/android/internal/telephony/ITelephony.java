// Compile stand-in for the hidden telephony interface (com.android.internal.telephony): the phone's
// telephony is the device's; at run time the host's class is used.
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

    void silenceRinger() throws RemoteException;

    void answerRingingCall() throws RemoteException;

    boolean endCall() throws RemoteException;
}
