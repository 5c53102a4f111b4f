// Stand-in for Hikvision SADP's SADP_VERIFICATION_CODE_INFO: the admin password and the new
// verification code, as zero-padded byte arrays.
package com.hikvision.sadp;

public class SADP_VERIFICATION_CODE_INFO {
    public int dwSize;
    public byte[] szPassword = new byte[16];
    public byte[] szVerificationCode = new byte[12];
}
