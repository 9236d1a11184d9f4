/*
 * Builds the message list of a public chat thread, with a header row at position 0 and a footer
 * row at the end, so item i sits at position i + 1. Header and footer show a loading spinner while
 * more pages exist and otherwise collapse. When the thread is short, the footer instead grows to
 * fill the screen, using heights of message rows measured in getView. Items are either a topic
 * card or a message row, and one message row can be marked as quoted, with a cancel button that
 * reports through QuoteCancelCallback. notifyDataSetChanged clears the stored heights so rows are
 * measured again.
 */
package com.melmevel.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmevel.R;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.model.ChatThreadSuperItem;
import com.melmevel.utils.ChatViewsSetupUtils;
import com.melmevel.utils.SizeUtils;

import java.util.ArrayList;

public class ChatPublicChatDetailListAdapter extends ArrayAdapter<ChatThreadSuperItem> {

    private LayoutInflater inflater;

    private ArrayList<ChatThreadSuperItem> itemsList;

    /**
     * Four types keep separate recycle pools for normal messages, topics, the footer and the
     * header.
     */
    private static final int VIEW_TYPE_COUNT = 4;

    private static final int MESSAGE_ITEM_NORMAL = 0;

    private static final int MESSAGE_ITEM_TOPIC = 1;

    private static final int LOAD_NEXT_VIEW = 2;

    private static final int LOAD_PREV_VIEW = 3;

    private QuoteCancelCallback quoteCancelCallback;

    /**
     * -1 matches no row, so no message is highlighted as quoted until setQuotePosition is called.
     */
    private int quotePosition = -1;

    private boolean isThereNextPage = true;

    private boolean isTherePreviousPage = false;

    private SparseIntArray rowHeights = new SparseIntArray();

    public ChatPublicChatDetailListAdapter(Context context, ArrayList<ChatThreadSuperItem> items) {
        super(context, 0, items);
        this.itemsList = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Takes an index in the item list and stores the adapter position; because of the header,
     * index 3 becomes row 4.
     */
    public void setQuotePosition(int position) {
        this.quotePosition = position + 1;
    }

    public void setQuoteCancelCallback(QuoteCancelCallback callback) {
        this.quoteCancelCallback = callback;
    }

    public void setIsThereNextPage(boolean is) {
        this.isThereNextPage = is;
    }

    public void setIsTherePreviousPage(boolean is) {
        this.isTherePreviousPage = is;
    }

    @Override
    public int getCount() {
        // Two extra rows: the header at 0 and the footer at size + 1. For example, 5 items give 7
        // rows.
        return itemsList.size() + 2;
    }

    @Override
    public ChatThreadSuperItem getItem(int position) {
        // Only valid for positions 1 to size, because the header and footer have no item.
        return itemsList.get(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        if (position == 0) {
            type = LOAD_PREV_VIEW;
        } else if (position == getCount() - 1) {
            type = LOAD_NEXT_VIEW;
        } else {
            ChatThreadSuperItem item = getItem(position);
            if (item.getType().equals(ChatThreadSuperItem.ChatThreadItemType.ChatThreadTopicItem)) {
                type = MESSAGE_ITEM_TOPIC;
            } else {
                type = MESSAGE_ITEM_NORMAL;
            }
        }

        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        if (getItemViewType(position) == LOAD_PREV_VIEW) {
            view = setupLoadingPrevView(convertView);
        } else if (getItemViewType(position) == LOAD_NEXT_VIEW) {
            view = setupLoadingNextView(convertView);
        } else if (getItemViewType(position) == MESSAGE_ITEM_TOPIC) {
            view = setupTopicView(convertView, (ChatThreadItem) getItem(position));
        } else {
            ChatThreadMessageItem item = (ChatThreadMessageItem) getItem(position);
            ChatViewsSetupUtils.MessageViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.chat_thread_detail_list_item, null);

                holder = ChatViewsSetupUtils.getViewHolder(convertView);

                // Long-clickable so the row can raise a context menu, which the menu button also
                // opens.
                convertView.setLongClickable(true);
            } else {
                holder = (ChatViewsSetupUtils.MessageViewHolder) convertView.getTag();
            }

            ChatViewsSetupUtils.setupMessageViewItems(getContext(), holder, item);

            // Rows other than the quoted one reset the background, quote bar and menu button,
            // because a recycled row may have been the quoted one.
            if (position == quotePosition) {
                setupQuoteRowView(convertView, holder);
            } else {
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.chat_list_row_bg));
                holder.quoteBar.setVisibility(View.GONE);
                holder.menuBt.setVisibility(View.VISIBLE);
            }

