/*
 * Keeps one shared instance: the first object built, directly or through getInstance, becomes that
 * instance, and the context argument is not used.
 */
package il.co.ralvirex.WhereBus.general;

import android.content.Context;

public class EBSharedPrefsUtils {
    private static EBSharedPrefsUtils m_pInstance;

    // constructor

    public EBSharedPrefsUtils()
    {
        if (m_pInstance == null)
            m_pInstance = this;
    }


    public static EBSharedPrefsUtils getInstance(Context context)
    {
        if (m_pInstance == null) {
            m_pInstance = new EBSharedPrefsUtils();
        }
        return m_pInstance;
    }
}
