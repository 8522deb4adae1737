/*
 * Shows the download list: a RecyclerView backed by one static adapter that is filled from
 * DownloadDatabase the first time a view is created and is then reused by later fragment
 * instances. The fragment's onDownload… methods pass service events to the adapter, which finds
 * rows by idx (audio rows positive, video rows negated) and updates, inserts or removes them.
 * Tapping a finished row opens its file, and a long press offers to share it. The row button
 * either asks DownloadService to cancel a running download or, after confirmation, deletes the
 * file, its database and media store records, and the row.
 */
package com.velmedex.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DownloadListFragment extends Fragment implements RecyclerViewClickListener
{
	/**
	 * Static like the adapter below, which reads it: each new instance points it at its own
	 * activity, so the adapter's dialogs never use a destroyed one.
	 */
	private static Context mContext;
	/**
	 * Static, so the list and its rows outlive a recreated fragment. It is built only once, in
	 * onCreateView, and every forwarder below assumes that has already happened.
	 */
	private static DownloadListAdapterRecycler mRecyclerAdapter;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Stores the host activity rather than the passed context; the adapter builds dialogs and
		// starts the service with it.
		mContext = this.getActivity();
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.slsmyyfoasfqd, container, false);
		// Only the first view creation loads rows from the database; later ones reattach the
		// existing adapter, since init would replace the rows currently showing progress.
		if(mRecyclerAdapter == null)
		{
			mRecyclerAdapter = new DownloadListAdapterRecycler(this);
			mRecyclerAdapter.init(getAllDownloadsFromDatabase());
		}

		RecyclerView recyclerView = rootView.findViewById(R.id.EymQPilQNKEC);

		// Without an item animator, the frequent notifyItemChanged calls from progress updates
		// redraw rows in place with no change animation.
		recyclerView.setItemAnimator(null);

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(mRecyclerAdapter);

		return rootView;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Hides the soft keyboard whenever the options menu is built for this page.
		MainActivity.hideKeyboard(getActivity());
	}
	private ArrayList<DownloadItem> getAllDownloadsFromDatabase()
	{
		// The adapter keeps this exact list object through init, not a copy.
		return DownloadDatabase.getInstance(getActivity()).getAllDownloadsAsTrack();
	}
	/**
	 * These forwarders pass events straight to the shared adapter; the Mp4 ones receive the
	 * positive idx, and the adapter negates it to find the video row.
	 */
	public void onDownloadMp4Finished(DownloadItem t)
	{
		mRecyclerAdapter.onDownloadMp4Finished(t);
	}
	public void onDownloadMp3Finished(final DownloadItem t)
	{
		mRecyclerAdapter.onDownloadMp3Finished(t);
	}
	public void onDownloadMp4Started(DownloadItem t)
	{
		mRecyclerAdapter.onDownloadMp4Started(t);
	}
	public void onDownloadMp3Started(final DownloadItem t)
	{
		mRecyclerAdapter.onDownloadMp3Started(t);
	}
	public void onDownloadMp4Cancelled(DownloadItem t)
	{
		mRecyclerAdapter.onDownloadMp4Cancelled(t);
	}
	public void onDownloadMp3Cancelled(DownloadItem t)
	{
		mRecyclerAdapter.onDownloadMp3Cancelled(t);
	}
	public void onDownloadMp4Failed(DownloadItem t)
	{
		mRecyclerAdapter.onDownloadMp4Failed(t);
	}
	public void onDownloadMp3Failed(DownloadItem t)
	{
		mRecyclerAdapter.onDownloadMp3Failed(t);
	}
	/**
	 * idx is the positive download index for both kinds; a progress of 100 or more shows the row
	 * as finished the next time it is bound.
	 */
	public void onDownloadMp4Progress(int idx, int progressMp4, String downloadingMp4)
	{
		mRecyclerAdapter.onDownloadMp4Progress(idx, progressMp4, downloadingMp4);
	}
	public void onDownloadMp3Progress(int idx, int progressMp3, String downloadingMp3)
	{
		mRecyclerAdapter.onDownloadMp3Progress(idx, progressMp3, downloadingMp3);
	}

	public void onDownloadMp4Queued(DownloadItem t)
	{
		mRecyclerAdapter.onDownloadMp4Queued(t);
	}

	public void onDownloadMp3Queued(DownloadItem t)
	{
		mRecyclerAdapter.onDownloadMp3Queued(t);
	}
	/**
	 * Video files (.mp4, saved on external storage) are removed from the video table, the rest from
	 * the audio table.
	 * The selection binds the path as an argument on the DATA column. Exceptions are swallowed so
	 * a failed media store update never stops the rest of a delete.
	 */
	private void deleteFromMediaStore(Context context, String fileFullPath)
	{
		try
		{
			Uri rootUri = fileFullPath.endsWith(DownloadConstants.strDotMark + DownloadConstants.strMp4) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.getContentUriForPath(fileFullPath);
			context.getContentResolver().delete(rootUri,
					  MediaStore.MediaColumns.DATA + DownloadConstants.strEquationMark + DownloadConstants.strQuestionMark,
					  new String[] {fileFullPath});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void recyclerViewItemClicked(View v, int position)
	{
		// getItem returns null for a position outside the list, such as the -1 a holder reports
		// while it is being removed.
		final DownloadItem t = mRecyclerAdapter.getItem(position);
		if(t == null)
			return;
		// Rows still queued or downloading are not opened.
		if(t.progress < 100)
			return;
		Context context = v.getContext();
		if(context == null)
			return;
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		// The read grant lets the chosen app open the FileProvider content URI; NEW_TASK allows
		// the start from a context that is not an activity.
		viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		// A row counts as audio when it has a file path and a positive idx; otherwise it is
		// treated as video, and a row with neither path only leaves the list.
		if(t.filePath != null && t.idx > 0)
		{
			File f = new File(t.filePath);
			if(f.exists())
			{
				try
				{
					// getUriForFile throws if the file lies outside the provider's configured
					// paths, and startActivity throws when no app handles the type; both cases end
					// in the toast.
					viewIntent.setDataAndType(FileProvider.getUriForFile(context, "com.example.byt" + DownloadConstants.str_suffix_provider, f), DownloadConstants.str_for_mimetype_Audio_Mpeg);
					context.startActivity(viewIntent);
				}
				catch(Exception e)
				{
					Toast.makeText(context, DownloadConstants.str_no_app_for_mp3, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			else
			{
				// The file is gone, so the stale record is dropped; only if that succeeds is the
				// search page told and the row removed. The cast requires the view's context to be
				// MainActivity.
				if(DownloadDatabase.getInstance(context).delete(t.id))
				{
					((MainActivity)context).GetSearchFragment().setDeleted(t.id);
					mRecyclerAdapter.remove(t.idx);
				}
			}
		}
		else if(t.filePathVideo != null)
		{
			File f = new File(t.filePathVideo);
			if(f.exists())
			{
				try
				{
					viewIntent.setDataAndType(FileProvider.getUriForFile(context, "com.example.byt" + DownloadConstants.str_suffix_provider, f), DownloadConstants.str_for_mimetype_Video_Mpeg);
					context.startActivity(viewIntent);
				}
				catch(Exception e)
				{
					Toast.makeText(context, DownloadConstants.str_no_app_for_mp4, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				if(DownloadDatabase.getInstance(context).deleteVideo(t.id))
				{
					((MainActivity)context).GetSearchFragment().setDeletedVideo(t.id);
					mRecyclerAdapter.removeVideo(t.idx);
				}
			}
		}
		else
		{
			// removeVideo takes this pathless row out only if its idx is negative.
			mRecyclerAdapter.removeVideo(t.idx);
		}
	}

	@Override
	public boolean recyclerViewItemLongClicked(View v, int position)
	{
		final DownloadItem t = mRecyclerAdapter.getItem(position);
		if(t == null)
			return false;
		// Same rule as a tap: unfinished rows get no menu, and returning false leaves the long
		// press unconsumed.
		if(t.progress < 100)
			return false;
		final Context context = v.getContext();
		if(context == null)
			return false;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// A one-item list dialog whose label is a string resource passed through StringDecryptor;
		// choosing the item shares the file.
		builder
				  .setTitle(t.title)
				  .setItems(new String[] {StringDecryptor.getInstance().decryptedstr(context.getString(R.string.sJdiZQgMFxvr))}, new DialogInterface.OnClickListener()
				  {
					  @Override
					  public void onClick(DialogInterface dialog, int which)
					  {
						  Intent intent = new Intent(Intent.ACTION_SEND);
						  // The audio path is used whenever it is set, even if a video path exists
						  // too.
						  if(t.filePath != null)
						  {
							  Uri uri = FileProvider.getUriForFile(context, "com.example.byt" + DownloadConstants.str_suffix_provider, new File(t.filePath));
							  intent.setType(DownloadConstants.str_for_mimetype_Audio_Mpeg);
							  intent.putExtra(Intent.EXTRA_STREAM, uri);
						  }
						  else
						  {
							  Uri uri = FileProvider.getUriForFile(context, "com.example.byt" + DownloadConstants.str_suffix_provider, new File(t.filePathVideo));
							  intent.setType(DownloadConstants.str_for_mimetype_Video_Mpeg);
							  intent.putExtra(Intent.EXTRA_STREAM, uri);
						  }

						  // A chooser lets the user pick the receiving app each time; its title is
						  // also a resource passed through StringDecryptor.
						  context.startActivity(Intent.createChooser(intent, StringDecryptor.getInstance().decryptedstr(context.getString(R.string.OuqQFuvYAPWOlC))));
					  }
				  }).create().show();
		return true;
	}

	public class DownloadListAdapterRecycler extends RecyclerView.Adapter<DownloadListAdapterRecycler.ViewHolderRecycler>
	{
		/**
		 * Rows in display order, with new downloads inserted at position 0. Because video rows
		 * hold the negated idx, one download can have both an audio and a video row without a
		 * clash.
		 */
		private ArrayList<DownloadItem> mData = new ArrayList<>();
		private String filterString = "";
		private final RecyclerViewClickListener mRecyclerViewClickListener;

		class ViewHolderRecycler extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
		{
			public final TextView title;
			final TextView status;
			final ProgressBar progressbar;
			final Button delete;
			final TextView thumb;


			ViewHolderRecycler(View itemView)
			{
				super(itemView);
				title = itemView.findViewById(R.id.NsPUDbvtmzojS);
				status = itemView.findViewById(R.id.finVLCqFQjyyD);
				progressbar = itemView.findViewById(R.id.QcEKUrYhVl);
				// Each holder gets its own drawable from the factory.
				progressbar.setProgressDrawable(ProgressDrawableFactory.createDrawable());
				delete = itemView.findViewById(R.id.JnXiDLsjAp);

				thumb = itemView.findViewById(R.id.teLBHckLnFkEAz);
				// thumb and delete draw icon glyphs from the font held in DownloadConstants.
				thumb.setTypeface(DownloadConstants.awsomeFont);
				thumb.setTextSize(30f);

				delete.setTypeface(DownloadConstants.awsomeFont);

				itemView.setOnClickListener(this);
				itemView.setOnLongClickListener(this);
			}

			@Override
			public void onClick(View v)
			{
				// Both kinds of click go to the fragment, which looks the row up again by
				// position.
				mRecyclerViewClickListener.recyclerViewItemClicked(v, this.getLayoutPosition());
			}

			@Override
			public boolean onLongClick(View v)
			{
				return mRecyclerViewClickListener.recyclerViewItemLongClicked(v, this.getLayoutPosition());
			}
		}

		DownloadListAdapterRecycler(RecyclerViewClickListener recyclerViewClickListener)
		{
			this.mRecyclerViewClickListener = recyclerViewClickListener;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		DownloadItem getItemFromIdx(int idx)
		{
			// Linear search returning the first row with this exact idx, or null; pass the negated
			// idx to find a video row.
			for(DownloadItem d : mData) {
				if(d.idx == idx)
					return d;
			}
			return null;
		}
		void init(ArrayList<DownloadItem> list)
		{
			// Takes the caller's list as is and redraws every row.
			mData = list;
			notifyDataSetChanged();
		}
		void remove(int idx)
		{
			// Removing from mData inside the for-each works only because the loop breaks right
			// after; continuing would throw ConcurrentModificationException. j tracks the position
			// for notifyItemRemoved.
			int j=0;
			for(DownloadItem t : mData)
			{
				// Matches only an audio row, so the video row of the same download, which has the
				// negated idx, is never removed here.
				if(t.idx == idx && t.filePath != null && t.idx > 0)
				{
					mData.remove(t);
					notifyItemRemoved(j);
					break;
				}
				j++;
			}
		}
		void removeVideo(int idx)
		{
			int j=0;
			for(DownloadItem t : mData)
			{
				// Matches a row with a video path or a negative idx; for example, removeVideo(-7)
				// removes the row whose idx is -7.
				if(t.idx == idx && (t.filePathVideo != null || t.idx < 0))
				{
					mData.remove(t);
					notifyItemRemoved(j);
					break;
				}
				j++;
			}
		}
		@Override
		public int getItemCount()
		{
			return mData.size();
		}

		@Override
		@SuppressLint("SetTextI18n")
		public void onBindViewHolder(final ViewHolderRecycler holder, int position)
		{
			final DownloadItem t = mData.get(position);
			holder.title.setText(t.title);
			holder.progressbar.setProgress(t.progress);
			holder.status.setText(t.description);

			// Finished rows hide the progress bar and label the button as delete; unfinished rows
			// show the bar and label it as cancel.
			if(t.progress >= 100)
			{
				holder.progressbar.setVisibility(View.GONE);
				holder.delete.setText(DownloadConstants.fa_delete + (" ") + DownloadConstants.fa_str_delete);
			}
			else
			{
				holder.progressbar.setVisibility(View.VISIBLE);
				holder.delete.setText(DownloadConstants.fa_remove + (" ") + DownloadConstants.fa_str_cancel);
			}
			// An idx of 0 or more shows the music glyph, and a negative one the video glyph.
			if(t.idx >= 0)
			{
				holder.thumb.setText(DownloadConstants.fa_music);
			}
			else
			{
				holder.thumb.setText(DownloadConstants.fa_video);
			}
			holder.delete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(t.progress < 100)
					{
						// A copy, so making idx positive below does not change the row in mData.
						// For example, a row with idx -7 cancels the MP4 download of idx 7.
						DownloadItem track = new DownloadItem(t);
						Intent i = new Intent(mContext, DownloadService.class);
						// The action is chosen from the sign before the copy's idx is made
						// positive: a positive idx cancels the MP3 download, and zero or negative
						// cancels the MP4.
						i.putExtra(DownloadConstants.strAction, track.idx > 0 ? DownloadService.SERVICE_DOWNLOAD_MP3_CANCELLED : DownloadService.SERVICE_DOWNLOAD_MP4_CANCELLED);
						if(track.idx < 0)
							track.idx *= -1;
						i.putExtra(DownloadConstants.strT, track);
						mContext.startService(i);
					}
					else
					{
						// The row is looked up again by idx; a missing row, or one with no file
						// path, shows a toast from a string resource instead.
						final DownloadItem track = mRecyclerAdapter.getItemFromIdx(t.idx);
						if(track == null)
						{
							Toast.makeText(mContext, StringDecryptor.getInstance().decryptedstr(mContext.getString(R.string.kpsztPybfZSliim)), Toast.LENGTH_SHORT).show();
							return;
						}
						if(track.filePath == null && track.filePathVideo == null)
						{
							Toast.makeText(mContext, StringDecryptor.getInstance().decryptedstr(mContext.getString(R.string.kpsztPybfZSliim)), Toast.LENGTH_SHORT).show();
						}
						else
						{
							// Same audio test as the tap handler; anything else is deleted as
							// video.
							final boolean isMp3 = track.filePath != null && track.idx > 0;
							if(mContext == null)
							{
								mContext = getActivity();
							}
							// No dialog is built on a context that is not MainActivity or is
							// finishing.
							if(!(mContext instanceof MainActivity) || ((MainActivity) mContext).isFinishing())
							{
								return;
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							// Title, message and button labels are string resources passed through
							// StringDecryptor, and the message ends with the path to be deleted.
							// The negative button only dismisses the dialog.
							builder.setTitle(StringDecryptor.getInstance().decryptedstr(mContext.getString(R.string.ebZUzlMrEoS)))
									  .setMessage(StringDecryptor.getInstance().decryptedstr(mContext.getString(R.string.qpHFTuqWEQPwC)) + "\n" + (isMp3 ? track.filePath : track.filePathVideo))
									  .setNegativeButton(StringDecryptor.getInstance().decryptedstr(mContext.getString(R.string.qUJlgIwpnnVNASG)), null)
									  .setPositiveButton(StringDecryptor.getInstance().decryptedstr(mContext.getString(R.string.YkNgDxOtKayQd)),
												 new DialogInterface.OnClickListener()
												 {
													 @Override
													 public void onClick(DialogInterface dialog, int which)
													 {
														 if(isMp3)
														 {
															 File f = new File(track.filePath);
															 // A failed file delete is only logged; the database,
															 // media store, list row and search page are updated
															 // anyway.
															 if(!f.delete())
															 {
																 Log.e(String.valueOf(65), f.getAbsolutePath());
															 }
															 DownloadDatabase.getInstance(mContext).delete(track.id);
															 deleteFromMediaStore(mContext, f.getAbsolutePath());
															 mRecyclerAdapter.remove(track.idx);
															 ((MainActivity) mContext).GetSearchFragment().setDeleted(track.id);
														 }
														 else
														 {
															 File f = new File(track.filePathVideo);
															 if(!f.delete())
															 {
																 Log.e(String.valueOf(65), f.getAbsolutePath());
															 }
															 deleteFromMediaStore(mContext, f.getAbsolutePath());
															 DownloadDatabase.getInstance(mContext).deleteVideo(track.id);
															 mRecyclerAdapter.removeVideo(track.idx);

															 ((MainActivity) mContext).GetSearchFragment().setDeletedVideo(track.id);
														 }
													 }
												 }).create().show();
						}
					}
				}
			});
		}

		@Override
		public ViewHolderRecycler onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.kmuaengdh, parent, false);
			return new ViewHolderRecycler(v);
		}
		DownloadItem getItem(int position)
		{
			try
			{
				// An out-of-range position is caught and yields null, which the click handlers
				// treat as nothing to do.
				return mData.get(position);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		void onDownloadMp3Queued(DownloadItem t)
		{
			// The queued row is a copy: it keeps idx, drops the video path, starts at progress 0
			// with the queued text, and goes to the top.
			DownloadItem track = new DownloadItem(t);
			track.filePathVideo = null;
			track.description = DownloadConstants.str_download_queued;
			track.progress = 0;
			mData.add(0, track);
			notifyItemInserted(0);
		}

		void onDownloadMp4Queued(DownloadItem t)
		{
			// For example, queuing idx 7 adds a row with idx -7 and no audio path, so later Mp4
			// events for 7 find it by comparing with -7.
			DownloadItem track = new DownloadItem(t);
			// video entries are kept with a negated idx
			track.idx = -track.idx;
			track.filePath = null;
			track.description = DownloadConstants.str_download_queued;
			track.progress = 0;
			mData.add(0, track);
			notifyItemInserted(0);
		}

		/**
		 * Updates the first row with this idx and redraws only that row; an idx with no row is
		 * ignored.
		 */
		void onDownloadMp3Progress(int idx, int progress, String desc)
		{
			int j=0;
			for(DownloadItem track : mData)
			{
				if(track.idx == idx)
				{
					track.progress = progress;
					track.description = DownloadConstants.str_downloading + (" ") + desc;
					notifyItemChanged(j);
					break;
				}
				j++;
			}
		}

		void onDownloadMp4Progress(int idx, int progress, String desc)
		{
			int j=0;
			for(DownloadItem track : mData)
			{
				// Compares with the negated idx: onDownloadMp4Progress(7, 40, d) sets progress 40
				// on the row whose idx is -7.
				if(track.idx == -idx)
				{
					track.progress = progress;
					track.description = DownloadConstants.str_downloading + (" ") + desc;
					notifyItemChanged(j);
					break;
				}
				j++;
			}
		}
		void onDownloadMp3Cancelled(DownloadItem t)
		{
			int j=0;
			for(DownloadItem track : mData)
			{
				// Cancelled and failed downloads are handled alike: their row is simply removed.
				if(track.idx == t.idx)
				{
					mData.remove(track);
					notifyItemRemoved(j);
					break;
				}
				j++;
			}
		}
		void onDownloadMp4Cancelled(DownloadItem t)
		{
			int j=0;
			for(DownloadItem track : mData)
			{
				if(track.idx == -t.idx)
				{
					mData.remove(track);
					notifyItemRemoved(j);
					break;
				}
				j++;
			}
		}
		void onDownloadMp3Failed(DownloadItem t)
		{
			int j=0;
			for(DownloadItem track : mData)
			{
				if(track.idx == t.idx)
				{
					mData.remove(track);
					notifyItemRemoved(j);
					break;
				}
				j++;
			}
		}
		void onDownloadMp4Failed(DownloadItem t)
		{
			int j=0;
			for(DownloadItem track : mData)
			{
				if(track.idx == -t.idx)
				{
					mData.remove(track);
					notifyItemRemoved(j);
					break;
				}
				j++;
			}
		}

		void onDownloadMp3Started(DownloadItem t)
		{
			int j=0;
			for(DownloadItem track : mData)
			{
				if(track.idx == t.idx)
				{
					// Only the status text changes; progress stays at the 0 set when the row was
					// queued.
					track.description = DownloadConstants.str_downloading;
					notifyItemChanged(j);
					break;
				}
				j++;
			}
		}
		void onDownloadMp4Started(DownloadItem t)
		{
			int j=0;
			for(DownloadItem track : mData)
			{
				if(track.idx == -t.idx)
				{
					track.description = DownloadConstants.str_downloading;
					notifyItemChanged(j);
					break;
				}
				j++;
			}
		}

		void onDownloadMp3Finished(DownloadItem t)
		{
			int j=0;
			for(DownloadItem track : mData)
			{
				if(track.idx == t.idx)
				{
					track.isDownloaded = true;
					track.progress = 100;
					// Copies the finished file path into the row so taps and the delete button can
					// reach the file; progress 100 switches the row to its finished look.
					track.filePath = t.filePath;
					track.description = DownloadConstants.str_downloaded;
					notifyItemChanged(j);
					break;
				}
				j++;
			}
		}
		void onDownloadMp4Finished(DownloadItem t)
		{
			int j=0;
			for(DownloadItem track : mData)
			{
				if(track.idx == -t.idx)
				{
					track.isDownloadedVideo = true;
					track.progress = 100;
					// Same as the audio case, but the video path and the video downloaded flag are
					// set on the negated-idx row.
					track.filePathVideo = t.filePathVideo;
					track.description = DownloadConstants.str_downloaded;
					notifyItemChanged(j);
					break;
				}
				j++;
			}
		}
	}
}
