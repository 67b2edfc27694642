/*
 * Shows the channel list from a database cursor, with an add button, a remove button and a busy
 * indicator on each row. A click marks the row's id as busy, rebinds the list and queues an HTTP
 * request for that channel. Its response listener updates the local database when the answer
 * counts as success. In all cases it clears the busy mark and swaps in a fresh cursor. The list of
 * busy ids is shared by the click handler, bindView and the listeners, so the order of those steps
 * decides what each row shows.
 */
package com.meldaren.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.androidquery.AQuery;
import com.meldaren.App;
import com.meldaren.C;
import com.meldaren.Database;
import com.meldaren.Debug;
import com.meldaren.R;
import com.meldaren.object.FanCalResponse;
import com.meldaren.view.ListViewWithLayoutListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsActivity extends WallpaperActivity implements AdapterView.OnItemClickListener {
    
    private ListViewWithLayoutListener listView;
    private Database db;
    private ChannelAdapter adapter;
    private Gson gson;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channels_activity);
        gson = new Gson();
        
        db = Database.getInstance(this);
        
        listView  = (ListViewWithLayoutListener) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setEdgeEffectColor(C.ACCENT_COLOR);
        
        // Flags 0 turns off the adapter's own requery, so the list only changes when a listener
        // calls changeCursor with a new query.
        adapter = new ChannelAdapter(this, db.getExtensions(), 0);
        listView.setAdapter(adapter);

    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the list's current cursor.
        adapter.changeCursor(null);
    }

    @Override
    public int getMenuButtonId() {
        return R.id.menu_channels;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Debug.print("OnItemClick");
    }
    
    class ChannelAdapter extends CursorAdapter implements View.OnClickListener {
        
        /**
         * Ids with a request in flight; bindView shows the spinner for these instead of either
         * button.
         */
        List<String> busyIds = new ArrayList<String>();
        List<String> failedIds = new ArrayList<String>();
        
        AQuery aq;
                
        public ChannelAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            aq = new AQuery(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.channel_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Points AQuery at this row's views, so the id() lookups below find children of the
            // recycled view and not of an earlier one.
            aq.recycle(view);
            
            // Column 0 of the extensions cursor is read as the channel id.
            String id = cursor.getString(0);
            
            aq.id(R.id.title).text(cursor.getString(cursor.getColumnIndex("title")));
            // The two flags ask AQuery to cache the thumbnail both in memory and on disk.
            aq.id(R.id.thumbnail).image(cursor.getString(cursor.getColumnIndex("thumbnail")), true, true);
            
            // One listener serves every row, so the channel id travels on the button's tag and
            // onClick reads it back.
            aq.id(R.id.add).clicked(this).tag(id);
            aq.id(R.id.remove).clicked(this).tag(id);
            // Busy wins over the stored state: a channel that is busy and has is_added 1 shows
            // only the spinner until its request ends.
            if (busyIds.contains(id)) {
                aq.id(R.id.add).invisible();
                aq.id(R.id.remove).invisible();
                aq.id(R.id.busy).visible();
            } else if (cursor.getInt(cursor.getColumnIndex("is_added")) == 1) {
                aq.id(R.id.add).invisible();
                aq.id(R.id.busy).invisible();
                aq.id(R.id.remove).visible();
            } else {
                aq.id(R.id.add).visible();
                aq.id(R.id.remove).invisible();
                aq.id(R.id.busy).invisible();
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.add) {
                String id = (String) v.getTag();
                Debug.print("add channel: " + id);
                
                // The id goes into busyIds before notifyDataSetChanged, so the rebind already
                // shows the spinner for this row.
                busyIds.add(id);
                
                // set busy
                notifyDataSetChanged();
                
                app.getRequestQueue().add(new AddChannelRequest(id));
                
                // Logs the add with the channel id as custom dimension 1; the remove branch logs
                // the same way under channel_delete.
                EasyTracker.getInstance(ChannelsActivity.this.getApplicationContext()).send(MapBuilder
                        .createEvent("store", "select", "channel_add", null)
                        .set(Fields.customDimension(1), id)
                      .build());
            } else if (v.getId() == R.id.remove) {
                String id = (String) v.getTag();
                Debug.print("remove channel: " + id);
                
                // set up a listener 
                ChannelResponseListener listener = new ChannelResponseListener(id, false);
                
                // set up a request
                StringRequest request = new StringRequest(C.API.getRemoveSubscription(App.getUuid(), id), listener, listener);
                
                busyIds.add(id);

                // set busy
                notifyDataSetChanged();

                app.getRequestQueue().add(request);
                
                EasyTracker.getInstance(ChannelsActivity.this.getApplicationContext()).send(MapBuilder
                        .createEvent("store", "select", "channel_delete", null)
                        .set(Fields.customDimension(1), id)
                      .build());
            }
        }
        
        /**
         * One object serves both the success and the error callback for a single channel and
         * direction.
         */
        class ChannelResponseListener implements Response.Listener<String>, Response.ErrorListener {
            
            String channelId;
            boolean isAddAction = true;

            public ChannelResponseListener(String id, boolean addAction) {
                channelId = id;
                isAddAction = addAction;
            }
            
            @Override
            public void onResponse(String response) {
                Debug.print("response " + channelId + ": " + response);
                // gson.fromJson returns null for an empty body, which counts as no answer.
                FanCalResponse f = gson.fromJson(response, FanCalResponse.class);
                if (f != null && f.header != null) {
                    // Either a success header or error code 1012 toggles the database. Any other
                    // header, or a body that parses to nothing, leaves the stored state as it was.
                    if ("success".equals(f.header.response) || "1012".equals(f.header.error_code)) {
                        db.toggleExtension(channelId, isAddAction);
                    }
                }
                // The busy mark is cleared on every answer, so the row leaves the spinner even
                // when nothing changed.
                busyIds.remove(channelId);
                // changeCursor closes the old cursor, and the new query picks up the toggled
                // is_added value.
                adapter.changeCursor(db.getExtensions());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Debug.print("error " + channelId + ": " + error.toString());
                // On a network or HTTP error the database is left alone, so the row returns to the
                // button it showed before the click.
                busyIds.remove(channelId);
                failedIds.add(channelId);

                adapter.changeCursor(db.getExtensions());
            }
            
        }
        
        /**
         * POSTs the subscription as JSON; the uuid goes in the URL and the channel id in the body.
         */
        class AddChannelRequest extends StringRequest {

            private String channelId;

            public AddChannelRequest(String id) {
                // Both callbacks get their own listener, each set up for an add of this id.
                super(Method.POST, C.API.getAddSubscription(App.getUuid()), new ChannelResponseListener(id, true), new ChannelResponseListener(id, true));
                channelId = id;
            } 
            
            @Override
            public String getBodyContentType()
            {
                return "application/json; charset=utf-8";
            }
            
            @Override
            public byte[] getBody() throws AuthFailureError {
                    byte[] requestBody = null; 
                    try {
                        // Builds {"Subscription":{"extension_id":<id>}} and encodes it as UTF-8 to
                        // match the content type above.
                        JSONObject json = new JSONObject();
                        JSONObject inner = new JSONObject();
                        
                        inner.put("extension_id", channelId);
                        json.put("Subscription", inner);
                        
                        requestBody = json.toString().getBytes("utf-8");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                return requestBody;
            }
             
        }
    }
}
