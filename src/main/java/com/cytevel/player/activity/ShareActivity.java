package com.cytevel.player.activity;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.cytevel.handler.StatusHandler;
import com.cytevel.player.R;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.Venue;
import cytevel.javacore.requests.server.GetCredentialsRequest;
import cytevel.javacore.requests.server.GetVenuesRequest;
import cytevel.javacore.requests.server.PostToSocialNetworkRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shares the song of the "song" extra on twitter, facebook or foursquare, with the text of the
 * "message" extra as edited here (its {title}, {artist} and {link} are filled in by the service).
 * Tapping twitter or facebook checks the credentials and posts. Tapping foursquare lists the
 * venues near the last known location, and tapping a venue posts there. A network that wants the
 * user to sign in first answers with a link, which is opened in the browser.
 */
public class ShareActivity extends AbstractCytevelActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private static final String FOURSQUARE = "foursquare";

	private PostToSocialNetworkRequest.Share mShare;

	private EditText mMessage;

	private ArrayAdapter<ShareEntry> mAdapter;

	/** the location the venues were asked for, and the one the foursquare post gives */
	private Location mLocation;

	/**
	 * One row: a network, or a foursquare venue when venue is set.
	 */
	private static class ShareEntry {
		final String network;
		final String text;
		final int iconId;
		final Venue venue;

		ShareEntry(String network, String text, int iconId, Venue venue) {
			this.network = network;
			this.text = text;
			this.iconId = iconId;
			this.venue = venue;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.messagecomposedialog);
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		mShare = (PostToSocialNetworkRequest.Share) extras.getSerializable("song");
		mMessage = (EditText) findViewById(R.id.MessageCompose_DialogPromt);
		mMessage.setText(extras.getString("message"));
		findViewById(R.id.MessageCompose_DialogButtonNO).setOnClickListener(this);

		mAdapter = new ArrayAdapter<ShareEntry>(this, R.layout.share_item, R.id.text) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((ImageView) view.findViewById(R.id.icon)).setImageResource(getItem(position).iconId);
				return view;
			}
		};
		setOnItemClickListener(this);
	}

	/**
	 * The networks are listed once the service, which the requests need, is bound.
	 */
	@Override
	public void onServiceConnect(CytevelService service) {
		super.onServiceConnect(service);
		mAdapter.clear();
		mAdapter.add(new ShareEntry(GetCredentialsRequest.TWITTER, "Twitter", R.drawable.pop_up_share_twitter, null));
		mAdapter.add(new ShareEntry(GetCredentialsRequest.FACEBOOK, "Facebook", R.drawable.pop_up_share_facebook, null));
		mAdapter.add(new ShareEntry(FOURSQUARE, "Foursquare", R.drawable.pop_up_share_foursquare, null));
		setListAdapter(mAdapter);
	}

	@Override
	protected int getTitleIconId() {
		return 0;
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ShareEntry entry = mAdapter.getItem(position);
		if (FOURSQUARE.equals(entry.network) && entry.venue == null) {
			mLocation = getService().getLocation();
			if (mLocation == null) {
				StatusHandler.showToast("Your location is not known yet", this);
				return;
			}
			new VenuesTask().execute((Void[]) null);
		} else {
			new PostTask(entry, mMessage.getText().toString()).execute((Void[]) null);
		}
		// The list stays off until the answer is shown, so a second tap posts nothing twice.
		getListView().setEnabled(false);
	}

	/**
	 * Shows the answer of a request that did not succeed. The three requests share these codes
	 * and keys.
	 */
	private void onFailure(int code, HashMap<Object, Object> params) {
		switch (code) {
		case PostToSocialNetworkRequest.CODE_FOLLOW_LINK:
			StatusHandler.showToast(getString(R.string.twitter_login), this);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) params.get(PostToSocialNetworkRequest.URL_KEY))));
			break;
		case PostToSocialNetworkRequest.CODE_FAIL:
			StatusHandler.showToast(getString(R.string.twitter_fail) + " " + params.get(PostToSocialNetworkRequest.ERROR_KEY), this);
			break;
		default:
			// no answer at all
			StatusHandler.showToast(StatusHandler.DIALOG_CONNECTION_PROBLEM, this);
			break;
		}
	}

	private PostToSocialNetworkRequest.ShareSong createShareSong(ShareEntry entry, final String message) {
		if (entry.venue != null) {
			return new PostToSocialNetworkRequest.FourSquare(mShare, entry.venue, mLocation.getLatitude(),
					mLocation.getLongitude()) {
				@Override
				protected String getMessage() {
					return message;
				}
			};
		} else if (GetCredentialsRequest.FACEBOOK.equals(entry.network)) {
			return new PostToSocialNetworkRequest.FacebookSong(mShare) {
				@Override
				protected String getMessage() {
					return message;
				}
			};
		}
		return new PostToSocialNetworkRequest.TwitterSong(mShare) {
			@Override
			protected String getMessage() {
				return message;
			}
		};
	}

	/**
	 * Posts to the entry's network; twitter and facebook check the credentials first. A post that
	 * went through closes the screen.
	 */
	private class PostTask extends AsyncTask<Void, Void, Integer> {
		private final ShareEntry mEntry;
		private final String mText;
		private HashMap<Object, Object> mParams;

		PostTask(ShareEntry entry, String text) {
			mEntry = entry;
			mText = text;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			DataBaseAdapter db = getDataBaseAdapter();
			if (mEntry.venue == null) {
				GetCredentialsRequest credentials = new GetCredentialsRequest(mEntry.network, db);
				credentials.execute();
				if (credentials.getCode() != GetCredentialsRequest.CODE_OK) {
					mParams = credentials.getParams();
					return credentials.getCode();
				}
			}
			ArrayList<PostToSocialNetworkRequest.ShareSong> songs = new ArrayList<PostToSocialNetworkRequest.ShareSong>();
			songs.add(createShareSong(mEntry, mText));
			PostToSocialNetworkRequest request = new PostToSocialNetworkRequest(songs, db);
			request.execute();
			mParams = request.getParams();
			return request.getCode();
		}

		@Override
		protected void onPostExecute(Integer code) {
			getListView().setEnabled(true);
			if (code == PostToSocialNetworkRequest.CODE_OK) {
				StatusHandler.showToast(getString(R.string.twitter_success), ShareActivity.this);
				finish();
			} else {
				onFailure(code, mParams);
			}
		}
	}

	/**
	 * Asks for the venues near mLocation and lists them in place of the networks.
	 */
	private class VenuesTask extends AsyncTask<Void, Void, Integer> {
		private GetVenuesRequest mRequest;

		@Override
		protected Integer doInBackground(Void... params) {
			mRequest = new GetVenuesRequest(mLocation.getLatitude(), mLocation.getLongitude(), getDataBaseAdapter());
			mRequest.execute();
			return mRequest.getCode();
		}

		@Override
		protected void onPostExecute(Integer code) {
			getListView().setEnabled(true);
			if (code == GetVenuesRequest.CODE_OK) {
				mAdapter.clear();
				for (ArrayList<Venue> group : mRequest.getVenues().values()) {
					for (Venue venue : group) {
						mAdapter.add(new ShareEntry(FOURSQUARE, venue.getName(), R.drawable.pop_up_share_foursquare, venue));
					}
				}
			} else {
				onFailure(code, mRequest.getParams());
			}
		}
	}
}
