/*
 * Builds a custom header bar that inflates its layout in the XML constructor and is then set up by
 * calls. setActionCode records one feature and updates flags and visibility, and setOptions wires
 * that feature's clicks by switching on the stored code, so each feature needs setActionCode
 * before setOptions. Option, overflow and filter lists are overlays inflated into the activity's
 * content view and hidden until toggled, so setActivity must come first. Option and overflow picks
 * go to ActionBarOptions, and search events go to ActionBarSearch. destroyOptionList closes
 * whatever overlay or search view is open.
 */
package com.melmevel.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.adapters.ActionbarOptionItemAdapter;
import com.melmevel.adapters.ActionbarOverflowItemAdapter;
import com.melmevel.fragments.CategoryFlipFragment;
import com.melmevel.fragments.ChatThreadsListFragment;
import com.melmevel.utils.FeatureUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActionBar extends RelativeLayout {

	/**
	 * Each code matches a case label in setActionCode and setOptions. MENU_TOGGLE (0) has no case
	 * in either, so passing it only overwrites actionCode.
	 */
	public enum ACTION_TYPE {

		MENU_TOGGLE("menu_toggle", 0),
		SHOW_OPTION("show_option", 1),
		SHOW_SEARCH("show_search", 2),
		SHOW_SEARCH_FILTER("show_search_filter", 3),
		SHOW_OVERFLOW("show_overflow", 4),
		SHOW_TITLE("show_title", 5),
		SHOW_VIEW_BOARD("show_view_board", 6);

		private String sTypeName;
		private int iTypeCode;

		ACTION_TYPE(String type, int code) {
			sTypeName = type;
			iTypeCode = code;
		}

		public int getActionCode() {
			return iTypeCode;
		}

		@Override public String toString() {
			return sTypeName;
		}
	}

	/**
	 * The constructor's context, used for inflating the overlays and loading their fade
	 * animations.
	 */
	private Context context;

	private LinearLayout mMenuToggle;
	private ImageView mMenuIcon;
	private TextView mViewCounter;
	private RelativeLayout mOptionsLayout;
	private TextView mOptionName;
	private ListView mOptionList;
	private RelativeLayout mOptionListLayout;
	private LinearLayout mTitleLayout;
	private ImageView mTitleIcon;
	private TextView mTitle;

	//For search feature +
	private LinearLayout mSearchLayout;
	private ImageView mSearchImage;
	private EditText mSearchTerm;
	private ImageButton mSearchFilter;
	private TextView mSearchCancel;
	private RelativeLayout mFilterListLayout;
	private ListView mFilterList;
	private boolean isSearching = false;
	private ActionBarSearch mSearch = null;
	//For search feature

	//For overflow feature +
	private ImageView mOverflowImage;
	private RelativeLayout mOverflowListLayout;
	private ListView mOverflowList;
	//For overflow feature

	//Action Buttons layout
	private LinearLayout mActionButtonsArea;

	/**
	 * Index of the last option row whose selection the ActionBarOptions accepted. It is re-checked
	 * after every row click, so a rejected pick leaves the earlier row checked.
	 */
	private int optionSelectedPosition;
	private View contextView;
	/**
	 * Filter and overflow row views currently tinted as highlighted, kept so the previous row can
	 * be reset when another is tapped.
	 */
	private View filterSelectedView;
	private View overflowSelectedView;
	private Activity parentActivity;
	private String actionbarTitle;
	/**
	 * Filter id chosen in the filter list. It stays null until a filter row is tapped and is reset
	 * to "" when the search view closes.
	 */
	private String sFilterType;
	private Drawable actionbarIcon;
	/**
	 * Feature flags set by setActionCode. setOptions wires a feature only when its flag is true.
	 */
	private boolean showOption;
	private boolean showSearch;
	private boolean showOverflow;
	private boolean showSearchFilter;
	/**
	 * Code of the most recent setActionCode call. Each call overwrites it, so setOptions always
	 * acts on the last feature set.
	 */
	private int actionCode;

	/**
	 * Inflates nothing and looks up no child views, so every child-view field stays null on an
	 * instance built this way.
	 */
	public ActionBar(Activity context) {
		super(context);
		this.context = context;
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// With attachToRoot true, inflate returns the root, so contextView is this bar and the
		// lookups below search its new children.
		contextView = LayoutInflater.from(context).inflate(R.layout.actionbar, this,true);
		mMenuToggle = (LinearLayout) contextView.findViewById(R.id.actionbarToggle);
		mMenuIcon = (ImageView) contextView.findViewById(R.id.pagerMainMenuIcon);
		mViewCounter = (TextView) contextView.findViewById(R.id.actionbarViewCounter);
		mOptionsLayout = (RelativeLayout)contextView.findViewById(R.id.actionbarOptions);
		mOptionName = (TextView)contextView.findViewById(R.id.actionbarOptionName);
		mTitleLayout = (LinearLayout)contextView.findViewById(R.id.actionbarTitleLayout);
		mTitleIcon = (ImageView)contextView.findViewById(R.id.actionbarTitleIcon);
		mTitle = (TextView)contextView.findViewById(R.id.actionbarTitle);
		mSearchLayout = (LinearLayout)contextView.findViewById(R.id.actionbarSearchView);
		mSearchImage = (ImageView)contextView.findViewById(R.id.actionbarSearchImage);
		mOverflowImage = (ImageView)contextView.findViewById(R.id.actionbarOverflowImage);
		mActionButtonsArea = (LinearLayout)contextView.findViewById(R.id.actionbarActionButtonsArea);
	}

	/**
	 * Must be called before any list is built, because setOptionList, setOverflowList and
	 * setSearchFilter(ArrayList) add their overlays to this activity's content view.
	 */
	public void setActivity(FragmentActivity activity) {
		parentActivity = activity;
	}

	public void setTitle(String title) {
		actionbarTitle = title;
	}

	public void setTitle(String title, Drawable drawable) {
		actionbarTitle = title;
		actionbarIcon = drawable;
	}

	public void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setOption( boolean isOption ) {
		showOption = isOption;
	}

	public void setSearch( boolean isSearch ) {
		showSearch = isSearch;
	}

	public void setOverflow( boolean isOverflow ) {
		showOverflow = isOverflow;
	}

	/**
	 * Enabling several features takes one call per feature, each followed by its setOptions call,
	 * because actionCode keeps only the latest code.
	 */
	public void setActionCode(ACTION_TYPE type) {
		actionCode = type.getActionCode();

		switch ( actionCode ) {

		case 1:	//SHOW_OPTION
			setOption(true);
			displayOptionView(true);
			break;

		case 2: //SHOW_SEARCH
			setSearch(true);
			showSearchButton(true);
			break;

		case 3:	//SHOW_SEARCH_FILTER
			// Only sets the flag; the filter overlay is built later by setSearch(ActionBarSearch),
			// which checks this flag.
			setSearchFilter(true);
			break;

		case 4:	//SHOW_OVERFLOW
			setOverflow(true);
			showOverflowButton(true);
			break;

		case 5:	//SHOW_TITLE
			// Title and icon must be set before this call; a null icon keeps whatever drawable the
			// layout already shows.
			mTitle.setText(actionbarTitle);
			if ( actionbarIcon != null ) {
				mTitleIcon.setImageDrawable(actionbarIcon);
			}
			displayOptionView(false);
			break;
			
		case 6: //SHOW_VIEW_BOARD
			showViewBoard(true);
			break;
        }
	}

	public void setOptions(final ActionBarOptions options) {
		switch( actionCode ) {
		case 1: //SHOW_OPTION
			if ( showOption ) {
				// Null options or a null list builds nothing and adds no click listener. An empty
				// list throws IndexOutOfBoundsException at get(0).
				if ( options != null && options.getOptions() != null ) {
					setOptionList(options);
					mOptionName.setText(options.getOptions().get(0));
					mOptionsLayout.setOnClickListener(new OnClickListener() {
						@Override public void onClick(View view) {
							// Clicks are ignored while a category or chat thread load is running.
							// When the category fragment has no instance the list opens without
							// checking the chat fragment; a chat fragment with no instance is not
							// loading.
							if ( CategoryFlipFragment.getInstance() == null ||
									(!CategoryFlipFragment.getInstance().isLoading ) &&
									(ChatThreadsListFragment.getInstance() == null || !ChatThreadsListFragment.getInstance().isThreadsLoading) ) {
								displayOptionList();
							}
						}
					});
				}
			}
			break;

		case 2:	//SHOW_SEARCH
			if ( showSearch ) {
				mSearchImage.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						if (CategoryFlipFragment.getInstance() == null || !CategoryFlipFragment.getInstance().isLoading) {
							displaySearchController(true);
						}
					}
				});
			}
			break;

		case 3:	//SHOW_SEARCH_FILTER
			break;

		case 4:	//SHOW_OVERFLOW
			if ( showOverflow ) {
				// Null options builds no overlay but the listener is still set;
				// displayOverflowList then does nothing because mOverflowListLayout is null.
				setOverflowList(options);
				mOverflowImage.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View view) {
						// A fragment with no instance is not loading.
						if ((CategoryFlipFragment.getInstance() == null || !CategoryFlipFragment.getInstance().isLoading)
								&& (ChatThreadsListFragment.getInstance() == null || !ChatThreadsListFragment.getInstance().isThreadsLoading)) {
							displayOverflowList();
						}
					}
				});
			}
			break;

		case 5:	//SHOW_TITLE
			// Reapplies the title, so a title changed after setActionCode(SHOW_TITLE) appears
			// here.
			mTitle.setText(actionbarTitle);
			if ( actionbarIcon != null ) {
				mTitleIcon.setImageDrawable(actionbarIcon);
			}
			break;
		}
	}

	/**
	 * The overlay is placed in android.R.id.content so it draws above the activity's own views.
	 * Tapping its backdrop hides it.
	 */
	private void setOptionList(final ActionBarOptions options) {

		if ( options != null ) {
			ViewGroup vg = (ViewGroup)parentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View optionLayout = inflater.inflate( R.layout.actionbar_option_list, null );
			mOptionListLayout = (RelativeLayout)optionLayout.findViewById(R.id.optionLayout);
			mOptionListLayout.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View view) {
					mOptionListLayout.setVisibility(View.GONE);
				}
			});
			
			mOptionList = (ListView)optionLayout.findViewById(R.id.optionList);
			
			mOptionList.setAdapter(new ActionbarOptionItemAdapter(options.getOptions(), context));
			mOptionList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Only an accepted pick moves optionSelectedPosition and the label. Example:
					// row 0 accepted, user taps 2, callback returns false, so row 0 is checked
					// again and the label keeps row 0's text. In every case the overlay then
					// toggles closed, since it was open to be tapped.
					if ( options.onOptionItemSelected(position) == true ) {
						optionSelectedPosition = position;
						mOptionName.setText(parent.getItemAtPosition(position).toString());
					}

					mOptionList.setItemChecked(optionSelectedPosition,true);
					displayOptionList();
				}
			});
			mOptionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Starts with row 0 checked, matching the label set from get(0) in setOptions.
			optionSelectedPosition = 0;
			mOptionList.setItemChecked(optionSelectedPosition,true);
			vg.addView(mOptionListLayout);
			// Added hidden, so the first displayOptionList call opens it.
			mOptionListLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * FeatureUtils returns "" for an index it has no name for, and then nothing changes.
	 * optionSelectedPosition is not updated here.
	 */
	public void updateOptionFilterSelected(int idx) {
		String name = FeatureUtils.getFilterItemByName(context, idx);
		if ( !name.equals("") ) {
			mOptionList.setItemChecked(idx, true);
			mOptionName.setText(name);
		}
	}

	private void unhighlightCurrentRow(View rowView) {
		if ( rowView != null ) {
			TextView textView = (TextView)rowView.findViewById(R.id.actionbar_option_text);
			textView.setTextColor(getResources().getColor(R.color.actionbar_spinner_unhighlight));
		}
	}

	private void highlightCurrentRow(View rowView) {
		if ( rowView != null ) {
			TextView textView = (TextView)rowView.findViewById(R.id.actionbar_option_text);
			textView.setTextColor(getResources().getColor(R.color.actionbar_spinner_highlight));
		}
	}
	
	/**
	 * Toggles the overlay. Opening it also hides the overflow overlay, so at most one of the two
	 * is open at a time.
	 */
	private void displayOptionList() {
		if ( mOptionListLayout != null ) {
			if ( mOptionListLayout.getVisibility() == View.VISIBLE ) {
				mOptionListLayout.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
				mOptionListLayout.setVisibility(View.GONE);
			}
			else {
				mOptionListLayout.setVisibility(View.VISIBLE);
				if ( mOverflowListLayout != null )
					mOverflowListLayout.setVisibility(View.GONE);
				mOptionListLayout.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
			}
		}
	}

	/**
	 * Same pattern as setOptionList but for overflow entries; row highlighting follows the tapped
	 * row view rather than the checked position.
	 */
	private void setOverflowList(final ActionBarOptions options) {

		if ( options != null ) {
			ViewGroup vg = (ViewGroup)parentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View overflowLayout = inflater.inflate( R.layout.actionbar_overflow_list, null );
			mOverflowListLayout = (RelativeLayout)overflowLayout.findViewById(R.id.overflowLayout);
			mOverflowListLayout.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View view) {
					mOverflowListLayout.setVisibility(View.GONE);
				}
			});
			
			mOverflowList = (ListView)overflowLayout.findViewById(R.id.overflowList);
			
			mOverflowList.setAdapter(new ActionbarOverflowItemAdapter(options.getOptions(), context));
			mOverflowList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The highlight moves only when the pick is accepted; tapping the highlighted
					// row again keeps it tinted. The overlay closes either way.
					if ( options.onOptionItemSelected(position) == true ) {
						if ( overflowSelectedView != null && overflowSelectedView != view ) {
							unhighlightOverflowCurrentRow(overflowSelectedView);
						}
		                overflowSelectedView = view;
		                highlightOverflowCurrentRow(overflowSelectedView);
					}

					displayOverflowList();
				}
			});
			mOverflowList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mOverflowList.setItemChecked(0,true);
			vg.addView(mOverflowListLayout);
			mOverflowListLayout.setVisibility(View.GONE);
		}
	}

	private void unhighlightOverflowCurrentRow(View rowView) {
		if ( rowView != null ) {
			TextView textView = (TextView)rowView.findViewById(R.id.actionbar_overflow_text);
			textView.setTextColor(getResources().getColor(R.color.actionbar_spinner_unhighlight));
		}
	}

	private void highlightOverflowCurrentRow(View rowView) {
		if ( rowView != null ) {
			TextView textView = (TextView)rowView.findViewById(R.id.actionbar_overflow_text);
			textView.setTextColor(getResources().getColor(R.color.actionbar_spinner_highlight));
		}
	}

	/**
	 * Mirror of displayOptionList: opening the overflow overlay hides the option overlay.
	 */
	private void displayOverflowList() {
		if ( mOverflowListLayout != null ) {
			if ( mOverflowListLayout.getVisibility() == View.VISIBLE ) {
				mOverflowListLayout.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
				mOverflowListLayout.setVisibility(View.GONE);
			}
			else {
				mOverflowListLayout.setVisibility(View.VISIBLE);
				if ( mOptionListLayout != null )
					mOptionListLayout.setVisibility(View.GONE);
				mOverflowListLayout.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
			}
		}
	}

	public void setSearchFilter( boolean isFilter ) {
		showSearchFilter = isFilter;
	}

	/**
	 * Call after setActionCode(SHOW_SEARCH_FILTER) if a filter list is wanted, and after the
	 * option list is built, since the cancel button clicks mOptionList.
	 */
	public void setSearch(ActionBarSearch search) {
		mSearch = search;
		mSearchTerm = (EditText)contextView.findViewById(R.id.editSearch);
		mSearchTerm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search key is handled; other actions return false and keep
				// their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					//Handle search action when soft keyboard search is pressed
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mSearch.onSearchClick();
					isSearching = true;
					handled = true;
				}    
				return handled;
			}                          
		});

		mSearchTerm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, final boolean hasFocus) {
				// The keyboard call runs 200 ms after the focus change and acts on the focus state
				// captured when the change happened.
				mSearchTerm.postDelayed(new Runnable() {
					public void run() {
						InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (hasFocus) {
							keyboard.showSoftInput(mSearchTerm, 0);
						} else {
							keyboard.hideSoftInputFromWindow(mSearchTerm.getWindowToken(), 0);
						}
					}
				},200);

			}
		});

		//auto search half a second after keyword input +
		mSearchTerm.addTextChangedListener(
				new TextWatcher() {
					// Each keystroke cancels the pending timer and starts a new one, so a search
					// runs only after 500 ms without typing. Timer tasks run on a background
					// thread, so the search is posted to the UI thread. Clearing the field
					// schedules nothing and leaves any pending search running.
					private Timer timer=new Timer();
					private final long delayInMillis = 500;

					@Override
					public void afterTextChanged(final Editable s) {
						if ( s.length() > 0 ) {
							timer.cancel();
							timer = new Timer();
							timer.schedule(
									new TimerTask() {
										@Override
										public void run() {
											post(new Runnable() {
												public void run() {
													mSearch.onSearchClick();
													isSearching = true;
												}
											});
										}
									}, delayInMillis
									);
						}
					}

					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				}
				);
		//auto search half a second after keyword input -

		if ( showSearchFilter ) {
			setSearchFilter(mSearch.getFilters());
			mSearchFilter = (ImageButton)contextView.findViewById(R.id.buttonFilter);
			mSearchFilter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					displaySearchFilter();
				}
			});
		}

		mSearchCancel = (TextView)contextView.findViewById(R.id.buttonCancel);
		mSearchCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs option row 0's click handler with a new row view, so
				// onOptionItemSelected(0) may reset the label. That handler's displayOptionList
				// opens the hidden overlay and the next call closes it, leaving it hidden.
				mOptionList.performItemClick(
						mOptionList.getAdapter().getView(0, null, null),
						0, mOptionList.getAdapter().getItemId(0));
				displayOptionList();
				// Restores the buttons and option view and closes the search view, which calls
				// onSearchCancelClick.
				displaySearchController(false);
				isSearching = false;
			}
		});
	}

	/**
	 * True once any search has fired. Only the cancel button sets it back to false; closing the
	 * search view by other paths leaves it unchanged.
	 */
	public boolean checkIsSearching() {
		return isSearching;
	}

	/**
	 * Reuses the option list layout for the filters. Null filters builds nothing, and
	 * displaySearchFilter then does nothing.
	 */
	public void setSearchFilter(ArrayList<String> filters) {
		if ( filters != null ) {
			ViewGroup vg = (ViewGroup)parentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View optionLayout = inflater.inflate( R.layout.actionbar_option_list, null );
			mFilterListLayout = (RelativeLayout)optionLayout.findViewById(R.id.optionLayout);
			mFilterListLayout.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View view) {
					mFilterListLayout.setVisibility(View.GONE);
				}
			});

			mFilterList = (ListView)optionLayout.findViewById(R.id.optionList);

			mFilterList.setAdapter(new ActionbarOptionItemAdapter(filters, context));
			mFilterList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if ( filterSelectedView != null && filterSelectedView != view ) {
						unhighlightCurrentRow(filterSelectedView);
					}

					filterSelectedView = view;
					highlightCurrentRow(filterSelectedView);

					// The filter id comes from the row position through FeatureUtils, not from the
					// row's label text.
					sFilterType = FeatureUtils.getFilterItemById(context, position);

					displaySearchFilter();

					// A filter change searches again only when there is typed text; with an empty
					// field it only stores the filter.
					if ( mSearchTerm.length() > 0 ) {
						mSearch.onSearchClick();
						isSearching = true;
					}
				}
			});
			mFilterList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mFilterList.setItemChecked(0,true);
			vg.addView(mFilterListLayout);
			mFilterListLayout.setVisibility(View.GONE);
		}
	}

	public String getFilter() {
		return sFilterType;
	}

	/**
	 * Toggles only the filter overlay; unlike the option and overflow lists it does not close the
	 * others.
	 */
	public void displaySearchFilter() {
		if ( mFilterListLayout != null ) {
			if ( mFilterListLayout.getVisibility() == View.VISIBLE ) {
				mFilterListLayout.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
				mFilterListLayout.setVisibility(View.GONE);
			}
			else {
				mFilterListLayout.setVisibility(View.VISIBLE);
				mFilterListLayout.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
			}
		}
	}

	public void showViewBoard(boolean isShow) {
		if ( isShow ) {
			mViewCounter.setVisibility(View.VISIBLE);
		} else {
			mViewCounter.setVisibility(View.GONE);
		}
	}
	
	public void showOverflowButton(boolean isShow) {
		if ( isShow ) {
			mOverflowImage.setVisibility(View.VISIBLE);
		} else {
			mOverflowImage.setVisibility(View.GONE);
		}
	}

	public void showSearchButton(boolean isShow) {
		if ( isShow ) {
			mSearchImage.setVisibility(View.VISIBLE);
		} else {
			mSearchImage.setVisibility(View.GONE);
		}
	}

	public void displaySearchView(boolean isDisplay) {
		if ( isDisplay ) {
			mSearchLayout.setVisibility(View.VISIBLE);
		} else {
			// Acts only when the search view is open, so cancel callbacks fire once per close.
			// Clearing the text triggers the TextWatcher, which schedules nothing for an empty
			// field.
			if ( mSearchLayout.getVisibility() == View.VISIBLE ) {
				mSearchTerm.setText("");
				sFilterType = "";

				if ( filterSelectedView != null ) {
					unhighlightCurrentRow(filterSelectedView);
				}

				mSearchLayout.setVisibility(View.GONE);
				mFilterListLayout.setVisibility(View.GONE);
				mSearch.onSearchCancelClick();
			}
		}
	}

	/**
	 * true shows the option selector when options are enabled, otherwise the title. false hides
	 * the selector and its overlay when options are enabled, otherwise shows the title.
	 */
	private void displayOptionView(boolean isDisplay) {
		if ( isDisplay ) {
			if ( showOption ) {
				mTitleLayout.setVisibility(View.GONE);
				mOptionsLayout.setVisibility(View.VISIBLE);
			} else {
				mTitleLayout.setVisibility(View.VISIBLE);
				mOptionsLayout.setVisibility(View.GONE);
			}
		} else {
			if ( showOption ) {
				mOptionListLayout.setVisibility(View.GONE);
				mOptionsLayout.setVisibility(View.GONE);
			} else {
				mTitleLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Both branches make the same calls with the flag flipped. Opening hides the overflow and
	 * search buttons and the option area, then shows the search view. Closing shows both buttons
	 * whether or not those features were enabled.
	 */
	public void displaySearchController(boolean isDisplay) {
		if ( isDisplay ) {
			showOverflowButton(!isDisplay);
			showSearchButton(!isDisplay);
			displayOptionView(!isDisplay);
			displaySearchView(isDisplay);
		} else {
			showOverflowButton(!isDisplay);
			showSearchButton(!isDisplay);
			displayOptionView(!isDisplay);
			displaySearchView(isDisplay);
		}
	}

	/**
	 * Buttons are appended in call order; the method returns true every time.
	 */
	public boolean addActionButton(int drawableResId, View.OnClickListener onClickListener) {
		ImageButton bt = (ImageButton) LayoutInflater.from(context).inflate(R.layout.action_bar_action_button, null);
		bt.setImageResource(drawableResId);
		bt.setOnClickListener(onClickListener);
		mActionButtonsArea.addView(bt);
		return true;
	}
	
	@SuppressLint("NewApi")
	public boolean setBackButton(View.OnClickListener onClickListener) {
		// Replaces the menu icon and puts the listener on the icon itself; the listener set on
		// mMenuToggle by setupMainMenuToggle is not removed.
		mMenuIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_previous_item));
		mMenuIcon.setOnClickListener(onClickListener);
		return true;
	}

	public void setupViewCounter(int count) {
		mViewCounter.setText(String.valueOf(count));
	}

	public void updateUnviewCount(int updateCnt) {
		// Parses the counter's current text, so setupViewCounter must have set a number first. The
		// result is clamped at zero: text "5" with updateCnt 8 gives -3, shown as 0.
		int nowCnt = Integer.parseInt((String) mViewCounter.getText());
		int newCnt = nowCnt - updateCnt;

		if ( newCnt <= 0 ) {
			newCnt = 0;
		}

		mViewCounter.setText(String.valueOf(newCnt));
	}

	/**
	 * Closes each open overlay and the search view and returns true if anything was closed. An
	 * open filter overlay is hidden only through the search view's close path.
	 */
	public boolean destroyOptionList() {
		boolean isDestroy = false;
		
		if ( mOptionListLayout != null && mOptionListLayout.getVisibility() == View.VISIBLE ) {
			mOptionListLayout.setVisibility(View.GONE);
			isDestroy = true;
		}
		
		if ( mSearchLayout != null && mSearchLayout.getVisibility() == View.VISIBLE ) {
			displaySearchController(false);
			isDestroy = true;
		}

		if ( mOverflowListLayout != null && mOverflowListLayout.getVisibility() == View.VISIBLE ) {
			mOverflowListLayout.setVisibility(View.GONE);
			isDestroy = true;
		}

		return isDestroy;
	}

	/**
	 * Runs the two calls in the order setOptions needs and leaves actionCode at SHOW_OVERFLOW.
	 */
	public void setupOverflowMenu(ActionBarOptions overflowOptions) {
		this.setActionCode(ACTION_TYPE.SHOW_OVERFLOW);		
		this.setOptions(overflowOptions);
	}

	public void setupMainMenuToggle() {
		mMenuToggle.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Closes open overlays before the main menu toggles;
				// CategoryActivity.getInstance() must be non-null at that point.
				destroy();
				CategoryActivity.getInstance().toggleMainMenu();
			}
		});
	}

	public boolean destroy() {
		return destroyOptionList();
	}
}
