/*
 * Shows a pull-to-refresh list of chat threads of one of three kinds (latest public threads, the
 * user's own, friends' private ones), fetched in pages of PAGE_SIZE from EumakhApi on a pool
 * thread and applied on the main thread by a Handler. onCreateView builds the list and the action
 * bar and schedules the first refreshList. Pull-down, scrolling near the end, the type menu and
 * the overflow filter menu all go through startRequestingData, which lets one request run at a
 * time. threadType, discussionFilter, isTypeChanged and the loading flags are shared by the menu
 * callbacks, the worker runnable and the response handler, and getInstance exposes the last
 * created fragment so addNewThread and updateThread can be called from outside.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ChatCreationActivity;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.adapters.ChatPrivateChatsListAdapter;
import com.melmevel.adapters.ChatPublicChatsListAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.TooltipUtils;
import com.melmevel.utils.UserAccount;
import com.melmevel.widget.ActionBar;
import com.melmevel.widget.ActionBarOptions;
import com.melmevel.widget.EmptyLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ChatThreadsListFragment extends Fragment {

    /**
     * Used as the request size, as the minimum list size before scrolling asks for more, and as
     * the row index that can trigger the create-discussion tooltip.
     */
    public static final int PAGE_SIZE = 20;
    public static final String THREADS_TYPE = "threads_type";
    /**
     * The three type values also serve as positions in the action bar type menu, whose entries are
     * added in this same order, so position 0, 1 or 2 maps straight to a type.
     */
    public static final int THREADS_TYPE_LATEST = 0;
    public static final int THREADS_TYPE_MINE = 1;
    public static final int THREADS_TYPE_FRIENDS = 2;

    private static final String TAG = "ChatThreadsListFragment";

    private PullToRefreshListView listView;
    private ArrayList<ChatThreadItem> threadsList = new ArrayList<ChatThreadItem>();
    private ArrayAdapter<ChatThreadItem> listAdapter;
    private EmptyLayout emptyView;
    private View tooltip;

    private int threadType;
    private DatabaseHandler database;
    /**
     * Set when the type menu switches type and consumed by the next response, which clears the
     * list before adding, so rows of the old type are not mixed with the new ones.
     */
    private boolean isTypeChanged;
    /**
     * Sent to the server only for the latest type; the overflow menu replaces it with a
     * NewsItemCategoryEnum string.
     */
    String discussionFilter = "popular";
    public boolean isThreadsLoading = false;
    /**
     * Set when a refresh is asked for while a request is running; the response handler then drops
     * that response and starts the refresh.
     */
    private boolean isRefreshDue = false;

    /**
     * Overwritten by every onCreate, so getInstance returns the most recently created fragment;
     * nothing in this class clears it.
     */
    private static ChatThreadsListFragment instance;

    public static ChatThreadsListFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Without arguments, or without the type key, the fragment shows the latest public
        // threads.
        if (getArguments() != null && getArguments().containsKey(THREADS_TYPE)) {
            threadType = getArguments().getInt(THREADS_TYPE);
        } else {
            threadType = THREADS_TYPE_LATEST;
        }
        database = EumakhApplication.getApplication(getActivity()).getDatabaseHandler();
    }

    private void checkUserId() {
        String userId = UserAccount.getInstance().getUserId();
        Log.d(TAG, "chat_user_id=" + userId);
        if (userId == null) {
            // Request an authentication token when no user id is known
            UserAccount.getInstance().requestAuthToken(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.chat_threads_list, null);

        // The action bar lives in its own fragment placed in R.id.discussion_actionbar;
        // setupActionbar runs only when that fragment calls back through ActionBarSettings with
        // its ActionBar, so the menus do not exist until then.
        ActionBarFragment abFragment = new ActionBarFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.discussion_actionbar, abFragment);
        ActionBarFragment.ActionBarSettings abSettings = new ActionBarFragment.ActionBarSettings() {
            @Override
            public void setupActionBar() {
                setupActionbar(abFragment.getActionBar());
            }
        };
        abFragment.addActionBarSettings(abSettings);
        ft.addToBackStack(null);
        // Committing while allowing state loss keeps the commit from throwing if the activity has
        // already saved its state.
        ft.commitAllowingStateLoss();

        listView = (PullToRefreshListView) v.findViewById(R.id.list_view);

        emptyView = new EmptyLayout(getActivity());
        tooltip = v.findViewById(R.id.tooltip);

        // The adapters wrap this exact list, so later code must clear and fill it in place rather
        // than assign a new list, or the adapter would keep showing the old one.
        threadsList = new ArrayList<ChatThreadItem>();

        // The adapter is picked from the type here and again when the action bar changes the type.
        if (threadType != THREADS_TYPE_FRIENDS) {
            listAdapter = new ChatPublicChatsListAdapter(getActivity(), threadsList);
        } else {
            listAdapter = new ChatPrivateChatsListAdapter(getActivity(), threadsList);
        }


        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is taken as one ahead of the list index, as if a header row sits before
                // the first thread: clicking position 1 opens threadsList index 0.
                ChatThreadItem item = threadsList.get(position - 1);
                Intent intent = new Intent(getActivity(), ChatThreadDetailActivity.class);
                intent.putExtra("com.melmevel.TopicItem", item);
                getActivity().startActivity(intent);
                // The click is reported for popularity tracking after the detail screen is
                // launched.
                new EumakhApi().popularityTrackClick(EumakhApi.TRACK_TYPE_CHAT, item.id);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            public void onScrollStateChanged(AbsListView list, int state) {
                int lastVisible = list.getLastVisiblePosition();
                // Load-more needs at least one full page and an idle list. With 20 threads and
                // last visible position 12, 20 - 12 = 8 <= 10, so the next page is asked for; at
                // position 5, 15 > 10, nothing happens.
                if (threadsList.size() >= PAGE_SIZE && state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (threadsList.size() - lastVisible <= 10) {
                        Log.d(TAG, "try to load more");
                        startRequestingData(false);
                    }
                }

                // The tooltip shows once, on first launch, when the user scrolls to position 20 or
                // beyond, or, with fewer than 20 threads, reaches the last one. Marking it shown
                // right away keeps later scroll events from showing it again.
                if ((lastVisible >= PAGE_SIZE || (threadsList.size() < PAGE_SIZE && lastVisible == (threadsList.size() - 1)))
                        && SettingsUtils.getInstance().getPrevLaunchTimes() == 0 && !TooltipUtils.getTooltipShowed("tooltip_create_discussion")) {
                    tooltip.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                    tooltip.setVisibility(View.VISIBLE);
                    TooltipUtils.setTooltipShowed("tooltip_create_discussion");
                    // The listener hides the tooltip on the first touch anywhere in
                    // CategoryActivity, then unregisters itself so later touches are left alone.
                    CategoryActivity.getInstance().registerMyOnTouchListener(new CategoryActivity.MyOnTouchListener() {

                        @Override
                        public boolean onTouch(MotionEvent ev) {
                            tooltip.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                            tooltip.setVisibility(View.GONE);
                            CategoryActivity.getInstance().unregisterMyOnTouchListener(this);
                            return true;
                        }
                    });
                }
            }
        });


        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshList();
            }
        });

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                refreshList();
            }
        };
        // The first load is posted 500 ms later on the main thread; by then listView and
        // listAdapter are set, which refreshList requires.
        new Handler().postDelayed(runnable, 500);

        return v;
    }

    private void setupActionbar(ActionBar actionBar) {

        /*
            Setup settings actionbar with Actionbar Widget
         */

        if (actionBar != null) {

            // left action menu (setup ActionbarDrawer)
            actionBar.setupMainMenuToggle();

            ArrayList<String> arrCategoryItems = new ArrayList<String>();
            arrCategoryItems.add(getResources().getString(R.string.chat_latest));
            arrCategoryItems.add(getResources().getString(R.string.chat_mine));
            arrCategoryItems.add(getResources().getString(R.string.chat_friends));

            ActionBarOptions aboCategoryFilter = new ActionBarOptions(arrCategoryItems) {

                // Returning false leaves the selection unaccepted; that happens only for mine or
                // friends without a valid account, and threadType stays as it was.
                @Override
                public boolean onOptionItemSelected(int position) {
                    int previousType = threadType;
                    switch (position) {
                        case THREADS_TYPE_LATEST: // latest
                            if (threadType != THREADS_TYPE_LATEST) {
                                threadType = THREADS_TYPE_LATEST;
                                refreshList();
                            }
                            break;
                        case THREADS_TYPE_MINE: // mine
                            if (UserAccount.getInstance().checkUserAccountValid(getActivity())) {
                                if (threadType != THREADS_TYPE_MINE) {
                                    threadType = THREADS_TYPE_MINE;
                                    refreshList();
                                }
                            } else {
                                return false;
                            }
                            break;
                        case THREADS_TYPE_FRIENDS: // friends
                            if (UserAccount.getInstance().checkUserAccountValid(getActivity())) {
                                if (threadType != THREADS_TYPE_FRIENDS) {
                                    threadType = THREADS_TYPE_FRIENDS;
                                    refreshList();
                                }
                            } else {
                                return false;
                            }
                            break;
                        default:
                            break;
                    }
                    // Only a changed type makes the next response clear the list before items are
                    // added, and picks the adapter for the new type.
                    if (threadType != previousType) {
                        isTypeChanged = true;
                        // refreshList has already started the request before this swap; its
                        // response calls notifyDataSetChanged through the listAdapter field, which
                        // by then holds the new adapter over the same threadsList.
                        listAdapter = threadType != THREADS_TYPE_FRIENDS ? new ChatPublicChatsListAdapter(getActivity(), threadsList)
                                : new ChatPrivateChatsListAdapter(getActivity(), threadsList);
                        listView.setAdapter(listAdapter);
                    }
                    return true;
                }
            };

            actionBar.setActivity(getActivity());
            actionBar.setActionCode(ActionBar.ACTION_TYPE.SHOW_OPTION);
            actionBar.setOptions(aboCategoryFilter);

            actionBar.addActionButton(R.drawable.action__add, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (UserAccount.getInstance().checkUserAccountValid(getActivity())) {
                        Intent intent = new Intent(getActivity(), ChatCreationActivity.class);
                        startActivity(intent);
                    }
                }
            });

            // right Overflow menu
            ArrayList<String> overflowItems = new ArrayList<String>();
            overflowItems.add(getResources().getString(R.string.item_filter_popular));
            overflowItems.add(getResources().getString(R.string.item_filter_latest));
            
            ActionBarOptions overflowOptions = new ActionBarOptions(overflowItems) {

				@Override
				public boolean onOptionItemSelected(int position) {
					
					// update discussion filter if changed
            		updateDiscussionFilter(position);
            		return true;
            		
				}
              
            };
            
            actionBar.setupOverflowMenu(overflowOptions);

        }
    }
    
    /**
     * Position 0 selects popular and 1 latest; any other position keeps the current filter, but
     * the list is still refreshed.
     */
    public void updateDiscussionFilter( int position ) {
    	
    	switch ( position ) {
    	
			case 0: // Popular
				Log.v("DiscussionFilter","show popular discussion");
				discussionFilter = NewsItemCategoryEnum.POPULAR.getString();
			break;
			
			case 1: // Latest
				Log.v("DiscussionFilter","show latest discussion");
				discussionFilter = NewsItemCategoryEnum.LATEST.getString();
			break;
			
			default:
				
				break;
    	}

        refreshList();
    	
    }

    /**
     * Only one request runs at a time; a load-more asked for while loading is dropped, a refresh
     * runs when the running request answers, in place of its result. The flag is reset only in the
     * response handler.
     */
    public void startRequestingData(boolean isRefresh) {
        if (!isThreadsLoading) {
            isThreadsLoading = true;
            loadThreadsData(isRefresh);
        } else if (isRefresh) {
            isRefreshDue = true;
        }
    }

    /**
     * Runs the request on a pool thread and applies the result on the thread that called this
     * method, through a Handler tied to that thread's Looper. It must only be reached through
     * startRequestingData, so that isThreadsLoading is already set.
     */
    private void loadThreadsData(final boolean isRefresh) {

        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                if (message != null) {
                    // A response arriving after the fragment is detached is ignored, but it ends the
                    // load so a later refresh or load-more can run.
                    if (!isAdded()) {
                        // Returning here skips onRefreshComplete and the adapter update, since the
                        // views are no longer in use.
                        isThreadsLoading = false;
                        return;
                    }
                    if (isRefreshDue) {
                        isRefreshDue = false;
                        isThreadsLoading = false;
                        // The refresh restarts with the loading flag cleared first; otherwise
                        // startRequestingData would see a running load and only set isRefreshDue
                        // again.
                        startRequestingData(true);
                        return;
                    }
                    if (threadsList != null && isTypeChanged) {
                        threadsList.clear();
                        isTypeChanged = false;
                    }
                    JSONArray data = (JSONArray) message.obj;
                    if (data != null && data.length() > 0) {
                        Log.d(TAG, "data = " + data);
                        // The old rows are cleared only when the response has data, so a refresh
                        // that returns an empty or null array keeps the previous items on screen
                        // (unless the type changed).
                        if (isRefresh) {
                            threadsList.clear();
                        }
                        for (int i = 0; i < data.length(); i++) {
                            try {
                                threadsList.add(new ChatThreadItem(data.getJSONObject(i)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Reached for every response that is not dropped above, including a null one, so
                // the pull-to-refresh spinner always stops and the next request can start.
                isThreadsLoading = false;
                listView.onRefreshComplete();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        };
        Runnable run = new Runnable() {

            @Override
            public void run() {
                EumakhApi api = new EumakhApi();
                int offset = 0;
                if (!isRefresh) {
                    // Load-more continues from the current row count: with 20 threads loaded it
                    // asks for 20 items starting at offset 20.
                    offset = threadsList.size();
                }
                try {
                    JSONArray chats = null;
                    // threadType and discussionFilter are read on the worker thread when the
                    // request is built, so a type or filter change made while a request runs is
                    // not part of that request.
                    if (threadType == THREADS_TYPE_LATEST) {
                        chats = api.getChats(PAGE_SIZE, offset, discussionFilter);
                    } else if (threadType == THREADS_TYPE_MINE) {
                        chats = api.getMyChats(PAGE_SIZE, offset);
                    } else if (threadType == THREADS_TYPE_FRIENDS) {
                        chats = api.getFriendsChats(PAGE_SIZE, offset);
                    }
                    handler.sendMessage(handler.obtainMessage(0, chats));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed request sends null, which the handler treats as an empty result:
                    // the load ends and the list stays as it was.
                    handler.sendMessage(handler.obtainMessage(0, null));
                }
            }
        };

        ThreadPoolManager.startApiRequestTask(run);
    }

    /**
     * Does nothing before onCreateView has created the list and adapter. Otherwise it sets the
     * empty view for the current type, shows the refresh spinner and asks for the first page.
     */
    public void refreshList() {
        if (listView != null && listAdapter != null) {
            setEmptyLayout();

            listView.setRefreshing();

            startRequestingData(true);
        }
    }

    /**
     * Each type gets its own empty message; only the own-threads view has a button, which opens
     * thread creation once the account is valid.
     */
    private void setEmptyLayout() {
        if (!isAdded()) {
            return;
        }
        switch (threadType) {
            case THREADS_TYPE_LATEST:
                // public chats
                String emptyDiscussionText = getResources().getString(R.string.no_discussion_text);
                emptyView.setupEmptyLayout(emptyDiscussionText, "", R.drawable.emotion_sad, null);
                break;
            case THREADS_TYPE_MINE:
                // my discussion empty view.
                String emptyMyDiscussionText = getResources().getString(R.string.no_discussion_text);
                String emptyMyDiscussionBtnText = getResources().getString(R.string.no_discussion_btn_text);
                emptyView.setupEmptyLayout(emptyMyDiscussionText, emptyMyDiscussionBtnText, R.drawable.emotion_sad, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UserAccount.getInstance().checkUserAccountValid(getActivity())) {
                            Intent intent = new Intent(getActivity(), ChatCreationActivity.class);
                            startActivity(intent);
                        }
                    }
                });
                break;
            case THREADS_TYPE_FRIENDS:
                // private messages
                String emptyFriendsText = getResources().getString(R.string.no_private_msg_text);
                emptyView.setupEmptyLayout(emptyFriendsText, "", R.drawable.emotion_sad, null);
                break;
            default:
                break;
        }
        // The empty view is set again on each refresh, so it follows the current type.
        listView.setEmptyView(emptyView);
    }

    /**
     * The thread is put at the top of the list and shown at once, with no request to the server.
     */
    public void addNewThread(ChatThreadItem item) {
        threadsList.add(0, item);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the first thread with a matching id gets the new last message and reply count; without
     * a match the list stays unchanged apart from a redraw.
     */
    public void updateThread(ChatThreadItem item) {
        for (ChatThreadItem thread : threadsList) {
            if (thread.id.equals(item.id)) {
                thread.lastMessage = item.lastMessage;
                thread.replyCount = item.replyCount;
                break;
            }
        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }
}
