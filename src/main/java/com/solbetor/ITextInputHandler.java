/*
 * Lets a session open or cancel text entry driven by a controller message.
 */
package com.solbetor;

import com.solbetor.communication.HLMessage;

public interface ITextInputHandler
{
    void BeginUserTextEntry(HLMessage msg);

    void CancelUserTextEntry();
}
