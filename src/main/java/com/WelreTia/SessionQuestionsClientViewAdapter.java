/*
 * Feeds a ListView with chat messages kept in a synchronized TreeMap keyed by Date, so rows come
 * out in time order and a message with the same timestamp as an earlier one replaces it. addItem
 * and addSeparatorItem insert entries. getView and getItem find the entry at a position by walking
 * the map from its start. getView inflates a new row on each call and picks the own-message or the
 * other-party bubble by sender. Drawing a row also clears pending notifications for that sender.
 */
package com.WelreTia;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Core.NotificationServiceManager;
import com.WelreTia.Utils.Tools;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class SessionQuestionsClientViewAdapter extends BaseAdapter 
{	
	
    /**
     * Positions recorded by addSeparatorItem; getItemViewType reports these as TYPE_SEPARATOR.
     */
    private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
    /**
     * The Date keys order the rows by time, and a put with an existing Date overwrites that row.
     */
    private Map<Date, Packet> mElements = Collections.synchronizedMap(new TreeMap<Date, Packet>());
    Context mContext;
    
	// Constructors
    public SessionQuestionsClientViewAdapter(Context context) 
    {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		init();
	}
    
    public SessionQuestionsClientViewAdapter(Context context, int textViewResourceId, List<RosterEntry> objects) 
    {
    	updateIndexes();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		init();
		
	}
    
    private void init() 
    {
    	
	}
    
    public void clear()
    {
    	mSeparatorsSet.clear();
    	mElements.clear();
    }
    
    public void updateIndexes() 
    {

	}
    
    LayoutInflater mInflater;
    public static final int TYPE_ITEM = 0;
	public static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
    
    /**
     * Inflates a new row on each call instead of reusing convertView, so the setup below always
     * starts from the layout's own state.
     */
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	try
    	{
	        int selected = position;
	    	Date detailDate = null;
	    	Packet detailPacket = null;
	    	
	        	// A linear walk: position 2 skips two entries and takes the third. A position past
	        	// the end leaves detailPacket null, which gives a blank view.
	        	for(Map.Entry<Date, Packet> item : mElements.entrySet()) 
	        	{
	        		if(selected==0)
	        		{
	        			detailDate = item.getKey();
	        			detailPacket = item.getValue();
	        			break;
	        		}
	        		--selected;
	        	}
	    	if(detailPacket == null)
	    		return new View(mContext);
	    	
	    	// Every stored packet is cast to Message; any other type throws ClassCastException,
	    	// which the catch below turns into an empty view.
	    	final Message dataDetail = (Message)detailPacket;
	    	Log.v("detailDate", detailDate.toString()+" - "+dataDetail.getBody());
	        
	        String currentUser = CleverSiteManager.getInstance().getCurrentUser();
	        // currentUser is cut to its bare ID, while the sender below is compared in full.
	        currentUser = currentUser.split("/")[0];
	        if(null !=detailPacket.getFrom())
	        {
	        	// Drawing a message clears notifications for its sender's bare ID.
	        	NotificationServiceManager.getInstance().clear(detailPacket.getFrom().split("/")[0]);
	        }
	        // A packet with no sender, or whose sender equals the user's bare ID, is drawn as the
	        // user's own message; every other packet uses the operator bubble.
	        if(null == detailPacket.getFrom() || detailPacket.getFrom().equals(currentUser))
	        {
	        	// Own message: client-side bubble
	        	convertView = mInflater.inflate(R.layout.list_row_messages, parent, false);
	        	convertView.findViewById( R.id.item_rowMessagesBubble_cl ).setVisibility(View.VISIBLE);
	            convertView.findViewById( R.id.item_rowMessagesBubble ).setVisibility(View.GONE);
	        	final TextView nameClientBubble = ( TextView ) convertView.findViewById( R.id.nameClientBubble );
	        	final TextView tv_datetime = ( TextView ) convertView.findViewById( R.id.tv_datetime_client);
	        	nameClientBubble.setText(dataDetail.getBody());
	        	
	        	String resultDate = "";
	        	
	            DateFormat formatterTime = DateFormat.getTimeInstance(DateFormat.SHORT);
	            String resultTime = formatterTime.format(detailDate);
	            // The freshly inflated TextView holds whatever text the layout gives it, so the
	            // time is written only when that text is empty.
	            if (tv_datetime.getText().length() == 0)
	            {
	            	tv_datetime.setText(resultDate + " " + resultTime);
	            }
	            
	            nameClientBubble.setTextIsSelectable(true);
	            // A long press stores the text in the session activity's static messageCopy.
	            // Returning false leaves the event unconsumed, so normal selection handling still
	            // runs.
	            nameClientBubble.setOnLongClickListener(new View.OnLongClickListener() {
	            	@Override
	            	public boolean onLongClick(View arg0) {
	            		SessionQuestionsClientActivity.messageCopy = ((TextView)arg0).getText().toString();
	            		return false;
	            	}
	            });
	            
	        }
	        else
	        {
	        	convertView = mInflater.inflate(R.layout.list_row_messages, parent, false);
	            convertView.findViewById( R.id.item_rowMessagesBubble_cl ).setVisibility(View.GONE);
	            convertView.findViewById( R.id.item_rowMessagesBubble ).setVisibility(View.VISIBLE);
	            final TextView nameOperatorBubble = ( TextView ) convertView.findViewById( R.id.nameOperatorBubble );
	            final TextView tv_datetime_operator = ( TextView ) convertView.findViewById( R.id.tv_datetime_operator);
	            nameOperatorBubble.setText(dataDetail.getBody());
	            
	            String resultDate = "";
	        	
	            DateFormat formatterTime = DateFormat.getTimeInstance(DateFormat.SHORT);
	            String resultTime = formatterTime.format(detailDate);
	            if (tv_datetime_operator.getText().length() == 0)
	            {
	            	tv_datetime_operator.setText(resultDate + " " + resultTime);
	            }
	            
	            nameOperatorBubble.setTextIsSelectable(true);
	            // Same copy hook as for the user's own messages.
	            nameOperatorBubble.setOnLongClickListener(new View.OnLongClickListener() {
	            	@Override
					public boolean onLongClick(View arg0) {
						SessionQuestionsClientActivity.messageCopy = ((TextView)arg0).getText().toString();
						return false;
					}
	            });
	        }
	        
    	}
    	catch(Exception ex)
    	{
    		Tools.writeConnectionLog(Log.getStackTraceString(ex)+"\n");
    		System.out.println(ex.getMessage());
    		// Any failure while building the row gives the ListView an empty view.
    		convertView = new View(mContext);
    	}
        return convertView;
    }
    
    private Resources getResources() 
    {
		return mContext.getResources();
	}
    
    public void addItem(final Map.Entry<Date, Packet> object) {
        mElements.put(object.getKey(), object.getValue());
    }

    /**
     * The recorded index is the map's last position after the insert. It is the new item's row
     * only when that item's Date sorts after all others.
     */
    public void addSeparatorItem(final Map.Entry<Date, Packet> item) {
    	mElements.put(item.getKey(), item.getValue());
        // save separator position
    	mSeparatorsSet.add(mElements.size() - 1);
    }
 
    @Override
	public int getItemViewType(int position) {
    	// Positions missing from the set, such as rows added only through addItem, are plain
    	// items.
    	return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
    	return mElements.size();
    }

    @Override
    public Map.Entry<Date, Packet> getItem(int position) 
    {
    	try
    	{
    		// A negative or too large position never reaches selected == 0, so the method returns
    		// null.
    		if(position < mElements.size())
    		{
	    		int selected = position;
	    		for(Map.Entry<Date, Packet> item : mElements.entrySet()) 
	    		{
	    			if(selected==0)
	    				return item;
	    			--selected;
	    		}
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		Tools.writeConnectionLog(Log.getStackTraceString(ex)+"\n");
    	}
    	return null;
    }
    	
    @Override
    public long getItemId(int position) {
    	return position;
    }
 
    public static final int TYPE_OBJECT_OPERATOR = 0;
    public static final int TYPE_OBJECT_CLIENT = 1;
    
    String[] sections;
    String[] sectionsFile;
}
