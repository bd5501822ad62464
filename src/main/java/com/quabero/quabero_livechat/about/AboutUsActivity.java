/*
 * Shows the about screen. The tail of the contact text becomes a bold, clickable span that opens a
 * mail chooser. Each of the three link handlers opens WebPagesActivity with a fixed page address,
 * but only while the service reports that internet is available.
 */
package com.quabero.quabero_livechat.about;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.WebPagesActivity;

public class AboutUsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        getSupportActionBar().hide();

        //Setting bold and clickable email address to contact developer
        String contactString = getString(R.string.about_us_contact);
        SpannableString contactSpannable = new SpannableString(contactString);
        // The span covers the last 18 characters of the string: for a 40-character string that is
        // indices 22 to 40. A string shorter than 18 characters gives a negative start, which
        // setSpan rejects.
        final int startIndex = contactString.length() - 18;
        final int endIndex = contactString.length();
        ClickableSpan contactClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                // ACTION_SEND with text/plain and one fixed recipient, wrapped in a chooser, lets
                // the user pick any app that can send the message; subject and body start empty.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                textView.getContext().startActivity(Intent.createChooser(intent, "Send mail..."));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour from the default draw state but drops the underline, so
                // the bold style is what marks the link.
                ds.setUnderlineText(false);
            }
        };
        contactSpannable.setSpan(
                contactClickableSpan, // the ClickableSpan
                startIndex, // start index of the span
                endIndex, // end index of the span
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        contactSpannable.setSpan(
                new StyleSpan(android.graphics.Typeface.BOLD),
                startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        TextView contactTextView = findViewById(R.id.about_us_contact);
        contactTextView.setText(contactSpannable);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan; the
        // transparent highlight below hides the flash on press.
        contactTextView.setMovementMethod(LinkMovementMethod.getInstance());       //Mandatory
        contactTextView.setHighlightColor(Color.TRANSPARENT);
    }

    public void onClickTermsLink(View view) {
        // When the service reports no internet, the tap does nothing and no message is shown; the
        // other two handlers behave the same way.
        if (QuabeRoService.getInstance().getIsInternetAvailable()) {
            Intent showWebPage = new Intent(this, WebPagesActivity.class);
            showWebPage.putExtra("pageToLoad", "https://www.company.example/terms-conditions.php");
            startActivity(showWebPage);
        }
    }

    public void onClickPricesLink(View view) {
        if (QuabeRoService.getInstance().getIsInternetAvailable()) {
            Intent showWebPage = new Intent(this, WebPagesActivity.class);
            showWebPage.putExtra("pageToLoad", "https://www.company.example/chat-pricing.php");
            startActivity(showWebPage);
        }
    }

    public void onClickSupportLink(View view) {
        if (QuabeRoService.getInstance().getIsInternetAvailable()) {
            Intent showWebPage = new Intent(this, WebPagesActivity.class);
            showWebPage.putExtra("pageToLoad", "https://www.company.example/support.php");
            startActivity(showWebPage);
        }
    }
}
