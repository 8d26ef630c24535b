/*
 * Builds a consent screen for agreeing to the app's privacy terms, as one instance per process.
 * init stores the Context and creates the instance. The constructor inflates the layout and fills
 * the text view with a sentence in which four bracketed titles are clickable links. Each link
 * opens the app's TheLawWebview activity with a per-document URL. userAcceptClick wires the accept
 * and refuse buttons to a caller's Listener, and every step is reported through ReportEventSdk.
 * Call init before anything else, because the field initializers and the constructor read the
 * static mContext.
 */
package com.bradedex.demand.agreement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.demand.agreement.event.ReportEventSdk;
import com.bradedex.demand.agreement.util.Logger;
import com.bradedex.demand.agreement.util.PrivacyAgreementToolSupport;
import com.bradedex.privacy.agreement.R;

public final class PrivacyAgreementView {

    /**
     * Tag used by all of this class's log calls.
     */
    protected static final String TAG = PrivacyAgreementView.class.getName();
    private View adRootView;
    /**
     * Built when the instance is created, so mContext must already be set by init. Its length is
     * the offset where the first clickable title starts, so the intro can be reworded without
     * touching the span math.
     */
    private String jk_agreement_details_string = "欢迎来到《" + mContext.getResources().getString(R.string.app_name) + "》，我们非常重视您的个人信息保护，在您进入游戏前，请您阅读并同意我们的";
    private TextView jk_agreement_details;
    private ImageView jk_agreement_accept, jk_agreement_refused_to;
    /**
     * Single instance, created only inside init.
     */
    private static PrivacyAgreementView mPrivacyAgreementView;
    /**
     * The Context from the first init call, shared by the instance and its click handlers; later
     * init arguments are ignored.
     */
    private static Context mContext;
    /**
     * Optional Activity used to start the document screen; see setViewActivity.
     */
    private Activity viewActivity;

    private PrivacyAgreementView() {

        // Inflated with no parent so the caller can attach the returned view anywhere.
        adRootView = LayoutInflater.from(mContext).inflate(R.layout.jk_agreement_layout, null);

        jk_agreement_details = adRootView.findViewById(R.id.jk_agreement_details);
        jk_agreement_accept = adRootView.findViewById(R.id.jk_agreement_accept);
        jk_agreement_refused_to = adRootView.findViewById(R.id.jk_agreement_refused_to);

        // The configuration values below are only logged and affect nothing else.
        Configuration cfg = mContext.getResources().getConfiguration(); // 获取设置的配置信息
        int smallestScreenWidthDp = cfg.smallestScreenWidthDp; // 最小宽度
        int screenHeightDp = cfg.screenHeightDp; // 屏幕高度
        Logger.e(TAG, "smallestScreenWidth " + smallestScreenWidthDp);
        Logger.e(TAG, "screenHeightDp " + screenHeightDp);

        agreementDetails();

    }

    private enum Agreement {
        agreement, privacy, children, permissions,
    }

