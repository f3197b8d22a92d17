/*
 * Lists the current playlist's track titles and reacts to taps on them. A tap shows an overlay
 * card and starts a TrackLookup, whose success result is stored by uri in loadedTracks. A long
 * press shows a progress dialog, reads album, artist and genre from the looked-up file on a
 * background task, and then opens the info dialog. That dialog takes its text only from the info
 * fields, which the opener classes set before calling showDialog, and its show listener copies
 * them into the views and starts an artwork task. Playlist changes arrive as local broadcasts from
 * Audio519660_PlaylistManager, and the cache service is bound so lookups can use it.
 */
package com.lanmerix.music.harmonyz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start: it lists the current playlist, looks a tapped track up in the audio cache and
 * shows the details of a long-pressed one. Dialog 2 shows the track info, dialog 3 that it is
 * being read.
 */
public class Audio519660 extends Activity {
	/**
	 * Private file name that onCreate asks the playlist manager to load, and that the bundled
	 * playlist is saved under after expanding.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * Cache file selected on the cache service every time the service connects.
	 */
	static final String CACHE_FILENAME = "audio_cache";
	/**
	 * The views that fillTrackInfoDisplay pairs, index by index, with its values array, so the two
	 * orders must stay the same; clearTrackInfoDisplay blanks these same views.
	 */
	private static final int[] INFO_VIEW_IDS = { R.id.info_title, R.id.info_subtitle, R.id.info_heading, R.id.info_subheading, R.id.info_text, R.id.info_extra };

	/**
	 * Cleared at the start of every lookup, so it holds only a message from the latest lookup.
	 */
	String trackInfoError;
	/**
	 * The info fields are the only source fillTrackInfoDisplay reads, so both opener classes set
	 * all six before the dialog is shown.
	 */
	String infoTitle;
	String infoSubtitle;
	String infoHeading;
	String infoSubheading;
	String infoText;
	String infoExtra;
	/**
	 * Set to true by both openers just before the info dialog is shown.
	 */
	boolean trackInfoShown;

	/**
	 * Kept row for row with the adapter: list position n is items.get(n), which is why
	 * showPlaylist always clears and refills both together.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * The looked-up tracks, by uri.
	 */
	private final Map<String, LoadedTrack> loadedTracks = new HashMap<String, LoadedTrack>();
	/**
	 * Posts the title-only opener and the error reporter to the main thread, where they run after
	 * the current callback returns.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Holds titles only; click positions are mapped back to tracks through items.
	 */
	private ArrayAdapter<String> adapter;
	/**
	 * Made visible by lookUpTrack and hidden only by removeOverlayCard.
	 */
	private TextView overlayCard;
	/**
	 * Null until the info dialog is first created; after that it is the one view reused for every
	 * showing.
	 */
	private View trackInfoView;
	/**
	 * The looked-up track of the last long-pressed item, or null if that item was never looked up;
	 * its path feeds both the metadata task and the artwork task.
	 */
	private LoadedTrack infoTrack;
	/**
	 * Null before the service connects and after it disconnects, and passed as it is to every
	 * TrackLookup.
	 */
	private AudioCacheService cacheService;
	/**
	 * The running metadata and artwork tasks, or null when none is kept.
	 */
	private AsyncTask<String, Void, TrackDetails> trackInfoLoader;
	private AsyncTask<String, Void, Bitmap> artworkLoader;

