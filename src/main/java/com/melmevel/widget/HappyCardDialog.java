/*
 * Builds and shows a greeting-card AlertDialog whose text and image come from one of four card
 * sets, parsed from raw XML resources when the object is built. execute() reads shared preferences
 * and goes on only when the stored show date is more than a day old. It then picks a set from the
 * signup date, the days since the last show and a stored consecutive-day level, and saves today as
 * the new show date. Next it fills the text placeholders and starts the image download into the
 * inflated layout, so setLayout must come first. executeBye instead shows a farewell card with a
 * local drawable and finishes the activity when the card is closed or Back is pressed.
 */
package com.melmevel.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.content.res.Resources.NotFoundException;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.utils.BitmapUtils;
import com.melmevel.utils.HappyCardDownloadImagesUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HappyCardDialog {
	
	public static final String SHARE_BUTTON_FB = "share_button_facebook";
	
	/**
	 * Set picked by setDiffDateMessage; initMessage and initDownloader use the same random index
	 * into it, so the text and image shown always come from one CardItem.
	 */
	private ArrayList<CardItem> currentCard = new ArrayList<CardItem>();
	/** firstday: register; secondday: second login; thridday: several login; moreday: no login without limits **/
	public String currentCardType = null;
	/**
	 * Seconds in one day; getTimeDiff returns seconds, so both the one-day test and the day count
	 * divide or compare by this.
	 */
	private static final int FULL_ONEDAY_TIME = 86400;
	/**
	 * Placeholders in card text that initMessage replaces; any not replaced stay in the text as
	 * written.
	 */
	private static final String FIRST_NAME = "[First_Name]";
	private static final String NUM_DAYS_NO_SHOW = "[Number_of_Days_No_Show]";
	private static final String NUM_DAYS_SHOW = "[Number_of_Days_Show_Up]";
	/**
	 * Base for card image URLs; the constructor appends the channel id resource and a slash, and
	 * initDownloader appends the encoded image name.
	 */
	private static final String STATIC_URL = "https://s3.amazonaws.com/static.cards.example/images/happy_cards/";
	/**
	 * initMessage puts one of these, chosen at random, in place of the first-name placeholder.
	 */
	private String[] userName = {"Sweetheart", "Honey", "Darling"};
	/**
	 * Order matters: the constructor reads index 0 into firstday, 1 into secondday, 2 into
	 * thirdday and 3 into moreday.
	 */
	private int[] xmls = {R.raw.happycard_firstday, R.raw.happycard_secondday, R.raw.happycard_thridday, R.raw.happycard_moreday};
	private String messageBye = "Bye bye! See you again tomorrow! <3";
	
	/**
	 * Drawable resource ids for the farewell card; executeBye picks one at random.
	 */
	private TypedArray byebyeImages;

	/**
	 * Farewell bitmap, kept in a field so the dismiss listener can recycle it.
	 */
	private Bitmap bitmap;
	private ArrayList<CardItem> firstday = new ArrayList<CardItem>();
	private ArrayList<CardItem> secondday = new ArrayList<CardItem>();
	private ArrayList<CardItem> thirdday = new ArrayList<CardItem>();
	private ArrayList<CardItem> moreday = new ArrayList<CardItem>();
	/** 0 -- firstday, 1 -- secondday, 2 or above -- thridday **/
	private int happyCardLevel = 0;
	/** day interval between current visiting day and last showed card day, 1 -- consecutive days **/
	private int daysInterval = 0;
	
	/** Global variables **/
	private String imageDirUrl;
	private Activity activity;	
	private AlertDialog.Builder builder;
	private View builderView;
	/** show, dismiss dialog **/
	public Dialog dialog;
	
	/**
	 * Parses the four sets in order. A failure only prints the stack trace: sets parsed before it
	 * keep their items, and the failing set and those after it keep their empty initial lists.
	 */
	public HappyCardDialog(Activity activity) {
		this.activity = activity;
		builder = new AlertDialog.Builder(this.activity);

		try {
			firstday = parseCardItemsXML(xmls[0]);
			secondday = parseCardItemsXML(xmls[1]);
			thirdday = parseCardItemsXML(xmls[2]);
			moreday = parseCardItemsXML(xmls[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		imageDirUrl = STATIC_URL + this.activity.getString(R.string.eumakh_channel_id) + "/";
		
		byebyeImages = activity.getResources().obtainTypedArray(R.array.byebye_images);
		
	}

	/** helper functions **/
	
	private ArrayList<CardItem> parseCardItemsXML(int xml) throws ParserConfigurationException, NotFoundException, SAXException, IOException {
		// Each <element> node becomes one CardItem built from its direct children named image_url
		// and text. A missing child leaves that field null, and a repeated child overwrites the
		// earlier value.
		DocumentBuilderFactory DOMfactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder DOMbuilder = DOMfactory.newDocumentBuilder();
		Document doc = DOMbuilder.parse(activity.getResources().openRawResource(xml));

		ArrayList<CardItem> cardItems = new ArrayList<CardItem>();
		final NodeList elements = doc.getElementsByTagName("element");
		
				
		for (int i = 0; i < elements.getLength(); i++) {
			Log.d("happy", "in loop");
			NodeList element = elements.item(i).getChildNodes();
			String image_url = null;
			String text = null;
			
			for (int n = 0; n < element.getLength(); n++) {
				final Node node = element.item(n);
				final String tag = node.getNodeName();
				
				if (tag.equals("image_url")) {
					image_url = node.getTextContent();
				}
				
				if (tag.equals("text")) {
					text = node.getTextContent();
				}
			}
						
			final CardItem cardItem;
			if (text == null) {
				cardItem = new CardItem(image_url, null);
			} else {
				cardItem = new CardItem(image_url, text);
			}
			
			cardItems.add(cardItem);
		}
		
		Log.d("happy", "num: " + cardItems.size());
		return cardItems;
	}
	
	/**
	 * Sets the builder's message, which reaches only a dialog that createDialog has not yet built.
	 */
	public void setOption(final String message) {
		builder.setMessage(message);
	}

	/**
	 * For multiple buttons on dialog, dynamic change text and onClickListener
	 * @param text - string
	 * @param handler - listener
	 * @param id - button id, defined in layout
	 */
	public void setShareButton(final String text, final OnClickListener handler, int id) {
		// Does nothing before setLayout has inflated builderView; id must name a Button in that
		// layout.
		if (builderView != null) {
			Button button = (Button) builderView.findViewById(id);
			button.setText(text);
			button.setOnClickListener(handler);
		}
	}
	
	/**
	 * Makes the share button dismiss the dialog, but only if the dialog is still showing; does
	 * nothing without an inflated layout.
	 */
	public void setCloseButton() {
		if (builderView != null) {
			Button button = (Button) builderView.findViewById(R.id.happy_card_shareButton);
			button.setText(R.string.happy_card_close);
			
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
		}
	}
	
	/**
	 * Hides the share button; unlike the other setters it does not check builderView, so setLayout
	 * must run first.
	 */
	public void setSingleButton(final String text, final OnClickListener handler) {
		Button button = (Button) builderView.findViewById(R.id.happy_card_shareButton);
		button.setVisibility(View.GONE);
	}

	/**
	 * Must run before the first createDialog, because the builder applies this view only when it
	 * creates the dialog.
	 */
	public void setLayout(int layoutResId) {
		builderView = activity.getLayoutInflater().inflate(layoutResId, null);
		builder.setView(builderView);
	}

	/**
	 * Example: with happyCardLevel 3 the show-up placeholder becomes "4 days". Level 1 leaves it
	 * untouched. The no-show placeholder is filled only when daysInterval is above 1, which
	 * happens only for the moreday set.
	 */
	public void initMessage(int random) {
		TextView textView = (TextView) builderView.findViewById(R.id.happy_card_textView);
		String text = currentCard.get(random).text;
		
		// format
		text = text.replace(FIRST_NAME, userName[(int) (Math.random()*3)]);
		
		if (happyCardLevel > 1) {
			text = text.replace(NUM_DAYS_SHOW, (happyCardLevel + 1) + " days");
		}
		
		if (daysInterval > 1) {
			text = text.replace(NUM_DAYS_NO_SHOW, daysInterval + " days");
		}
		
		textView.setText(text);
	}
	
	/**
	 * Hands the layout, view ids, card type and dialog to the downloader, then starts it on the
	 * card's URL. The image name is URI-encoded so reserved characters are escaped. The dialog
	 * must already exist, which is why execute calls createDialog first.
	 */
	public void initDownloader(int random) {
		HappyCardDownloadImagesUtil downloader = new HappyCardDownloadImagesUtil(builderView);
		
		downloader.setImageId(R.id.happy_card_image);
		downloader.setMaskId(R.id.loadingPanel);
		downloader.setCardType(currentCardType);
		downloader.setDialog(dialog);
		
		downloader.execute(imageDirUrl +Uri.encode(currentCard.get(random).image_url));
	}

	/**
	 * A missing key falls back to a fixed early default date, so on a first run the last show
	 * counts as long past. An unparsable value falls back to the current time. Parsed values mark
	 * local midnight of that day.
	 */
	private Date getUserPreferenceDate(String key) {
		String format = "yyyy-MM-dd";
		final SharedPreferences prefs = activity.getSharedPreferences(EumakhApplication.getContext()
				.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
		String d = prefs.getString(key, "2011-01-01");
		
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date date;
		try {
			date = sdf.parse(d);
		} catch (Exception e) {
			date = new Date();
		}
		
		return date;
	}
	
	/**
	 * Called inside isShowed()
	 * Determine what kind of message should show in happy card
	 */
	private void setDiffDateMessage(Date showedHappyInDate) {
		// firstday
		Date userSignupDate = getUserPreferenceDate("userSignupDate");
		// Seconds from signup to last show; negative when the last show came before signup.
		Long diff = getTimeDiff(showedHappyInDate, userSignupDate);
		Log.d("Happy", "dialog: signup " + userSignupDate);
		Log.d("Happy", "dialog: showedDate " + showedHappyInDate);
		Log.d("Happy", "dialog: timeDiff " + diff);
		// The first-day set is chosen when the last show is more than a day before signup. On a
		// first run the default early date gives a large negative diff, so this set is picked.
		// Once today is saved as the show date, diff is no longer below minus one day.
		if (compareTime(diff)) {
			currentCard = firstday;
			currentCardType = "firstday";
			return;
		}
		
		// other days
		Date currentDate = new Date();
		// Whole days between the last show and now, truncated. Example: last shown yesterday
		// (midnight) and now 15:00 gives 140400 s, 1 day, so the visit counts as consecutive. Two
		// days ago gives 226800 s, 2 days, so the moreday set is chosen.
		daysInterval = (int) Math.abs(getTimeDiff(showedHappyInDate, currentDate) / FULL_ONEDAY_TIME);
		if (daysInterval <= 1) {
			// consecutive show
			happyCardLevel = getHappyCardLevel() + 1;
			switch (happyCardLevel) {
			case 1:
				currentCard = secondday;
				currentCardType = "secondday";
				break;
			default:
				currentCard = thirdday;
				currentCardType = "thirdday";
				break;
			}
			Log.d("Happy", "dialog, level " + happyCardLevel);
			setHappyCardLevel(happyCardLevel);
		}
		else {
			// reset level if long non show time
			happyCardLevel = 0;
			setHappyCardLevel(happyCardLevel);
			currentCard = moreday;
			currentCardType = "moreday";
		}
	}
	
	/**
	 * Stores only the day, so the time is dropped and later reads give local midnight.
	 */
	private void setShowedDate(Date showedInDate) {
		final SharedPreferences prefs = activity.getSharedPreferences(
				EumakhApplication.getContext().getString(R.string.preference_file_name),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		editor.putString("showedHappyInDate", sdf.format(showedInDate));
		editor.commit();
	}
	
	/**
	 * Stores the string as given; it must parse as yyyy-MM-dd, or getUserPreferenceDate treats it
	 * as now.
	 */
	private void setShowedDate(String showedInDate) {
		final SharedPreferences prefs = activity.getSharedPreferences(
				EumakhApplication.getContext().getString(R.string.preference_file_name),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("showedHappyInDate", showedInDate);
		editor.commit();
	}
	
	private void setHappyCardLevel(int level) {
		final SharedPreferences prefs = activity.getSharedPreferences(
				EumakhApplication.getContext().getString(R.string.preference_file_name), 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt("showedHappyLevel",level);
		editor.commit();
	}
		
	private int getHappyCardLevel() {
		final SharedPreferences prefs = activity.getSharedPreferences(EumakhApplication.getContext().getString(R.string.preference_file_name), 
				Context.MODE_PRIVATE);
		// Defaults to 0 when no level was ever stored.
		return prefs.getInt("showedHappyLevel", 0);
	}
	
	/**
	 * Returns passDate minus currDate in seconds, truncated toward zero; positive when passDate is
	 * later.
	 */
	private Long getTimeDiff(Date passDate, Date currDate) {
		Long diff = passDate.getTime() - currDate.getTime();
		return diff / 1000;
	}
	
	private Boolean compareTime(Long diff) {
		// True only when the first date lies more than 86400 seconds before the second; exactly
		// one day does not count.
		return (diff < -FULL_ONEDAY_TIME);
	}
	
	/**
	 * Returns false, meaning the card should show, when the stored date is more than a day before
	 * now. In that case it also picks the card set and saves today. Because the stored date is
	 * midnight, a card last shown yesterday qualifies any time today after midnight.
	 */
	private Boolean isShowed() {
		Date currentDate = new Date();
		Date showedHappyInDate = getUserPreferenceDate("showedHappyInDate");
		Long diff = getTimeDiff(showedHappyInDate, currentDate);

		if (compareTime(diff)) {
			setDiffDateMessage(showedHappyInDate);
			setShowedDate(new Date());
			return false;
		}
		
		return true;
	}
	
	private void createDialog() {
		// Creates the dialog only once, so builder changes made after the first call do not reach
		// it.
		if (dialog == null) {
			dialog = builder.create();
		}
	}
	
	public void execute() {
		if (!isShowed()) {
			createDialog();
	
			// Index in [0, size); for a set of 5 items this gives 0 to 4.
			int random = (int) (Math.random() * currentCard.size());
			initMessage(random);
			initDownloader(random);
		}
	}
	
	//bye; similar to execute()
	public void executeBye() {
		// Creates the dialog first, because the view, listeners and show below all need it.
		createDialog();
		
		// Random index from 0 to the number of farewell drawables minus one.
		int random = (int) (Math.random() * byebyeImages.length());
		
		// Inflated here and set on the dialog only when setLayout was never called.
		if (builderView == null) {
			builderView = activity.getLayoutInflater().inflate(R.layout.dialog_happy_card, null);
			((AlertDialog) dialog).setView(builderView);
		}
		
		TextView textView = (TextView) builderView.findViewById(R.id.happy_card_textView);
		textView.setText(messageBye);
				
		final ImageView image = (ImageView) builderView.findViewById(R.id.happy_card_image);
		
		// Gives -1 when the chosen entry is not a resource reference.
		int id = byebyeImages.getResourceId(random, -1);
		bitmap = BitmapUtils.loadBitmap(dialog.getContext(), id);
		
		image.setImageBitmap(bitmap);
		
		// The image is local, so the loading panel is hidden right away.
		builderView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
		
		
		// Both the exit button and Back dismiss the dialog and finish the host activity.
		setShareButton(activity.getResources().getString(R.string.happy_card_exit), new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				activity.finish();
			}
		}, R.id.happy_card_shareButton);
		
		//for back key on phone
		dialog.setOnKeyListener(new OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		        	if (HappyCardDialog.this.dialog != null && HappyCardDialog.this.dialog.isShowing()) {
						HappyCardDialog.this.dialog.dismiss();
					}
		        	activity.finish();
		        }
		        // Returning true for every key consumes all key events, not just Back.
		        return true;
		    }
		});
		
		// Recycles the farewell bitmap on dismiss to free its memory; the isRecycled check stops a
		// second recycle.
		dialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d("happy_card", "dialog dismissed");
				if(bitmap != null && !bitmap.isRecycled())
				{
					bitmap.recycle();
					System.gc();
					
					Log.d("happy_card", "bitmap recycled");
				}
				
			}
		});
		
		dialog.show();
	}

	
	/**
	 * helper class which keeps a single card item.
	 */
	private class CardItem {
		/** image url **/
		public final String image_url;
		/** message **/
		public final String text;
		
		/**
		 * Either field may be null when the XML element lacks that child.
		 */
		public CardItem(String image_url, String text) {
			this.image_url = image_url;
			this.text = text;
			
			Log.d("HappyCardActivity", "Created Card item, image_url=" + image_url
					+ " text=" + text);
		}
	}
	
	
}
