// Stand-in for the Google Mobile Ads SDK: no ad is ever served here; an error reported by an ad.
package com.google.android.gms.ads;

public class AdError {
    private final int m_Code;
    private final String m_sMessage;
    private final String m_sDomain;

    public AdError(int code, String message, String domain) {
        m_Code = code;
        m_sMessage = message;
        m_sDomain = domain;
    }

    @Override
    public String toString() {
        return m_sDomain + " " + m_Code + ": " + m_sMessage;
    }
}
