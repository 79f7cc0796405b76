/*
 * Shows a green-backed page with a WebView that displays a fixed, centered HTML message. The
 * location callbacks from the base class do nothing.
 */
package il.co.ralvirex.WhereBus.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.location.CLLocation;

public class CRouteLatestStatsFragment extends CEBBaseFragment {
    private WebView m_pWebView;


    // region overrides
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_route_latest_stats, container, false);
    }
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The green background applies to this fragment's layout only.
        View rootView = view;
        rootView.setBackgroundColor(Color.GREEN);
        m_pWebView =(WebView) view.findViewById(R.id.latestStatsWebView);

        // The text inside the div is the literal pMsg, and nothing substitutes a value into it.
        String encodedHTML = "<div align=\"center\" width=\"100%\">pMsg</div>";
        // The HTML is base64-encoded without trailing padding, and loadData is told the data is
        // base64, so the WebView decodes it back to the markup. getBytes uses the platform default
        // charset, which is UTF-8 on Android.
        String strBase64 = Base64.encodeToString(encodedHTML.getBytes(), Base64.NO_PADDING);
        m_pWebView.loadData(strBase64, "text/html; charset=utf-8", "base64");
        m_pWebView.setVisibility(View.VISIBLE);
    }

    protected void onNoLocationServicesActive() {}
    @Override
    public void onNewGPSLocation(CLLocation loc) {

    }

    @Override
    public void onNewGPSLocationName(CEBLocation location, int nResultCode) {
    }

    // endregion overrides
}
