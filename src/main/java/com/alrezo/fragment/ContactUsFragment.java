/*
 * Collects a title and a message for a contact topic and hands them to the host activity, which
 * must implement IsubmitTopicListener. onAttach stores the activity as the listener and onDetach
 * clears it, so sendTopic can submit only while the fragment is attached.
 */
package com.alrezo.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alrezo.R;
import com.alrezo.utility.Utility;

public class ContactUsFragment extends Fragment {
	
	IsubmitTopicListener topicListener;
	private Button btnSendTopic;
	private EditText editTextTitle;
	private EditText editTextMessage;

	public static ContactUsFragment newInstance() {
		return new ContactUsFragment();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);
		editTextTitle=(EditText)rootView.findViewById(R.id.editTextTitle);
		editTextMessage=(EditText)rootView.findViewById(R.id.editTextMessage);
		btnSendTopic=(Button)rootView.findViewById(R.id.buttonSendTopic);
		btnSendTopic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendTopic();				
			}
		});
		return rootView;
	}

	private void sendTopic() {
		// Checks run in order and stop at the first failure: blank title, then blank message after
		// trimming, then no connection. Only when all pass is the untrimmed text submitted.
		if(editTextTitle.getText().toString().trim().equals("")){
			editTextTitle.setError(getActivity().getString(R.string.required));
		}else if(editTextMessage.getText().toString().trim().equals("")){
			editTextMessage.setError(getActivity().getString(R.string.required));
		}else if(!Utility.hasInternetConnection(getActivity())){
			Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
		}else{
			topicListener.submitTopic(editTextTitle.getText().toString(), editTextMessage.getText().toString());
		}
	}
	
	 @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        try {
	        	// A failed cast is rethrown with a message naming the activity, so a host without
	        	// the interface fails at attach time rather than on send.
	        	topicListener = (IsubmitTopicListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement IsubmitTopicListener");
	        }
	    }
	 
	 @Override
	    public void onDetach() {
	        super.onDetach();
	        // Cleared so the fragment keeps no reference to a detached activity.
	        topicListener = null;
	    }

	public interface IsubmitTopicListener {
        public void submitTopic(String title,String message);
    }

}
