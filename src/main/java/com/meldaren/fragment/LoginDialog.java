/*
 * Asks for a login code and sends it to the login API through the application's Volley queue,
 * swapping the action icon for a busy indicator until a reply or an error arrives. Gson maps the
 * reply onto FanCalResponse. A success with logged_in equal to 1 closes the dialog, starts a full
 * update, marks the application logged in, unlocks the sliding menu and records an analytics
 * event. A refusal or a network error shows a message and records a denial. onCreate has to run
 * before the button is used, since the callbacks read gson and app, which are set there.
 */
package com.meldaren.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldaren.App;
import com.meldaren.C;
import com.meldaren.Debug;
import com.meldaren.R;
import com.meldaren.activity.SlidingMenuActivity;
import com.meldaren.object.FanCalResponse;
import com.meldaren.service.UpdateIntentService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends DialogFragment {
    private EditText login;
    private Button btnLogin;
    /**
     * Only one of the two is visible at a time: busy while a request runs, actionIcon otherwise.
     */
    private View actionIcon, busy;
    private Gson gson;
    private App app;
    private TextView errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        // Kept as a field so the response callbacks can reach a Context and the request queue
        // without the activity.
        app = (App) getActivity().getApplication();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.login_title);

        View view = View.inflate(getActivity(), R.layout.login_dialog, null);
        btnLogin = (Button) view.findViewById(R.id.login);
        login = (EditText) view.findViewById(R.id.login_edit);
        // The keyboard's Go action reuses the button's click path, and returning false lets the
        // default handling run as well.
        login.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView textview, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_GO) {
                    btnLogin.callOnClick();
                }
                return false;
            }
        });
        actionIcon = view.findViewById(R.id.action);
        busy = view.findViewById(R.id.busy);
        errorMessage = (TextView) view.findViewById(R.id.error_msg);

        builder.setView(view);

        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = C.API.getLoginCall(App.getUuid());
                JSONObject json = new JSONObject();
                JSONObject code = new JSONObject();
                // Clears the previous error and shows the busy indicator; each of the two
                // callbacks below brings the icon back.
                errorMessage.setText("");
                actionIcon.setVisibility(View.GONE);
                busy.setVisibility(View.VISIBLE);

                try {
                    // The code is upper-cased before sending, so typing ab12 yields the body
                    // {"Login":{"code":"AB12"}}.
                    code.put("code", login.getText().toString().toUpperCase());
                    json.put("Login", code);
                    JsonObjectRequest req = new JsonObjectRequest(
                            Method.POST,
                            url,
                            json,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Debug.print("Login response: " + response);
                                    busy.setVisibility(View.GONE);
                                    actionIcon.setVisibility(View.VISIBLE);
                                    // The JSONObject is turned back into text so that Gson can
                                    // bind it to FanCalResponse.
                                    FanCalResponse loginResponse = gson.fromJson(response.toString(), FanCalResponse.class);
                                    if (FanCalResponse.isSuccess(loginResponse)) {
                                        // A successful reply whose body is missing, or whose
                                        // logged_in is not 1, does nothing beyond restoring the
                                        // icon, and the dialog stays open with no message.
                                        if((loginResponse.body != null) && loginResponse.body.logged_in == 1) {
                                            // The dialog may have been closed, or its screen
                                            // rotated, while the request ran: the login still
                                            // counts, and the application stands in for the
                                            // activity, which may be gone.
                                            if (isAdded()) dismiss();
                                            Toast.makeText(app, "Bedankt voor het inloggen.", Toast.LENGTH_LONG).show();
                                            // Runs the update for all data with the application as
                                            // its Context, so it does not depend on this dialog
                                            // staying attached.
                                            UpdateIntentService.startUpdate(app, UpdateIntentService.UPDATE.ALL, true);
                                            app.setLoggedIn(true);
                                            // getActivity returns null once the fragment is
                                            // detached, and instanceof is false for null, so the
                                            // menu step is then skipped.
                                            if(getActivity() instanceof SlidingMenuActivity) {
                                                ((SlidingMenuActivity) getActivity()).setSlidingEnabled(true);
                                            }

                                            // send an event GA
                                            EasyTracker.getInstance(app).send(
                                                    MapBuilder
                                                            .createEvent("partner_specific", "automatic", "login_access_granted", null)
                                                            .build()
                                            );
                                        }
                                    } else {
                                        // Shows the error message with its code on a line of its
                                        // own in brackets; for code 42 the text ends in a newline
                                        // followed by (42).
                                        errorMessage.setText(FanCalResponse.getErrorMessage(loginResponse) + "\n(" + FanCalResponse.getErrorCode(loginResponse) + ")");
                                        // send an event GA
                                        EasyTracker.getInstance(app).send(
                                                MapBuilder
                                                        .createEvent("partner_specific", "automatic", "login_access_denied", null)
                                                        .build()
                                        );
                                    }

                                }
                            },
                            new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Called for connection failures and for other errors Volley
                                    // reports, such as an error status. The text is the same
                                    // connection hint whatever the cause.
                                    Debug.print("Login error: " + error.toString());
                                    busy.setVisibility(View.GONE);
                                    actionIcon.setVisibility(View.VISIBLE);
                                    errorMessage.setText(R.string.error_check_connection);
                                    // send an event GA
                                    EasyTracker.getInstance(app).send(
                                            MapBuilder
                                                    .createEvent("partner_specific", "automatic", "login_access_denied", null)
                                                    .build()
                                    );

                                }
                            }
                    );
                    // Queuing sends the request asynchronously, and the listeners above run later
                    // on the main thread.
                    app.getRequestQueue().add(req);
                } catch (JSONException e) {
                    // Reached only if building the body fails, in which case no request is queued.
                    e.printStackTrace();
                }
            }
        });
        // Opens the join link from resources in whatever app handles ACTION_VIEW for that URI.
        view.findViewById(R.id.join).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // open link
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.join_link))));
            }
        });

        return builder.create();

    }
}
