/*
 * Checks the about screen's mail link and page links, the login screen's sign-up page, and that
 * the update check leaves every screen open. nextPage takes the next started activity from
 * Robolectric's queue, checks that it is WebPagesActivity, and returns the address in its
 * pageToLoad extra. The first test clicks each link and reads back the intent it started. The
 * second opens login, main and chat screens and confirms that none of them asked for an update
 * flow or began finishing.
 */
package com.quabero.quabero_livechat.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quabero.quabero_livechat.AppTestCase;
import com.quabero.quabero_livechat.MainActivity;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.WebPagesActivity;
import com.quabero.quabero_livechat.chat_activity.ChatActivity;
import com.quabero.quabero_livechat.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutUsActivityTest extends AppTestCase {

    /**
     * Each call consumes one entry from the queue of started activities, so calls must follow the
     * clicks one for one and in the same order.
     */
    private static String nextPage() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebPagesActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("pageToLoad");
    }

    @Test
    public void aboutOffersMailAndItsPagesAndPagesLoad() {
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        tapDrawerItem(main, R.id.nav_about_us);
        AboutUsActivity about = launchStarted(AboutUsActivity.class).get();

        TextView contact = about.findViewById(R.id.about_us_contact);
        Spanned text = (Spanned) contact.getText();
        // Only the first clickable span is checked, and it must cover exactly the mail address.
        ClickableSpan mail = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("hello@chat.example", text.subSequence(text.getSpanStart(mail), text.getSpanEnd(mail)).toString());
        mail.onClick(contact);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT, so the SEND action is read from that
        // inner intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The page links are found by position among the contact view's siblings, at indices 2, 3
        // and 4, so reordering that layout changes which page each click opens.
        ViewGroup links = (ViewGroup) contact.getParent();
        links.getChildAt(2).performClick();
        assertEquals("https://www.company.example/terms-conditions.php", nextPage());
        links.getChildAt(3).performClick();
        assertEquals("https://www.company.example/chat-pricing.php", nextPage());
        links.getChildAt(4).performClick();
        assertEquals("https://www.company.example/support.php", nextPage());

        // The sign-up link is on the login screen. The intent it starts is then used to build
        // WebPagesActivity, so the page really loads into its WebView.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.link_signup).performClick();
        Intent signUp = shadowOf(app()).getNextStartedActivity();
        WebPagesActivity page = Robolectric.buildActivity(WebPagesActivity.class, signUp).setup().get();
        // The WebView is the first child of the content frame, which is where the activity placed
        // it as its content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.chatservice.example/signup.php", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theUpdateCheckOffersNoUpdateAndTheScreensGoOn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity main = signIn(ANNA, ANNA_PASSWORD).get();
        ChatActivity chat = startChat(main, server.visitor("name=Mia")).get();
        settle();
        // An update prompt would be started through an intent sender. Since none is recorded on
        // any of the three screens, no update was offered.
        assertNull(shadowOf(login).getLastIntentSenderRequest());
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        assertNull(shadowOf(chat).getLastIntentSenderRequest());
        assertFalse(login.isFinishing() || main.isFinishing() || chat.isFinishing());
    }
}
