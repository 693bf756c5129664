package com.prirevia.androquirk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.facebook.widget.LoginButton;

import java.util.Arrays;

/* Dialog window: login to Facebook, or continue as guest */
public class LoginFragment extends DialogFragment
{
    // reference to the activity this fragment is attached to
    private BaseFace our_activity;
    
    // the fragment buttons
    private LoginButton authbutton;
    private Button guestbutton;
    private Button letsgo;

    // show the Facebook login and guest buttons, or only "continue"
    private boolean need_facebook_login = true;

    // root view of the inflated layout
    private View login_view = null;

    // draw the fragment window
    @Override
    public View onCreateView(LayoutInflater  inflater, 
                             ViewGroup       container,
                             Bundle          savedInstanceState)
    {
        // The dialog title is the app name followed by its version.
        getDialog().setTitle(getString(R.string.app_name) + " " + getString(R.string.app_version));

        // load intro layout to view
        login_view = inflater.inflate(R.layout.login, container, false);

        // disable cancel
        setCancelable(false);

        // get buttons
        setup_buttons();

        // the intro text is a local html page
        WebView engine = (WebView) login_view.findViewById(R.id.intro_web);

        // The page is loaded fresh from assets each time, not from the cache.
        engine.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // open links outside the app; only our own page loads in the web view
        engine.setWebViewClient(new WebViewClient()
        {
            // Returning true for every URL means the WebView never navigates by itself. Only the
            // intro page loads here; everything else goes to an external activity.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (!url.equals("file:///android_asset/html/login.html"))
                {
                    // market links are started from the WebView's context, other links from the
                    // fragment. A link that no installed app handles is not followed.
                    try
                    {
                        if(url.startsWith("market://"))
                        {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        else
                        {
                            Intent i = new Intent(Intent.ACTION_VIEW);

                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    }
                    catch (ActivityNotFoundException e)
                    {
                    }
                }
                else
                {
                    view.loadUrl(url);
                }
                return(true);
            }
        });

        engine.loadUrl("file:///android_asset/html/login.html");

        // continue as guest - close the dialog
        guestbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // continue - close the dialog

        letsgo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return(login_view);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The activity is told about the dismissal only while the fragment is attached.
        Androquirk.debug("onDismiss called on LoginFragment");

        if(our_activity != null)
        {
           our_activity.on_login_dismissed();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        Androquirk.debug("Attaching LoginFragment to activity");

        // the fragment shouldn't be started by anything but attached by BaseFace, or it will crash
        our_activity = (BaseFace) activity;
    }

    @Override
    public void onDetach()
    {
        Androquirk.debug("Detaching LoginFragment from activity");

        // the activity is gone; stop forwarding to it
        our_activity = null;
        super.onDetach();
    }

    // sub methods

    // position and activate buttons
    private void setup_buttons()
    {
        // Before onCreateView the view is null and this does nothing. onCreateView calls it again,
        // so an earlier choice is applied then.
        if(login_view != null)
        {
            // Get and set buttons
            this.authbutton = (LoginButton) this.login_view.findViewById(com.prirevia.androquirk.R.id.login_button);
            this.guestbutton = (Button) this.login_view.findViewById(com.prirevia.androquirk.R.id.guest);
            this.letsgo = (Button) this.login_view.findViewById(com.prirevia.androquirk.R.id.letsgo);

            // the Facebook login asks for the e-mail permission
            this.authbutton.setFragment(this);
            this.authbutton.setReadPermissions(Arrays.asList("email"));

            // Exactly one set is visible: login plus guest, or continue alone.
            if (need_facebook_login)
            {
                Androquirk.debug("turning on facebook login button");

                // offer Facebook login and guest
                authbutton.setVisibility(View.VISIBLE);
                guestbutton.setVisibility(View.VISIBLE);
                letsgo.setVisibility(View.GONE);
            }
            else
            {
                // the only button is "continue"
                authbutton.setVisibility(View.GONE);
                letsgo.setVisibility(View.VISIBLE);
                guestbutton.setVisibility(View.GONE);
            }
        }
    }

    // forward activity results (e.g. from the Facebook login) to the activity
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Androquirk.debug("onActivityResult in LoginFragment");

        // Relies on our_activity set in onAttach. Login results reach the activity only through
        // this call.
        our_activity.receiveIntent(requestCode, resultCode, data);
    }

    public void turn_on_facebook_login_button()
    {
        // record the choice; setup_buttons applies it if the view already exists
        need_facebook_login = true;

        Androquirk.debug("we need a facebook login button");

        setup_buttons();
    }

    public void turn_off_facebook_login_button()
    {
        // record the choice; setup_buttons applies it if the view already exists
        need_facebook_login = false;

        Androquirk.debug("ready to go");

        setup_buttons();
    }
}
