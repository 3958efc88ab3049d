/*
 * Checks that an HLMessage written with putString and putInt has the expected byte length and
 * reads back the same values in the same order. Each test builds the receiving side from a copy of
 * the sent bytes, so reading starts at the front of a new message.
 */
package com.solbetor.communication;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HLMessageTest {
    /**
     * Copies the sent buffer with clone() and passes its used length, so the reader does not share
     * an array with the writer and sees only the bytes written so far.
     */
    private static HLMessage received(HLMessage sent) {
        return new HLMessage(sent.asByteArray().clone(), sent.getLength());
    }

    @Test
    public void utf16StringIsPaddedToTheNextWord() {
        HLMessage msg = new HLMessage((short) 0, (short) 20132);
        msg.putString("Café!");
        msg.putInt(7);
        // 28 bytes: 8 for the header, 4 before the text, 12 for "Café!" (5 UTF-16 chars are 10
        // bytes, padded up to 12), then 4 for the int.
        assertEquals(8 + 4 + 12 + 4, msg.getLength());
        HLMessage in = received(msg);
        assertEquals("Café!", in.getString());
        assertEquals(7, in.getInt());
    }

    @Test
    public void longReplyGrowsTheBuffer() {
        String text = "x".repeat(300);
        HLMessage msg = new HLMessage((short) 0, (short) 20208);
        msg.putInt(7);
        msg.putString(text);
        // Here the 300 characters count as 300 bytes, with no padding, on top of the 8-byte header
        // and two 4-byte fields.
        assertEquals(8 + 4 + 4 + 300, msg.getLength());
        HLMessage in = received(msg);
        assertEquals(7, in.getInt());
        assertEquals(text, in.getString());
    }
}
