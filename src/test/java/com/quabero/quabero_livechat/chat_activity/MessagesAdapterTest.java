/*
 * Checks how chat rows render message markup, using three messages from one visitor. Emoticon
 * codes get an image span over the code text, and {{newline}} becomes a line break. Web and www
 * addresses become clickable links that open a VIEW intent. Each {{fileuploaded:path}} marker gets
 * icon spans over its opening and closing parts, plus a link that downloads the path from the chat
 * service's filesUpload folder. row reads a row's message text as a Spanned so its spans can be
 * inspected.
 */
package com.quabero.quabero_livechat.chat_activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quabero.quabero_livechat.AppTestCase;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.StubChatServer.WebClient;

import org.junit.Test;

public class MessagesAdapterTest extends AppTestCase {

    /**
     * Rows are read by child position, which matches message order because the test first waits
     * for exactly three children.
     */
    private static Spanned row(RecyclerView messages, int index) {
        return (Spanned) ((TextView) messages.getChildAt(index).findViewById(R.id.message)).getText();
    }

    @Test
    public void markupRendersAsEmoticonsLineBreaksFileIconsAndLinks() {
        WebClient mia = server.visitor("name=Mia");
        ChatActivity chat = startChat(signIn(ANNA, ANNA_PASSWORD).get(), mia).get();
        mia.socket.emit("message", "Nice {wink} see https://shop.example/sale now{{newline}}Bye from www.tins.example");
        mia.socket.emit("message", "{{fileuploaded:abc/report.pdf}}");
        mia.socket.emit("message", "See {{fileuploaded:abc/a.pdf}} and {{fileuploaded:notes.txt}} too");
        RecyclerView messages = chat.findViewById(R.id.messages);
        waitUntil("all rows", () -> messages.getChildCount() == 3);

        Spanned text = row(messages, 0);
        // Only the newline markup changes the text; the emoticon code and both addresses stay as
        // plain characters.
        assertEquals("Nice {wink} see https://shop.example/sale now\nBye from www.tins.example", text.toString());
        ImageSpan[] emoticon = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, emoticon.length);
        // Nice plus a space is 5 characters, so the span from 5 to 11 covers the 6 characters of
        // {wink}.
        assertEquals(5, text.getSpanStart(emoticon[0]));
        assertEquals(11, text.getSpanEnd(emoticon[0]));
        ClickableSpan[] link = text.getSpans(0, text.length(), ClickableSpan.class);
        // There are two links: one for the https address and one for the www address.
        assertEquals(2, link.length);
        assertEquals("https://shop.example/sale", text.subSequence(text.getSpanStart(link[0]), text.getSpanEnd(link[0])).toString());
        link[0].onClick(messages.getChildAt(0));
        assertEquals("https://shop.example/sale", shadowOf(app()).getNextStartedActivity().getData().toString());
        link[1].onClick(messages.getChildAt(0));
        assertEquals("http://www.tins.example", shadowOf(app()).getNextStartedActivity().getData().toString());

        Spanned file = row(messages, 1);
        ImageSpan[] icons = file.getSpans(0, file.length(), ImageSpan.class);
        assertEquals(2, icons.length);
        // One icon covers the opening {{fileuploaded:abc/ and the other the closing }}, so only
        // report.pdf remains as text between them.
        assertEquals("{{fileuploaded:abc/", file.subSequence(file.getSpanStart(icons[0]), file.getSpanEnd(icons[0])).toString());
        assertEquals("}}", file.subSequence(file.getSpanStart(icons[1]), file.getSpanEnd(icons[1])).toString());
        file.getSpans(0, file.length(), ClickableSpan.class)[0].onClick(messages.getChildAt(1));
        Intent download = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download address is the filesUpload folder followed by the marker's path,
        // abc/report.pdf.
        assertEquals("https://www.chatservice.example/filesUpload/abc/report.pdf", download.getData().toString());

        Spanned files = row(messages, 2);
        ImageSpan[] fileIcons = files.getSpans(0, files.length(), ImageSpan.class);
        // Two markers in one message give four icons, two per marker.
        assertEquals(4, fileIcons.length);
        assertEquals("{{fileuploaded:abc/", files.subSequence(files.getSpanStart(fileIcons[0]), files.getSpanEnd(fileIcons[0])).toString());
        // A path with no folder, notes.txt, has an opening icon over {{fileuploaded: alone.
        assertEquals("{{fileuploaded:", files.subSequence(files.getSpanStart(fileIcons[2]), files.getSpanEnd(fileIcons[2])).toString());
        assertEquals("}}", files.subSequence(files.getSpanStart(fileIcons[3]), files.getSpanEnd(fileIcons[3])).toString());
        // Download links come in marker order: a.pdf first, then notes.txt.
        ClickableSpan[] downloads = files.getSpans(0, files.length(), ClickableSpan.class);
        downloads[0].onClick(messages.getChildAt(2));
        assertEquals("https://www.chatservice.example/filesUpload/abc/a.pdf", shadowOf(app()).getNextStartedActivity().getData().toString());
        downloads[1].onClick(messages.getChildAt(2));
        assertEquals("https://www.chatservice.example/filesUpload/notes.txt", shadowOf(app()).getNextStartedActivity().getData().toString());
    }
}