	/**
	 * The binder is cast to LocalBinder because the service runs in this process and hands itself
	 * out through it.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			cacheService.selectCache(CACHE_FILENAME, false);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// The next onServiceConnected sets it again.
			cacheService = null;
		}
	};

	/**
	 * The filter admits PLAYLIST_LOADED, PLAYLIST_EXPANDED and PLAYLIST_NOT_LOADED only.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// LOADED and EXPANDED both redisplay the current playlist; a NOT_LOADED with any
			// status other than NOT_FOUND changes nothing.
			if (!Audio519660_PlaylistManager.broadcast.PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				showPlaylist();
			}
			// a new user: the bundled playlist is expanded and saved, so the next load finds it
			else if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(Audio519660_PlaylistManager.extra.STATUS))) {
				// No tracks are added before build, so the current playlist becomes an empty one
				// named after the app, and the list stays empty until the expanded playlist is
				// broadcast.
				Audio519660_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("bundled", getString(R.string.app_name)).build());
				final Intent expand = new Intent(Audio519660_PlaylistManager.action.EXPAND, null, Audio519660.this, Audio519660_PlaylistManager.class);
				expand.putExtra(Audio519660_PlaylistManager.extra.FILES_RES_ID, R.array.playlist_files);
				expand.putExtra(Audio519660_PlaylistManager.extra.TITLES_RES_ID, R.array.playlist_titles);
				expand.putExtra(Audio519660_PlaylistManager.extra.DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
				expand.putExtra(Audio519660_PlaylistManager.extra.TRACK_TYPES_RES_ID, R.array.playlist_track_types);
				expand.putExtra(Audio519660_PlaylistManager.extra.SAVE_AFTER_EXPANDING, true);
				expand.putExtra(Audio519660_PlaylistManager.extra.FILENAME, PLAYLIST_FILENAME);
				startService(expand);
			}
		}
	};

	/**
	 * Sets up the list, then registers for playlist broadcasts, binds the cache service and asks
	 * for the playlist to be loaded.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		overlayCard = findViewById(R.id.overlay_card);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		final ListView list = findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// A tap looks the track up; its result is later stored under item.file.
				lookUpTrack(items.get(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Returning true consumes the long press, so no ordinary click is delivered for it
				// as well.
				showTrackInfo(items.get(position));
				return true;
			}
		});
		// Shows whatever playlist the manager already holds, or an empty list if there is none,
		// before any broadcast arrives.
		showPlaylist();

		// The receiver is registered before the load is started, so the load's result broadcast
		// can reach it.
		final IntentFilter filter = new IntentFilter(Audio519660_PlaylistManager.broadcast.PLAYLIST_LOADED);
		filter.addAction(Audio519660_PlaylistManager.broadcast.PLAYLIST_EXPANDED);
		filter.addAction(Audio519660_PlaylistManager.broadcast.PLAYLIST_NOT_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		startService(Audio519660_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Both tasks are cancelled, so their onPostExecute never runs against a destroyed
		// activity; AsyncTask calls onCancelled instead.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		cancelLoadingTrackInfo(this);
		detachTrackInfoArtworkLoader(this);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Rebuilds the rows from getCurrentPlaylist; a null playlist leaves them empty. For example, a
	 * playlist of three tracks gives three rows, and row 2 maps to tracks.get(2).
	 */
	private void showPlaylist() {
		final Playlist playlist = Audio519660_PlaylistManager.getCurrentPlaylist();
		items.clear();
		adapter.clear();
		if (playlist != null) {
			items.addAll(playlist.tracks);
			for (final AudioItem item : playlist.tracks) {
				adapter.add(item.title);
			}
		}
	}

	private void lookUpTrack(final AudioItem item) {
		// Only a successful lookup hides the card, through removeOverlayCard; the error result
		// only records the message.
		overlayCard.setText(item.title);
		overlayCard.setVisibility(View.VISIBLE);
		trackInfoError = null;
		// The listener keeps the activity and the item, so a success is stored under the tapped
		// item's file.
		new TrackLookup(cacheService, item, new TrackLookupListener(this, item)).start();
	}

