package com.melmevel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.utils.ChatViewsSetupUtils;
import com.melmevel.utils.FeedDiscussionUtils;

/**
 * DiscussionDetailContentFragment shows the whole discussion content view
 * (shows topic view item & single reply view item).
 */
public class DiscussionDetailContentFragment extends Fragment {

    private NewsItem item;
    private ChatThreadItem topicItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an ARGS_FEED_ITEM argument; without arguments getArguments() returns null and
        // this throws.
        item = (NewsItem) getArguments().getSerializable("ARGS_FEED_ITEM");
        topicItem = FeedDiscussionUtils.assembleTopicItem(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discussion_detail_content_fragment, null);
        setupDiscussionViews(view);
        setupReadMoreButton(view);
        return view;
    }

    /**
     * Shows the topic and only the feed item's last reply, not the whole thread.
     */
    private void setupDiscussionViews(View view) {
        /**
         *  1. setup topic item view
         *  2. setup one reply view item
         *  (append "Read More" button on the bottom of the reply view item)
         */

        // setup topic item view
        final View topicView = view.findViewById(R.id.discussion_topic_view);
        ChatViewsSetupUtils.setupTopicViewItems(getActivity(), topicView, topicItem, false);

        // setup reply view
        // display Last reply message
        final View replyView = view.findViewById(R.id.discussion_reply_view);
        ChatViewsSetupUtils.MessageViewHolder holder = ChatViewsSetupUtils.getViewHolder(replyView);
        ChatViewsSetupUtils.setupMessageViewItems(getActivity(), holder, item.getLastMessage());
    }

    private void setupReadMoreButton(View view) {
        // setup "read more" text
        TextView readMoreBtText = (TextView) view.findViewById(R.id.btn_text);
        readMoreBtText.setText(R.string.read_more);

        // setup "read more" bt layout
        View readMoreBt = view.findViewById(R.id.btn_layout);

        readMoreBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the full thread with the same extra key the chat list uses, built from the
                // topic assembled from the feed item.
                Intent intent = new Intent(getActivity(), ChatThreadDetailActivity.class);
                intent.putExtra("com.melmevel.TopicItem", topicItem);
                startActivity(intent);
            }
        });
    }
}
