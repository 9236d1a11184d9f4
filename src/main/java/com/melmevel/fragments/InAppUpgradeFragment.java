/*
 * Lists in-app upgrade offers in a grid and answers a tap with a notice that upgrades are not yet
 * sold. Each onCreateView rebuilds the shared storeItems list from the raw store_items XML
 * resource, then binds a grid whose adapter reads that same list by position. A tap looks up the
 * item through the adapter and passes its productId to showComingSoonDialog, whose OK button sends
 * a tracking event and shows a toast. Parsing must finish before setupGridView runs, since the
 * adapter's count comes straight from storeItems.
 */
package com.melmevel.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevel.R;
import com.melmevel.api.EumakhApi;

import io.segment.android.models.EventProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class InAppUpgradeFragment extends Fragment {
	/**
	 * Filled only by parseStoreItemsXML and read by StoreGridAdapter and the click listener; items
	 * keep the document order of the upgrade elements.
	 */
	private ArrayList<StoreItem> storeItems;

	// XML tag names used for parsing xml
	private final static String STORE_XML_NODE_TYPE = "type";

	private final static String STORE_XML_NODE_TITLE = "title";

	private final static String STORE_XML_NODE_DESCRIPTION = "description";

	private final static String STORE_XML_NODE_PRICE = "price";

	private final static String STORE_XML_NODE_PRODUCT_ID = "product-id";

	public InAppUpgradeFragment() {
		// The list is emptied and filled again on every onCreateView.
		storeItems = new ArrayList<InAppUpgradeFragment.StoreItem>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.inapp_store_fragment, null);
		try {
			// Clearing first stops a re-created view from showing every item twice. Any parse
			// failure, such as a price that is not a number, lands in the catch below; items added
			// before the failure stay in the list and still appear in the grid.
			storeItems.clear();
			parseStoreItemsXML();
		} catch (Exception exception) {
			Log.e("StoreActivity", "Parse XML error", exception);
		}
		setupGridView(v, inflater);
		return v;
	}

	/*
	 * Retrieve store items from XML store_items.xml file. This file is accessed
	 * from /res/raw/store_items.xml folder. The upgrade items are hard coded
	 * inside this xml file
	 */
	private void parseStoreItemsXML() throws XmlPullParserException, IOException, Resources.NotFoundException, SAXException, ParserConfigurationException {
		DocumentBuilderFactory DOMfactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder DOMbuilder = DOMfactory.newDocumentBuilder();
		InputStream inStream = this.getResources().openRawResource(R.raw.store_items);
		Document doc = DOMbuilder.parse(inStream);
		// getElementsByTagName matches upgrade elements at any depth, in document order.
		NodeList upgradeItems = doc.getElementsByTagName("upgrade");
		
		for (int i = 0; i < upgradeItems.getLength(); i++) {
			String productId = null;
			String title = null;
			String description = null;
			float price = 0;
			String type = null;
			// Only direct children are inspected; whitespace text nodes and unknown tags match
			// none of the names and are skipped. An absent child leaves its field null, or 0 for
			// price, and a repeated child overwrites the earlier value.
			NodeList childNodes = upgradeItems.item(i).getChildNodes();

			for (int n = 0; n < childNodes.getLength(); n++) {
				Node aNode = childNodes.item(n);
				String nodeName = aNode.getNodeName();
				if (nodeName.equals(STORE_XML_NODE_TYPE)) {
					type = aNode.getTextContent();
				} else if (nodeName.equals(STORE_XML_NODE_TITLE)) {
					title = aNode.getTextContent();
				} else if (nodeName.equals(STORE_XML_NODE_DESCRIPTION)) {
					description = aNode.getTextContent();
				} else if (nodeName.equals(STORE_XML_NODE_PRICE)) {
					// Float.parseFloat throws NumberFormatException on empty or non-numeric text,
					// which ends the whole parse rather than just this item.
					price = Float.parseFloat(aNode.getTextContent());
				} else if (nodeName.equals(STORE_XML_NODE_PRODUCT_ID)) {
					productId = aNode.getTextContent();
				}
			}
			// The constructor takes title before type, unlike the field order, so argument order
			// matters here.
			StoreItem storeItem = new StoreItem(title, description, price, type, productId);
			storeItems.add(storeItem);
		}
	}

	private void setupGridView(View view, LayoutInflater inflater) {
		final GridView gridview = (GridView) view.findViewById(R.id.storeGridView);
		gridview.setAdapter(new StoreGridAdapter(inflater));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes storeItems directly, because getItem returns
				// storeItems.get(position).
				StoreItem item = (StoreItem) gridview.getAdapter().getItem(position);
				Log.d("StoreActivity", "Store item selected, productId: " + item.productId);
				InAppUpgradeFragment.this.showComingSoonDialog(item.productId);
			}
		});
	}

	public void showComingSoonDialog(final String productId) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
		dialog.setMessage("We heard your request. Upgrades will be available soon.");
		// Because the dialog cannot be cancelled, it closes only through OK, and every close sends
		// the tracking event below.
		dialog.setCancelable(false);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Send segment.io event
				EumakhApi.track("Clicked in-app purchase product", new EventProperties("inAppProductId", productId));

				Toast toast = Toast.makeText(InAppUpgradeFragment.this.getActivity(), "Okay! We will work on it right away!", Toast.LENGTH_SHORT);
				toast.show();
			}
		});
		dialog.create();
		dialog.show();
	}

	/*
	 * Store item data class
	 */
	private class StoreItem {
		public final String type;

		public final String title;

		public final String description;

		public final float price;

		public final String productId;

		/**
		 * type is stored and logged but not shown in the grid.
		 */
		public StoreItem(String title, String description, float price, String type, String productId) {
			this.type = type;
			this.title = title;
			this.description = description;
			this.price = price;
			this.productId = productId;

			Log.d("StoreActivity", "Created store item, type=" + type + " price=" + price);
		}
	}


	/*
	 * StoreGridAdapter adapter class that inflates item views
	 */
	private class StoreGridAdapter extends BaseAdapter {

		LayoutInflater inflater;
		public StoreGridAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return storeItems.size();
		}

		@Override
		public Object getItem(int position) {
			return storeItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflate the view only if its null
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.store_item, parent, false);
			}
			// Every text field is set on each call, so a recycled view never keeps the previous
			// item's values. Price goes through Float.toString: 1.99 shows as "$1.99", but 2 shows
			// as "$2.0".
			StoreItem item = storeItems.get(position);
			// Find and set title, price, description
			((TextView) convertView.findViewById(R.id.storeItemTitle)).setText(item.title);
			((TextView) convertView.findViewById(R.id.storeItemPrice)).setText("$" + Float.toString(item.price));
			((TextView) convertView.findViewById(R.id.storeItemDescription)).setText(item.description);

			return convertView;
		}

	}

}