	/**
	 * Reads the looked-up track's album, artist and genre off the UI thread. An item not looked up
	 * yet shows only its title and subtitle.
	 */
	private void showTrackInfo(final AudioItem item) {
		// The progress dialog is shown first; the title-only opener, the details opener or the
		// error reporter removes it.
		showDialog(3);
		// Cancels any earlier metadata task, so its onPostExecute cannot open the dialog for an
		// older item.
		cancelLoadingTrackInfo(this);
		// Keyed by item.file, the same key that removeOverlayCard stores under.
		infoTrack = loadedTracks.get(item.file);
		if (infoTrack == null) {
			// Runs on the main looper after this method returns, so the progress dialog appears
			// and is then removed.
			handler.post(new TitleOnlyInfoOpener(this, item));
			return;
		}
		trackInfoLoader = new AsyncTask<String, Void, TrackDetails>() {
			@Override
			protected TrackDetails doInBackground(final String... paths) {
				final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(paths[0]);
					// extractMetadata gives null for a tag the file lacks, and such nulls are
					// passed to TrackDetails as they are.
					return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
				}
				catch (final RuntimeException _re) {
					return null;
				}
				finally {
					release(retriever);
				}
			}

			@Override
			protected void onPostExecute(final TrackDetails details) {
				// Only non-null details reach the opener; a null result goes to the error
				// reporter.
				if (details != null) {
					new TrackDetailsOpener(Audio519660.this, item).onTrackDetails(details);
				}
				else {
					handler.post(new TrackInfoErrorReporter(Audio519660.this));
				}
			}
		}.execute(infoTrack.path);
	}

	/**
	 * showDialog builds each id once and reuses it until removeDialog. The progress dialog is
	 * removed after every use, so it is rebuilt each time, while the info dialog is built once and
	 * refilled by its show listener.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		if (id == 2) {
			// The reference lets fillTrackInfoDisplay and clearTrackInfoDisplay reach the dialog's
			// views later.
			trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
			final AlertDialog dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface shown) {
					// Runs on every showing, so a reused dialog always shows the info fields as
					// they are at that moment.
					fillTrackInfoDisplay();
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Fills dialog 2 from the info fields each time it is shown, and starts loading the track's
	 * embedded picture; the placeholder stays when there is none.
	 */
	private void fillTrackInfoDisplay() {
		// The order title, subtitle, heading, subheading, text, extra matches INFO_VIEW_IDS.
		final String[] values = { infoTitle, infoSubtitle, infoHeading, infoSubheading, infoText, infoExtra };
		for (int i = 0; i < INFO_VIEW_IDS.length; i++) {
			((TextView) trackInfoView.findViewById(INFO_VIEW_IDS[i])).setText(values[i]);
		}
		final ImageView artwork = trackInfoView.findViewById(R.id.info_artwork);
		// A title-only dialog has a null infoTrack, so it starts no artwork task.
		if (infoTrack != null) {
			// The task is kept in artworkLoader so that detachTrackInfoArtworkLoader can cancel it
			// before the next showing.
			artworkLoader = new AsyncTask<String, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(final String... paths) {
					final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try {
						retriever.setDataSource(paths[0]);
						final byte[] picture = retriever.getEmbeddedPicture();
						// decodeByteArray gives null for bytes it cannot decode, which leaves the
						// placeholder, just as a missing picture does.
						return picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
					}
					catch (final RuntimeException _re) {
						return null;
					}
					finally {
						release(retriever);
					}
				}

				@Override
				protected void onPostExecute(final Bitmap bitmap) {
					if (bitmap != null) {
						artwork.setImageBitmap(bitmap);
					}
				}
			}.execute(infoTrack.path);
		}
	}

	/**
	 * Called in both tasks' finally blocks, so the retriever is released whether reading succeeded
	 * or threw.
	 */
	private static void release(final MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (final IOException _ioe) {
			// nothing was left open
		}
	}

	/**
	 * Called from the lookup listener on success; it hides the card and records the track for
	 * later long presses.
	 */
	static void removeOverlayCard(final Audio519660 activity, final AudioItem item, final LoadedTrack lt) {
		activity.overlayCard.setVisibility(View.GONE);
		activity.loadedTracks.put(item.file, lt);
	}

	/**
	 * cancel(false) lets a running doInBackground finish but keeps onPostExecute from running;
	 * clearing the field makes a second call do nothing.
	 */
	static void cancelLoadingTrackInfo(final Audio519660 activity) {
		if (activity.trackInfoLoader != null) {
			activity.trackInfoLoader.cancel(false);
			activity.trackInfoLoader = null;
		}
	}

	/**
	 * Blanks the six text views and restores the placeholder picture, so the previous track's text
	 * and artwork are not shown under the new one; before the dialog is first created it does
	 * nothing.
	 */
	static void clearTrackInfoDisplay(final Audio519660 activity) {
		if (activity.trackInfoView != null) {
			for (final int id : INFO_VIEW_IDS) {
				((TextView) activity.trackInfoView.findViewById(id)).setText("");
			}
			((ImageView) activity.trackInfoView.findViewById(R.id.info_artwork)).setImageResource(R.drawable.artwork_placeholder);
		}
	}

	/**
	 * Drops the running artwork loader, so a late picture never lands in a newer dialog.
	 */
	static void detachTrackInfoArtworkLoader(final Audio519660 activity) {
		// cancel(false) keeps the old task's onPostExecute from setting its bitmap.
		if (activity.artworkLoader != null) {
			activity.artworkLoader.cancel(false);
			activity.artworkLoader = null;
		}
	}

	/*
	 * Listener for a track lookup started for a library item.
	 */
	static final class TrackLookupListener implements TrackLookup.ResultListener {
		final Audio519660 activity;
		final AudioItem item;

		TrackLookupListener(final Audio519660 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Success: hides the overlay card and stores the track under the item's file.
		 */
		@Override public final void onResult(final LoadedTrack lt) {
			Audio519660.removeOverlayCard(activity, item, lt);
		}

		/**
		 * Only codes -3 and -1 store the message in trackInfoError. Other codes are dropped.
		 */
		@Override public final void onResult(final String message, final int errorCode) {
			// only these error codes keep their message
			switch (errorCode) {
				case -3:
				case -1:
					activity.trackInfoError = message;
					break;
			}
		}

	}

	/**
	 * Callback for track details. It dismisses dialog 3 and opens dialog 2 for the given item.
	 */
	static final class TrackDetailsOpener implements TrackInfoCallback {
		final Audio519660 activity;
		final AudioItem item;

		TrackDetailsOpener(final Audio519660 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Sets every info field, then shows the dialog, whose show listener reads those fields.
		 */
		@Override public final void onTrackDetails(final TrackDetails track) {
			// removeDialog dismisses the progress dialog and drops it, so the next long press
			// builds a fresh one.
			activity.removeDialog(3);
			// The task has already delivered its result by now, so this call mostly clears the
			// field.
			Audio519660.cancelLoadingTrackInfo(activity);
			activity.infoTitle = item.title;

			// A null result still opens the dialog, with an empty heading, subheading and text.
			if (track != null) {
				activity.infoHeading = track.heading;
				activity.infoSubheading = track.subheading;
				activity.infoText = track.text;
			}
			else {
				activity.infoHeading = "";
				activity.infoSubheading = "";
				activity.infoText = "";
			}
			// The extra view is always left empty by this opener.
			activity.infoExtra = "";
			activity.infoSubtitle = item.subtitle;
			Audio519660.clearTrackInfoDisplay(activity);
			// All info fields are assigned before showDialog(2) is called.
			activity.trackInfoShown = true;
			// Detaching comes before showDialog, because showing the dialog starts a new artwork
			// task in fillTrackInfoDisplay.
			Audio519660.detachTrackInfoArtworkLoader(activity);
			activity.showDialog(2);
		}
	}

	/**
	 * Opens dialog 2 with only the item's title and subtitle, leaving every other info field empty.
	 */
	static final class TitleOnlyInfoOpener implements Runnable {
		final Audio519660 activity;
		final AudioItem item;

		TitleOnlyInfoOpener(final Audio519660 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Follows the same order as the details opener: the old tasks are dropped and every field
		 * is set before showDialog.
		 */
		@Override public final void run() {
			activity.removeDialog(3);
			Audio519660.cancelLoadingTrackInfo(activity);
			Audio519660.detachTrackInfoArtworkLoader(activity);
			activity.infoTitle = item.title;
			activity.infoHeading = "";
			activity.infoSubheading = "";
			activity.infoText = "";
			activity.infoExtra = "";
			activity.infoSubtitle = item.subtitle;
			Audio519660.clearTrackInfoDisplay(activity);
			activity.trackInfoShown = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Dismisses dialog 3 and reports the failure with a long toast.
	 */
	static final class TrackInfoErrorReporter implements Runnable {
		final Audio519660 activity;

		TrackInfoErrorReporter(final Audio519660 activity) {
			this.activity = activity;
		}

		@Override public final void run() {
			// The info fields and the info dialog are left as they were; only a long toast reports
			// the failure.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
