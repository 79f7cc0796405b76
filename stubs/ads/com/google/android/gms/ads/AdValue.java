// Stand-in for the Google Mobile Ads SDK: no ad is ever served here; the paid value of a shown ad; since no ad is shown, none is ever made.
package com.google.android.gms.ads;

public final class AdValue {
    private final int m_PrecisionType;
    private final String m_sCurrencyCode;
    private final long m_ValueMicros;

    private AdValue(int precisionType, String currencyCode, long valueMicros) {
        m_PrecisionType = precisionType;
        m_sCurrencyCode = currencyCode;
        m_ValueMicros = valueMicros;
    }

    public int getPrecisionType() { return m_PrecisionType; }
    public String getCurrencyCode() { return m_sCurrencyCode; }
    public long getValueMicros() { return m_ValueMicros; }
}
