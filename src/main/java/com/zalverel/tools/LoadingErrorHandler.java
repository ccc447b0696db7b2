/*
 * Shows, hides and tracks an error overlay inside a layout supplied by a fragment. setView must
 * run before setReason, setAction, show or hide, because it looks up the child views those methods
 * use. The type from setType chooses between the favorites and internet panels and between the two
 * message texts.
 */
package com.zalverel.tools;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.application.BaseApplication;
import com.zalverel.fragment.EndpointFragmentAbstract;
import com.vrfitness.android.R;

public class LoadingErrorHandler {
    /**
     * True while the overlay is meant to be visible; cleared by hide and by a retry click.
     */
    private boolean errorState = false;

    private RelativeLayout view;
    private LinearLayout internetError;
    private LinearLayout favoritesError;
    private Button retryButton;
    private TextView message;
    private EndpointFragmentAbstract.Type type;
    private Context context;

    public LoadingErrorHandler(){
        this.context = BaseApplication.getContext();
    }

    public void setState(boolean errorState){
        this.errorState = errorState;
    }

    public boolean getState(){
        return errorState;
    }

    /**
     * Any type other than COMMENTS, including a type that was never set, gets the message with url
     * formatted into it.
     */
    public void setReason(String url){
        if(type != EndpointFragmentAbstract.Type.COMMENTS){
            message.setText(context.getString(R.string.error_page_could_no_be_loaded, url));
        }else{
            message.setText(R.string.comments_could_no_be_loaded);
        }
    }

    public void setType(EndpointFragmentAbstract.Type type){
        this.type = type;
    }

    public void setView(RelativeLayout view){
        this.view = view;
        internetError = (LinearLayout) this.view.findViewById(R.id.internet_error);
        message = (TextView) this.view.findViewById(R.id.error_message);
        retryButton = (Button)  this.view.findViewById(R.id.btn_retry_connection);
        favoritesError = (LinearLayout) this.view.findViewById(R.id.favorites_error);
    }

    public void setAction(final OnRetryListener onRetryListener){
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is cleared before the listener runs, so the listener sees false even
                // though the overlay stays visible until hide is called.
                errorState = false;
                onRetryListener.onClick();
            }
        });
    }

    public void show(){
        errorState = true;

        // Only the chosen panel is made visible; the other panel is left as it was.
        if(type == EndpointFragmentAbstract.Type.FAVORITES){
            favoritesError.setVisibility(View.VISIBLE);
        }else {
            internetError.setVisibility(View.VISIBLE);
        }
        view.setVisibility(View.VISIBLE);
    }

    public void hide(){
        errorState = false;
        view.setVisibility(View.GONE);
    }

    public interface OnRetryListener{

        void onClick();

    }
}
