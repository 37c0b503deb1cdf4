/*
 * A full-screen list popup that wraps this view in a focusable PopupWindow and shows one string
 * row per item through the inner adapter. Callers add rows with addItem, set a title and a
 * listener, then call show, which posts the display onto the activity's decor view. A touch on the
 * background view dismisses the popup. Releasing a touch on a row passes that row's caller index
 * and text to the listener. The context passed in must be an Activity, because show casts it to
 * one.
 */
package com.telrevia.hui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telrevia.R;

import java.util.ArrayList;

public class HUIServerActionPopup extends LinearLayout
{
    /**
     * Holds this view as its content at full parent size; the final true makes it focusable so it
     * receives input while shown.
     */
    private PopupWindow m_PopupView;
    private Context m_Context;
    private LinearLayout m_PopupBG;
    private TextView m_PopupTitle;
    private ListView m_ListView;
    
    private ServerListPopupAdapter m_Adapter;
    private OnServerActionPopupListener m_Listener;
    /**
     * Parallel to m_StringIndexList: position i here is the text shown in row i, and position i
     * there is the value reported for that row; addItem grows both together.
     */
    private ArrayList<String> m_RowStringList;
    private ArrayList<Integer> m_StringIndexList;
    
    
    public interface OnServerActionPopupListener
    {
        public void onItemClick(Integer _index, String _title);
    }
    
    public HUIServerActionPopup(Context context)
    {
        super(context);

        initUI(context);
    }

    public HUIServerActionPopup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        initUI(context);
    }

    /**
     * The layout is inflated into this view first, because every findViewById below looks up
     * children that only exist after that inflate.
     */
    private void initUI(Context _context)
    {
        m_Context = _context;
        
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater)_context.getSystemService(inflater);

        li.inflate(R.layout.hui_serveractionpopup, this);
        
        m_PopupView = new PopupWindow(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        m_PopupView.setContentView(this);
        
        m_PopupBG = (LinearLayout)findViewById(R.id.hui_ServerListPopupBG);
        // Any touch reaching the background view closes the popup; returning false leaves the
        // event unconsumed.
        m_PopupBG.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                dismiss();
                return false;
            }
        });
        m_PopupTitle = (TextView)findViewById(R.id.hui_ServerListPopupTitle);
        m_PopupTitle.setTextColor(Color.WHITE);
        m_PopupTitle.setTextSize(20);
        
        m_RowStringList = new ArrayList<String>();
        m_StringIndexList = new ArrayList<Integer>();
        m_ListView = (ListView)findViewById(R.id.hui_ServerListPopupList);

        // The adapter is given m_RowStringList itself, so rows appended by addItem appear once
        // notifyDataSetChanged runs.
        m_Adapter = new ServerListPopupAdapter(m_Context, R.layout.hui_serveractionpopup_cell, m_RowStringList);
        
        m_ListView.setAdapter(m_Adapter); 
    }

    
    /**
     * Posting to the decor view runs showAtLocation from that view's message queue, anchored to
     * the activity window at top centre with no offset.
     */
    public void show()
    {
        ((Activity)m_Context).getWindow().getDecorView().post(new Runnable()
        {

            @Override
            public void run()
            {
                m_PopupView.showAtLocation(((Activity)m_Context).getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL,  0, 0);
            }
        });
    }
    
    public void dismiss()
    {
        m_PopupView.dismiss();
    }
    
    public boolean isShow()
    {
        return m_PopupView.isShowing();
    }

    
    public void setTitle(String _title)
    {
        m_PopupTitle.setText(_title);
    }
    
    public void setTitle(int _res)
    {
        m_PopupTitle.setText(m_Context.getString(_res));
    }
    
    /**
     * _item is a string resource id for the row text; _index is what the listener receives and
     * need not match the row position, e.g. addItem(res, 7) as the first row makes row 0 report 7.
     */
    public void addItem(int _item, Integer _index)
    {
        m_RowStringList.add(m_Context.getString(_item));
        m_StringIndexList.add(_index);
        
        m_Adapter.notifyDataSetChanged();
    }
    
    public void setOnServerActionPopupListener(OnServerActionPopupListener _listener)
    {
        m_Listener = _listener;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////
    private class ServerListPopupAdapter extends ArrayAdapter<String> 
    {
        private Context a_context;
        private int CellRescource;
        
        private ArrayList<String> a_StringList;

        public ServerListPopupAdapter(Context context, int textViewResourceId, ArrayList<String> objects)
        {
            super(context, textViewResourceId, objects);

            a_context = context;
            a_StringList = objects;

            CellRescource = textViewResourceId;
        }

        /**
         * Reuses convertView when the list supplies one; only new cells are inflated, painted
         * white and given a fixed height of 160 pixels.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            if (view == null)
            {

                // Inflate the view since it does not exist
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = vi.inflate(CellRescource, null);
                view.setBackgroundColor(Color.WHITE);

                view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 160));
            }
           
            TextView ItemView = (TextView)view.findViewById(R.id.hui_cell_serveractionpopup_text);
            ItemView.setText(a_StringList.get(position));


            // The position is stored on the view each time because a recycled cell can show a
            // different row; the touch listener reads it back to pick entries from both lists.
            view.setTag(position);
            view.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // DOWN and MOVE highlight the row, UP fires the listener and restores white,
                    // any other action such as CANCEL restores white without firing; returning
                    // true consumes every touch on the cell.
                    if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
                    {
                        v.setBackgroundColor(Color.CYAN);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        if(m_Listener != null)
                        {
                            m_Listener.onItemClick(m_StringIndexList.get((Integer)v.getTag()), m_RowStringList.get((Integer)v.getTag()));
                        }

                        v.setBackgroundColor(Color.WHITE);
                    }
                    else
                    {
                        v.setBackgroundColor(Color.WHITE);
                    }
                    return true;
                }
            });

            return view;
        }

    } //Class ServerListPopupAdapter End
    
}
