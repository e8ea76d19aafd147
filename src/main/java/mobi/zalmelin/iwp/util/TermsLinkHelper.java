/*
 * Builds the terms-of-service and privacy-policy line for a view by joining three localized
 * strings, turning the first and last parts into clickable LinkSpans, and enabling link taps on
 * the TextView.
 */
package mobi.zalmelin.iwp.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import mobi.zalmelin.iwp.LinkSpan;
import mobi.zalmelin.iwp.R;

public class TermsLinkHelper {
    public static void setupTermsLinks(Context context, View view) {
        TextView termsView = (TextView) view.findViewById(R.id.terms_link_tv);
        String termsOfService = context.getString(R.string.detailview_terms_of_service);
        String and = context.getString(R.string.detailview_and);
        String privacyPolicy = context.getString(R.string.detailview_privacy_policy);
        StringBuilder sb = new StringBuilder(termsOfService).append(and).append(privacyPolicy);
        SpannableString link = new SpannableString(sb);
        // Spans are placed by string lengths. With "Terms" (5), " and " (5) and "Privacy" (7), the
        // first link covers 0–5 and the second 10–17, leaving the joining text plain.
        link.setSpan(new LinkSpan(context, "http://vendor.example/terms/eula/eula.html"), 0, termsOfService.length(), android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        link.setSpan(new LinkSpan(context, "http://vendor.example/terms/privacy/privacy-policy.html"), termsOfService.length() + and.length(),
                termsOfService.length() + and.length() + privacyPolicy.length(),
                android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        termsView.setText(link);
        // Without LinkMovementMethod, taps on the TextView would not reach the spans.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
