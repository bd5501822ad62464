/*
 * Shows a list of chat messages in a RecyclerView, choosing one of four row layouts per message
 * and turning the text into one styled, tappable span string. getItemViewType returns the
 * message's own type, onCreateViewHolder inflates the layout for that type, and onBindViewHolder
 * hands the text to the holder's setMessage. setMessage makes three passes over the same text:
 * emoticon tokens become images, uploaded-file tokens become a download icon whose tap opens the
 * file's web address, and web addresses become links. The background-image preference is read
 * once, when the adapter is built, and it only picks the outgoing-message layout.
 */
package com.quabero.quabero_livechat.chat_activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {
    /**
     * Same preferences file that LoginActivity reads and writes; here only the
     * activateBackgroundImage flag is read from it.
     */
    private static final String PREFS_FILE_NAME = "QuabeRoFile";
    private static final String TAG = "MessagesAdapter";
    /**
     * Stored by reference, so getItemCount, getItemViewType and binding all see the caller's
     * current list; a caller that changes it must notify the adapter for RecyclerView to refresh.
     */
    private List<Message> mMessages;
    private int[] mUsernameColors;
    private Context mContext;
   private Drawable chatBubbleOut;
    private Drawable chatBubbleIn;
    /**
     * Read once in the constructor, so a changed preference takes effect only for a new adapter;
     * an unset flag counts as false.
     */
    private boolean userPreferBackgroundImage;

    public MessagesAdapter(Context context, List<Message> messages) {
        mMessages = messages;
        mUsernameColors = context.getResources().getIntArray(R.array.username_colors);
        mContext=context;
        chatBubbleOut=context.getResources().getDrawable(R.drawable.bubble_right);
        chatBubbleIn= context.getResources().getDrawable(R.drawable.bubble_left);

        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        this.userPreferBackgroundImage =settings.getBoolean("activateBackgroundImage",false);
    }

    @Override
    public MessagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = -1;
        // view types: 0 outgoing message, 1 log, 2 action, 3 incoming message
        switch (viewType) {
            case 0:
                Log.i("dev", "new mesage in MessagesAdapter");
                // Outgoing rows are the only type that depends on the preference: true gives
                // item_message_out, false gives the white variant.
                layout=  userPreferBackgroundImage ? R.layout.item_message_out : R.layout.item_message_out_white;
                    break;
            case 2:
                layout = R.layout.item_action;
                break;
            case 1:
                layout = R.layout.item_log;
                break;
            case 3:
                layout = R.layout.item_message_in;
                break;
        }
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for layout parameters.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MessagesAdapter.ViewHolder holder, int position) {
        // Reads the same list position as getItemViewType, so the text lands in a holder inflated
        // for that message's type.
        Message message = mMessages.get(position);
        holder.setMessage(message.getMessage(),message.getUsername());
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The value must be 0 to 3 for onCreateViewHolder to pick a layout.
        Message message = mMessages.get(position);

        return message.getType();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
        {

        private TextView mUsernameView;
            private TextView mMessageView;

        public ViewHolder(View itemView) {
            super(itemView);
            // A layout without one of these ids leaves that field null; setMessage checks the
            // message view before using it.
            mUsernameView = itemView.findViewById(R.id.username);
            mMessageView = itemView.findViewById(R.id.message);
        }

        public void setMessage(String message,String userName) {
            // Rows whose layout has no message view get no text and skip all the span work.
            if (null == mMessageView) return;
            // x shrinks as file tokens are consumed, while message stays whole so that every span
            // index is a position in message.
            String x=message;
           final String DOWNLOADABLE_HREF_PREFIX = "https://www.chatservice.example/filesUpload/";
            String lookFor="{{fileuploaded:";

            List<String> emoticons = new ArrayList<String>();
            emoticons.add("{laughing}");        emoticons.add("{angry}");
            emoticons.add("{cap}");              emoticons.add("{confused}");
            emoticons.add("{depression}");     emoticons.add("{dislike}");
            emoticons.add("{geek}");            emoticons.add("{kiss}");
            emoticons.add("{like}");           emoticons.add("{love}");
            emoticons.add("{punk}");              emoticons.add("{security}");
            emoticons.add("{sleepi}");       emoticons.add("{sunglass}");
            emoticons.add("{wink}");           emoticons.add("{surprise}");
            SpannableString spannableString = new SpannableString(message);

            // Replace each emoticon token with the drawable of the same name
            for (String mPatten : emoticons) {
                // indexPatten is how far into message the search has got, and workingString is
                // message from that point on, so each occurrence is found once.
                int indexPatten=0;
                String workingString=message;

                while(workingString.indexOf(mPatten)!=-1) {
                    // For "hi {wink} {wink}" and "{wink}" (6 chars): first pass start 3, end 9,
                    // indexPatten 9, workingString " {wink}"; second pass start 10, end 16,
                    // indexPatten 16, workingString empty, and the loop stops.
                    int start = indexPatten + workingString.indexOf(mPatten);
                    int end = start + mPatten.length();
                    indexPatten += workingString.indexOf(mPatten) + mPatten.length();
                    workingString=message.substring(indexPatten);
                    if (start != -1) {
                        // Drops the braces, so "{wink}" looks up a drawable named wink in the
                        // app's package.
                        String rplStr=mPatten.substring(1, mPatten.length() - 1);
                        // Resources come from the running QuabeRoService's application, so binding
                        // needs QuabeRoService.getInstance() to return an instance.
                        final Context appContext = QuabeRoService.getInstance().getApplication().getApplicationContext();
                        int mID = appContext.getResources().getIdentifier(rplStr, "drawable", appContext.getPackageName());
                        Drawable drawable = QuabeRoService.getInstance().getApplication().getApplicationContext().getResources().getDrawable(mID);
                        // A drawable's bounds start empty, so it is sized to its own intrinsic
                        // width and height before the span draws it.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        // The image span covers the whole token, so the picture is drawn in place
                        // of the token's letters.
                        spannableString.setSpan(new ImageSpan(drawable, -7), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            // Show uploaded file tokens as a download icon that opens the file
            while(x.indexOf(lookFor)!=-1) {
                // For "{{fileuploaded:abc/report.pdf}}": lookFor is 15 chars, so indexHref is 15,
                // endHref is 29, fileForDownload is "abc/report.pdf" and fileName is "report.pdf".
                // Both are indexes into x; offset is where x starts inside message.
                int offset = message.length() - x.length();
                // indexHref is the first path character after the first marker still left in x.
                int indexHref = x.indexOf(lookFor) + lookFor.length();
                // Searching from indexHref makes the first "}}" after the marker close this token.
                int endHref = x.indexOf("}}", indexHref) ;
                // The path runs up to the token's closing braces; any text after them stays text.
                final String fileForDownload=x.substring(indexHref, endHref);
                // The name follows the last "/", or is the whole path when it has none.
                final String fileName=fileForDownload.substring(fileForDownload.lastIndexOf("/") + 1);
                Drawable drawable2 = QuabeRoService.getInstance().getApplication().getApplicationContext().getResources().getDrawable(R.drawable.ic_file_download_24);
                drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
               ImageSpan imgSpan2= new ImageSpan(drawable2, -7);
                // The icon covers the marker and any folders, leaving the name as text: in the
                // example with offset 0 the span is 0 to 19, hiding "{{fileuploaded:abc/" and
                // showing "report.pdf".
                spannableString.setSpan(imgSpan2, offset+indexHref-lookFor.length(), offset+endHref-fileName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                Drawable empty = QuabeRoService.getInstance().getApplication().getApplicationContext().getResources().getDrawable(R.drawable.empty_img);
                // Given the download icon's size rather than its own, so the hidden closing braces
                // take the same room as the icon.
                empty.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());

                // Hides the closing "}}", positions 29 to 31 in the example.
                spannableString.setSpan(new ImageSpan(empty, -7), offset+endHref, offset+endHref+2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // x now starts at the closing braces, so for a 31-char message x is "}}" and the
                // next offset is 29.
                x=x.substring(endHref);
                // The path after the marker is appended to the fixed prefix as is, so
                // "abc/report.pdf" becomes the last part of the address.
                final Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOADABLE_HREF_PREFIX + fileForDownload));
                // The click span runs from the marker to past the braces, 0 to 31 in the example,
                // so a tap on the icon or the name opens the file.
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        // Started from the row's context, the screen that hosts the list.
                        itemView.getContext().startActivity(downloadIntent);
                    }
                }, offset+indexHref-lookFor.length(), offset+endHref+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Group 1 is the scheme or the www prefix, group 3 the address body, and group 4 the
            // space or end of text that ends a match.
            final Pattern pattern = Pattern.compile("(http:\\/\\/|https:\\/\\/|(www.))([a-zA-Z0-9+&@#%?=~_|\\/!:,.;-]+)([ ]|$)");
            // Matches run on the full message, so their positions agree with the emoticon and file
            // spans.
            final Matcher matcher = pattern.matcher(message);
           while (matcher.find()) {
               String hrefString=matcher.group(1)+matcher.group(3);
               final String linkUrl=hrefString;

                // The span ends at the end of group 3, so the space that closes a match is not
                // part of the link.
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                      //verify url
                        String newUrl= linkUrl;
                        if (!newUrl.startsWith("http://")&&!newUrl.startsWith("https://")) {
                            // no scheme given, open it as a web link
                            newUrl = "http://" + newUrl;
                        }
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                        itemView.getContext().startActivity(intent);
                    }

                }, matcher.start(), matcher.end(3), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Set once after all passes so the view shows every span together.
            mMessageView.setText(spannableString);
            // Without LinkMovementMethod the TextView would not pass taps on to the
            // ClickableSpans.
            mMessageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