    /**
     * Appends the intro and the four titles as one string. It then lays a ClickableSpan and a
     * colour span over each title, using running offsets from the intro length L. For example,
     * with L = 40 the ranges are 40–46, 46–52, 52–62 and 62–70. If a title's text changes, its
     * constant and every later offset must change with it.
     */
    private void agreementDetails() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(jk_agreement_details_string + "《用户协议》《隐私政策》《儿童隐私保护声明》《应用权限说明》，同意才可以进入游戏哦!");
        // 各标题长度依次为 6、6、10、8
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Logger.e(TAG, "agreement");
                openAgreementDetails(Agreement.agreement);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, jk_agreement_details_string.length(), jk_agreement_details_string.length() + 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#84C1FF")), jk_agreement_details_string.length(), jk_agreement_details_string.length() + 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Logger.e(TAG, "privacy");
                openAgreementDetails(Agreement.privacy);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, jk_agreement_details_string.length() + 6, jk_agreement_details_string.length() + 6 + 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#84C1FF")), jk_agreement_details_string.length() + 6, jk_agreement_details_string.length() + 6 + 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Logger.e(TAG, "children");
                openAgreementDetails(Agreement.children);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // The base class applies the link colour and an underline, and the next line drops
                // the underline, so this looks the same as the first two spans.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, jk_agreement_details_string.length() + 6 + 6, jk_agreement_details_string.length() + 6 + 6 + 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#84C1FF")), jk_agreement_details_string.length() + 6 + 6, jk_agreement_details_string.length() + 6 + 6 + 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Logger.e(TAG, "permissions");
                openAgreementDetails(Agreement.permissions);

            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, jk_agreement_details_string.length() + 6 + 6 + 10, jk_agreement_details_string.length() + 6 + 6 + 10 + 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#84C1FF")), jk_agreement_details_string.length() + 6 + 6 + 10, jk_agreement_details_string.length() + 6 + 6 + 10 + 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod the text view does not pass taps to the ClickableSpans, so
        // the links would not respond.
        jk_agreement_details.setMovementMethod(LinkMovementMethod.getInstance());
        jk_agreement_details.setText(spannableStringBuilder);
    }

    /**
     * Builds an explicit intent that carries the chosen page URL in the "WebViewUrl" extra.
     */
    private void openAgreementDetails(Agreement type) {
        Intent intent = new Intent();
        switch (type) {
            case agreement:
                intent.putExtra("WebViewUrl", "http://cdn.example/eula.html");
                break;
            case privacy:
                intent.putExtra("WebViewUrl", "http://cdn.example/privacy.html");
                break;

            case children:
                intent.putExtra("WebViewUrl", "http://cdn.example/childrenPrivacy.html");
                break;

            case permissions:
                // Unlike the fixed pages, the permissions page URL takes the app id and the
                // platform id as two path segments.
                intent.putExtra("WebViewUrl", String.format("http://cdn.example/doc/%s/%s/permission_description.html", PrivacyAgreementToolSupport.init(mContext).getAppid(), PrivacyAgreementToolSupport.init(mContext).getPlatformId()));
                break;
        }
        // The target activity is looked up by name inside the host app's own package, so the app
        // must declare it.
        intent.setClassName(mContext.getPackageName(), "com.bradedex.demand.TheLawWebview");
        // An Activity is preferred when set; starting from a non-Activity Context adds a
        // new-task flag.
        if (viewActivity != null) {
            viewActivity.startActivity(intent);
        } else {
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
        }
    }

    /**
     * Double-checked creation: only the first call stores its Context and builds the view, and
     * every later call returns that same instance.
     */
    public static PrivacyAgreementView init(Context context) {
        if (mPrivacyAgreementView == null) {
            synchronized (PrivacyAgreementView.class) {
                if (mPrivacyAgreementView == null) {
                    PrivacyAgreementView.mContext = context;
                    mPrivacyAgreementView = new PrivacyAgreementView();
                }
            }
        }

        return mPrivacyAgreementView;
    }

    /**
     * Each call replaces both button listeners. Accept has no debounce: every tap reports an agree
     * event and then calls accept.
     */
    public void userAcceptClick(Listener mListener) {
        jk_agreement_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportEventSdk.getAgreementReport(mContext).agreeAgreement();
                mListener.accept();
            }
        });

        // Kept in a one-element array because the anonymous listener must update it while its
        // captured variable stays effectively final. It starts at registration time, so refuse
        // taps in the first 1.5 s are ignored too.
        long[] clickTime = new long[]{System.currentTimeMillis()};
        jk_agreement_refused_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止重复点击
                if (System.currentTimeMillis() - clickTime[0] > 1500) {
                    // Example: registered at t = 0, a tap at 1000 ms is dropped, a tap at 2000 ms
                    // runs and resets the mark, and a tap at 3000 ms is dropped.
                    clickTime[0] = System.currentTimeMillis();
                    ReportEventSdk.getAgreementReport(mContext).refusedToAgreement();
                    // Runs after the refusal is queued, so gameOver writes that event together
                    // with any earlier unsent ones to storage.
                    ReportEventSdk.getAgreementReport(mContext).gameOver();
                    mListener.refusedTo();
                }
            }
        });
    }

    /**
     * Reports a show event on every call, yet always returns the same inflated view.
     */
    public View privacyAgreementView() {
        ReportEventSdk.getAgreementReport(mContext).showAgreementView();
        return adRootView;
    }

    public interface Listener {
        void accept();

        void refusedTo();
    }

    /**
     * When set, links start from this Activity, so no new-task flag is added.
     */
    public void setViewActivity(Activity viewActivity) {
        this.viewActivity = viewActivity;
    }
}
