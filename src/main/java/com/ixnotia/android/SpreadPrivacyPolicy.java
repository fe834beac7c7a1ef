/*
 * Shares one privacy policy dialog through the static sInstance. showPrivacyPolicy creates the
 * dialog on first use and shows it, and onCreate then builds the close button, the title and the
 * WebView. dismiss() and a back press hide the system UI and clear sInstance, so the next call
 * builds a new dialog with the new context. hidePP() only hides the dialog and keeps the same
 * instance.
 */
package com.ixnotia.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.bigc.solitaire.spider.R;
import com.tinypiece.android.common.app.FAppUtil;
import com.tinypiece.android.common.support.UISupport;

/**
 * Dialog showing the privacy policy page whose URL is read from the app meta-data.
 */
public class SpreadPrivacyPolicy extends Dialog {
    protected Context context;
    protected WebView ppWebView;
    protected static final String PrivacyPolicy_URL_META_DATA_KEY = "PrivacyPolicy_URL";

    private Window window = null;

    public SpreadPrivacyPolicy(Context context) {
        super(context, R.style.spread_dialog);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spread_privacy_policy);
        // Cancelable, so super.onBackPressed() cancels the dialog, and that dismissal also clears
        // sInstance.
        setCancelable(true);

        Button closeBtn = findViewById(R.id.pp_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView title = findViewById(R.id.pp_title_textview);
        title.setText(R.string.privacy_policy);

        String url;
        ppWebView = findViewById(R.id.ppWebView);
        url = FAppUtil.getMetaData(context, PrivacyPolicy_URL_META_DATA_KEY);
        ppWebView.loadUrl(url);
        // Returning true after view.loadUrl keeps every link the page follows inside this WebView,
        // instead of handing it to another app.
        ppWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
                }
        });
    }

    @Override
    public void onBackPressed() {
        UISupport.getInstance().hideSystemUI();
        super.onBackPressed();
        // Cleared so that showPrivacyPolicy makes a new dialog next time instead of reusing this
        // one.
        sInstance = null;
    }

    @Override
    public void dismiss() {
        UISupport.getInstance().hideSystemUI();
        super.dismiss();
        sInstance = null;
    }

    public void showPP() {

        window = getWindow();
        this.show();
    }

    /**
     * Unlike dismiss(), this leaves sInstance set, so a later showPrivacyPolicy shows this same
     * dialog again and ignores the context it is given.
     */
    public void hidePP() {
        UISupport.getInstance().hideSystemUI();
        hide();
    }

    private static SpreadPrivacyPolicy sInstance;
    public static void showPrivacyPolicy(Context context) {
        if (sInstance == null)
            sInstance = new SpreadPrivacyPolicy(context);
        sInstance.showPP();
    }
}
