/*
 * One encoder keeps a password and answers any number of challenges, each call hashing with a
 * fresh digest.
 */
package com.solbetor.system;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * Challenge response of the controller login: the MD5 of the challenge string followed by
 * the password, both as the controller's UTF-16LE text (ByteHelper).
 */
public class HLEncoder
{
    private String m_sPassword;

    public HLEncoder(String sPassword)
    {
        // A null password hashes as empty, leaving the challenge alone in the digest.
        m_sPassword = (sPassword == null) ? "" : sPassword;
    }

    public byte[] getEncryptedPassword(String sChallenge)
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // A null challenge is skipped, so only the password is hashed.
            if (sChallenge != null)
                md5.update(sChallenge.getBytes(ByteHelper.s_ControllerCharset));
            md5.update(m_sPassword.getBytes(ByteHelper.s_ControllerCharset));
            return md5.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            return new byte[16];
        }
    }
}
