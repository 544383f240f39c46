/*
 * Shows a non-cancelable privacy consent dialog and reports the user's choice through
 * IPrivacyAgreementCallback. One fragment class serves two pages, chosen by an int stored in the
 * arguments bundle. Type 0 is the consent page with agree and reject buttons. Type 1 is a
 * full-screen WebView page, reached by tapping a link span on the consent page. onCreateView reads
 * that type to pick the layout and onStart reads it to size the window; the detail page opens as a
 * second dialog with no callback, so only the consent page ever reports an action.
 */
package com.fenvabex.dialog;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fenvabex.R;
import com.fenvabex.utils.ConvertUtils;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.MetaDataUtils;
import com.fenvabex.view.ProgressWebView;
import com.fenvabex.view.WebProgress;

public class PrivacyDialogFragment extends DialogFragment {

    /**
     * Values passed to IPrivacyAgreementCallback.onAction; each is sent once, just before the
     * consent dialog dismisses itself.
     */
    public static final int ACTION_AGREED_AGREEMENT = 1;
    public static final int ACTION_REJECT_AGREEMENT = 2;

    private static final String DIALOG_TYPE = "dialog.type";
    /**
     * Any other stored type, including the default 0, makes the fragment build the consent page.
     */
    private static final int DIALOG_AGREEMENT_DETAIL_PAGE = 1;

    private String channel = MetaDataUtils.getStringValue("FENVABEX_CHANNEL");

    private IPrivacyAgreementCallback mPrivacyCallback;
    private ProgressWebView webView;

    public interface IPrivacyAgreementCallback {
        void onAction(int action);
    }

    /**
     * Public entry point; always opens the consent page (type 0) with the given callback, which
     * may be null.
     */
    public static void show(FragmentManager fragmentManager, IPrivacyAgreementCallback callback) {
        show(fragmentManager, 0, callback);
    }

    /**
     * The callback goes into a field, while the page type goes into the arguments so that both
     * onCreateView and onStart can read it.
     */
    private static void show(FragmentManager fragmentManager, int dialogType,
            IPrivacyAgreementCallback callback) {
        PrivacyDialogFragment dialog = new PrivacyDialogFragment();
        dialog.setPrivacyCallback(callback);
        Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_TYPE, dialogType);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, "privacy_detail");
    }

    private void setPrivacyCallback(IPrivacyAgreementCallback callback) {
        mPrivacyCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Being non-cancelable means back presses and outside taps do not close the dialog, so on
        // the consent page only the ok and no buttons end it.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.PrivacyDialog_Theme);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        int dialogType = bundle.getInt(DIALOG_TYPE, 0);

        if (dialogType == DIALOG_AGREEMENT_DETAIL_PAGE) {
            View view = inflater.inflate(R.layout.dialog_privacy_detail_page, container);
            TextView textView = view.findViewById(R.id.tv_back);
            textView.setOnClickListener(mCommonOnClickListener);
            WebProgress progressView = view.findViewById(R.id.web_progress);
            progressView.setColor("#FFA000");
            webView = view.findViewById(R.id.web);
            webView.setProgressView(progressView);
            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(true);
            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);

            // Loading the request's URL and returning true keeps every link navigation inside this
            // WebView instead of handing it to another app.
            webView.setWebViewClient(new SSLWarningWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    view.loadUrl(request.getUrl().toString());
                    return true;
                }
            });

            webView.loadUrl("https://www.game-studio.example/showPrivacyPolicyZh");
            return view;
        }

        View view = inflater.inflate(R.layout.dialog_privacy, container);
        TextView textView = view.findViewById(R.id.tv_content);
        String content = getString(R.string.privacy_text_content);

        // The consent text resource is parsed as HTML, and the scrolling movement method lets long
        // text scroll inside the TextView.
        textView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // add link
        TextView tv = view.findViewById(R.id.tv_url_content);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                toPrivacyAgreementDetailPage();
            }

        };

        SpannableString spannableString = new SpannableString(getActivity().getString(R.string.privacy_text_url_content));
        // Characters from index 6 up to but not including 14 of the link text become the tappable
        // region, and the same range is colored below.
        spannableString.setSpan(clickableSpan, 6, 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#0066cc"));
        spannableString.setSpan(foregroundColorSpan, 6, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod routes touches to the ClickableSpan, so without it the span would not
        // respond to taps; the transparent highlight hides the press background.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spannableString);
        tv.setHighlightColor(Color.TRANSPARENT);
        // ok button
        TextView okBtn = view.findViewById(R.id.tv_ok);
        okBtn.setOnClickListener(mCommonOnClickListener);
        // no button
        TextView noBtn = view.findViewById(R.id.tv_no);
        noBtn.setOnClickListener(mCommonOnClickListener);

        return view;
    }

    /**
     * One listener serves both layouts and dispatches on the view id. Ok and no exist only on the
     * consent page; back exists only on the detail page and closes it without reporting anything.
     */
    private View.OnClickListener mCommonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_ok) {
                agreedAgreement();
            } else if (v.getId() == R.id.tv_no) {
                rejectAgreement();
            } else if (v.getId() == R.id.tv_back) {
                dismiss();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Window attributes are set here because the dialog window exists by onStart; the
        // navigation bar is hidden before the size is applied.
        Window window = getDialog().getWindow();
        wrapperDialog(window);
        Bundle bundle = getArguments();

        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            int dialogType = bundle.getInt(DIALOG_TYPE, 0);

            if (dialogType == DIALOG_AGREEMENT_DETAIL_PAGE) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // The consent page gets a fixed 342 by 297 size passed through ConvertUtils.dip2px
                // and is centered on screen, while the detail page fills the screen.
                params.width = ConvertUtils.dip2px(342);
                params.height = ConvertUtils.dip2px(297);
                params.gravity = Gravity.CENTER;
            }

            window.setAttributes(params);
        }
    }

    private static void wrapperDialog(Window window) {
        GameUtils.hideWindowNavigationBar(window);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is assigned only when the detail page was built, so a consent-page instance
        // skips this teardown.
        if(webView != null) {
            webView.getSettings().setJavaScriptEnabled(false);
            webView.stopLoading();
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The callback is null-checked because it may be null; the dialog dismisses either way.
     */
    private void agreedAgreement() {
        if (mPrivacyCallback != null) {
            mPrivacyCallback.onAction(ACTION_AGREED_AGREEMENT);
        }

        dismiss();
    }

    private void rejectAgreement() {
        if (mPrivacyCallback != null) {
            mPrivacyCallback.onAction(ACTION_REJECT_AGREEMENT);
        }

        dismiss();
    }

    private void toPrivacyAgreementDetailPage() {
        // Opens a second instance over the consent dialog, which stays showing underneath; closing
        // the detail page returns the user to it.
        PrivacyDialogFragment.show(getFragmentManager(), DIALOG_AGREEMENT_DETAIL_PAGE, null);
    }
}