            // A message that is still loading shows the spinner in place of the menu button and
            // time.
            if (item.isLoading) {
                holder.loadingIcon.setVisibility(View.VISIBLE);
                holder.menuBt.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.GONE);
            } else {
                holder.loadingIcon.setVisibility(View.GONE);
                holder.menuBt.setVisibility(View.VISIBLE);
                holder.timeView.setVisibility(View.VISIBLE);
            }

            final View rowView = convertView;
            // Casts the context to Activity, so the adapter must be built with an Activity context
            // for the menu to open.
            holder.menuBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) getContext()).openContextMenu(rowView);
                }
            });

            // Measuring with UNSPECIFIED specs gives the row's natural height, which is saved by
            // position for the footer filler.
            convertView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            rowHeights.put(position, convertView.getMeasuredHeight());
            Log.d("chat_public_detail_list_adapter", "row measured height=" + convertView.getMeasuredHeight());
            view = convertView;
        }
        return view;
    }

    private void setupQuoteRowView(View convertView, ChatViewsSetupUtils.MessageViewHolder holder) {
        convertView.setBackgroundColor(getContext().getResources().getColor(R.color.chat_list_quote_row_bg));
        holder.quoteBar.setVisibility(View.VISIBLE);
        holder.menuBt.setVisibility(View.GONE);

        // The cancel button sits inside the quote bar, so it is looked up there, and its listener
        // is set on each bind of the quoted row.
        ImageButton cancelBt = (ImageButton) holder.quoteBar.findViewById(R.id.quote_cancel_bt);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quoteCancelCallback != null) {
                    quoteCancelCallback.cancelQuote();
                }
            }
        });
    }

    private View setupTopicView(View convertView, ChatThreadItem topicItem) {
        // A recycled topic view is returned unchanged when it already shows this topic; one that
        // showed another topic is cleared of that topic's card and set up again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_thread_detail_list_topic_item, null);
        }
        // Compares by reference: the tag holds the topic item this view was last set up for.
        if (convertView.getTag() != topicItem) {
            convertView.setTag(topicItem);
            ((ViewGroup) convertView.findViewById(R.id.feed_item_container)).removeAllViews();
            ChatViewsSetupUtils.setupTopicViewItems(getContext(), convertView, topicItem, true);
        }

        return convertView;
    }

    private View setupLoadingPrevView(View convertView) {
        View view;
        // Collapses to a zero-height LinearLayout when there are no earlier pages; the recycled
        // view is not reused.
        if (!isTherePreviousPage) {
            view = new LinearLayout(getContext());
            view.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0));
        } else {
            view = inflater.inflate(R.layout.chat_list_loading_row, null);
        }
        return view;
    }

    private View setupLoadingNextView(View convertView) {
        View view;

        if (!isThereNextPage) {
            view = new LinearLayout(getContext());

            int viewHeight = 0;

            // With fewer than 10 items, the footer fills the rest of the screen: screen height
            // minus the measured row heights, action bar, status bar and input module. For
            // example, 1920 - 600 - 168 - 75 - 150 = 927 px. Only rows measured since the last
            // notifyDataSetChanged are subtracted.
            if (itemsList.size() < 10) {
                int screenHeight = SizeUtils.getScreenSize(getContext())[1];
                for (int i = 0; i < rowHeights.size(); i++) {
                    screenHeight -= rowHeights.valueAt(i);
                }
                screenHeight -= SizeUtils.getActionBarDefaultHeight(getContext());
                screenHeight -= SizeUtils.getStatusBarHeight(getContext());
                screenHeight -= getContext().getResources().getDimensionPixelSize(R.dimen.chat_message_input_module_height);

                viewHeight = screenHeight;

                // Rows taller than the free space would give a negative height, so it is clamped
                // to 0.
                if (viewHeight < 0) {
                    viewHeight = 0;
                }
            }

            Log.d("chat_public_detail_list_adapter", "bottom loading view height=" + viewHeight);

            view.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, viewHeight));
        } else {
            view = inflater.inflate(R.layout.chat_list_loading_row, null);
        }

        return view;
    }

    public interface QuoteCancelCallback {
        public void cancelQuote();
    }

    @Override
    public void notifyDataSetChanged() {
        // Heights keyed by position go stale when items change, so they are cleared before the
        // list redraws and measures again.
        if (rowHeights != null) {
            rowHeights.clear();
        }

        super.notifyDataSetChanged();
    }

    /**
     * Sets the image view's height so the drawable keeps its aspect ratio at the view's current
     * width, once a layout pass has given the view a width.
     */
    private void setupAutoHeight(final ImageView view) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                Drawable dr = view.getDrawable();
                if (dr != null) {
                    int w = dr.getIntrinsicWidth();
                    // A zero intrinsic width would divide by zero, so the listener waits for a
                    // later layout.
                    if (w != 0) {
                        int h = dr.getIntrinsicHeight();
                        int vw = view.getWidth();
                        // For example, a 400 x 300 drawable in a 1080 px wide view gives 300 *
                        // 1080 / 400 = 810 px.
                        int vh = h * vw / w;
                        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, vh));
                        // Removed after the first successful resize so later layout passes don't
                        // set the params again.
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }
}
