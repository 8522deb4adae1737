/*
 * Finds a direct MP3 link for one media item by trying several remote converter services in turn,
 * and carries the item's metadata, file paths and download state between components as a
 * Serializable. generateDireckLinkToMp3 walks convertEngines in the order given by
 * DownloadConstants.converterOrder and stops at the first engine that succeeds. Each engine
 * broadcasts the item before and after its attempt, and on success stores the link in
 * directLinkToMp3 and sets convertingSucceeded. convertingWith records which engine ran last.
 * Ringtone sources fall back to resolving a redirect of videoLink, and some converter requests
 * carry a signature computed by running a bundled script through Rhino.
 */
package com.velmedex.download;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * Instances travel inside Intent extras as a Serializable, so every field, including the engine
 * objects below, must stay serializable.
 */
public class DownloadItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Percentages of the audio and video downloads; the completed-file constructor sets both to
	 * 100.
	 */
	int progress = 0;
	int progressVideo = 0;
	boolean isDownloaded = false;
	boolean isDownloading = false;
	boolean isDownloadedVideo = false;
	boolean isDownloadingVideo = false;
	boolean isQueued = false;
	boolean isQueuedVideo = false;
	
	boolean isPreparingMp3 = false;
	boolean isPreviewingMp3 = false;
	
	int previewTime = 0;
	
	int bufferedPercentage = 0;
	
	/**
	 * Stays -1 until an engine starts, then holds that engine's index (0 to 3). It is left at the
	 * last engine tried even when that engine fails.
	 */
	int convertingWith = -1;
	boolean convertingSucceeded = false;
	
	//
	// engines
	//
	interface ConvertEngine extends Serializable {
	    boolean convert(LocalBroadcastManager localBroadcastManager);
	}
	/**
	 * The array index is the engine number used by converterOrder and by the logs. Each wrapper
	 * broadcasts the item's state before and after the conversion attempt, so listeners see
	 * convertingWith change and then see the result.
	 */
	private final ConvertEngine convertEngines[] = new ConvertEngine[] {
		new ConvertEngine() {
			@Override
			public boolean convert(LocalBroadcastManager localBroadcastManager) {
				sendStatusUpdateBroadcast(localBroadcastManager);
				boolean ret = getLinkToMp3FromMyEngine();
				// On success, logs the engine index as the message under a fixed numeric tag.
				if(ret) Log.e(""+(int)'A', ""+(int)'\0');
				sendStatusUpdateBroadcast(localBroadcastManager);
				return ret;
			}
		},
		new ConvertEngine() {
			@Override
			public boolean convert(LocalBroadcastManager localBroadcastManager) {
				sendStatusUpdateBroadcast(localBroadcastManager);
				boolean ret = getLinkToMp3FromEngine1();
				if(ret) Log.e(""+(int)'A', ""+(int)'\1');
				sendStatusUpdateBroadcast(localBroadcastManager);
				return ret;
			}
		},
		new ConvertEngine() {
			@Override
			public boolean convert(LocalBroadcastManager localBroadcastManager) {
				sendStatusUpdateBroadcast(localBroadcastManager);
				boolean ret = getLinkToMp3FromEngine2();
				if(ret) Log.e(""+(int)'A', ""+(int)'\2');
				sendStatusUpdateBroadcast(localBroadcastManager);
				return ret;
			}
		},
		new ConvertEngine() {
			@Override
			public boolean convert(LocalBroadcastManager localBroadcastManager) {
				sendStatusUpdateBroadcast(localBroadcastManager);
				boolean ret = getLinkToMp3FromEngine3();
				if(ret) Log.e(""+(int)'A', ""+(int)'\3');
				sendStatusUpdateBroadcast(localBroadcastManager);
				return ret;
			}
		},
	};
	
	// Infos ===================================================================
	
	final String id;
	String published;
	String title;
	String description;
	String videoLink;
	String thumbnailLink;
	String thumbnailLinkHigh;
	float rating;
	String viewCount;
	String duration;
	
	private int retries = 0;
	private boolean isLoadingInfo = false;
	private boolean isLoadedInfo = false;
	
	/**
	 * A random non-negative int drawn below Integer.MAX_VALUE, used to tell items apart.
	 */
	int idx;
	
	private String source;

	// Files ===================================================================

	String filePath;
	String filePathVideo;
	
// Functions ===============================================================
	
	public DownloadItem(String VideoId) {
		id = VideoId;
	}
	/**
	 * Describes an already downloaded file, so both progress values start at 100.
	 */
	public DownloadItem(String VideoId, String Title, String FilePath, String FilePathVideo) {
		
		idx = (int) (Math.random() * Integer.MAX_VALUE);
		// The sign marks whether a video file exists: a positive idx means audio only, a negative
		// one means a video path is present. A drawn 0 stays 0 either way.
		if(FilePathVideo != null) idx *= -1;
		
		id = VideoId;
		title = Title;
		filePath = FilePath;
		filePathVideo = FilePathVideo;
		
		progress = 100;
		progressVideo = 100;
	}
	public DownloadItem(String Source, String ItemId, String ItemPublished, String ItemTitle,
			String ItemDescription, String ItemVideoLink, String ItemThumbnailLink,
			float ItemRating, String ItemViewCount, String ItemDuration, boolean IsDownloaded, boolean IsDownloadedVideo) {
		idx = (int) (Math.random() * Integer.MAX_VALUE);
		source = Source;
		id = ItemId;
		published = ItemPublished;
		title = ItemTitle;
		description = ItemDescription;
		videoLink = ItemVideoLink;
		thumbnailLink = ItemThumbnailLink;
		rating = ItemRating;
		viewCount = ItemViewCount;
		duration = ItemDuration;
		isDownloaded = IsDownloaded;
		isDownloadedVideo = IsDownloadedVideo;
	}
	/**
	 * Copies metadata, paths and download flags. Queue, preview, buffering and conversion state,
	 * including directLinkToMp3, are not copied and keep their defaults in the new item.
	 */
	public DownloadItem(DownloadItem another) {
		idx = another.idx;
		id = another.id;
		published = another.published;
		title = another.title;
		description = another.description;
		videoLink = another.videoLink;
		thumbnailLink = another.thumbnailLink;
		thumbnailLinkHigh = another.thumbnailLinkHigh;
		rating = another.rating;
		viewCount = another.viewCount;
		duration = another.duration;
		retries = another.retries;
		source = another.source;
		progress = another.progress;
		progressVideo = another.progressVideo;
		filePath = another.filePath;
		filePathVideo = another.filePathVideo;
		isDownloaded = another.isDownloaded;
		isDownloading = another.isDownloading;
		isDownloadedVideo = another.isDownloadedVideo;
		isDownloadingVideo = another.isDownloadingVideo;
		isLoadingInfo = another.isLoadingInfo;
		isLoadedInfo = another.isLoadedInfo;
	}

	@Override
	public String toString() {
		return title;
	}
	
	/**
	 * Sends the whole item, serialized, as an extra. Passing a null manager skips the broadcast
	 * entirely, which is how the indexed overload runs an engine without notifying anyone.
	 */
	private void sendStatusUpdateBroadcast(LocalBroadcastManager localBroadcastManager) {
		Intent in = new Intent(DownloadConstants.strDownloadServiceYt3);
		in.putExtra(DownloadConstants.strAction, DownloadService.SERVICE_DOWNLOAD_STATUS_UPDATE);
		in.putExtra(DownloadConstants.strT, this);
		if(localBroadcastManager != null) localBroadcastManager.sendBroadcast(in);
	}
	
	/**
	 * Runs the single engine i with no broadcasts; i must be 0 to 3 or the array access throws.
	 */
	boolean generateDireckLinkToMp3(int i) {
		return convertEngines[i].convert(null);
	}
	
	boolean generateDireckLinkToMp3(LocalBroadcastManager localBroadcastManager) {
		try {
			for(int i = 0; i < convertEngines.length; i++) {
				// converterOrder maps attempt number to engine index, so it needs at least as many
				// entries as there are engines, each of them a valid index.
				if(convertEngines[DownloadConstants.converterOrder[i]].convert(localBroadcastManager)) {
					return true;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			// Reached only when an engine throws. For YouTube sources this retries engines 1, 2, 3
			// and then 0 directly, without broadcasts.
			if(source.contains(DownloadConstants.strYoutube)) {
				if (getLinkToMp3FromEngine1()) {
					Log.e(""+(int)'A', ""+(int)'\1');
					return true;
				} else if (getLinkToMp3FromEngine2()) {
					Log.e(""+(int)'A', ""+(int)'\2');
					return true;
				} else if (getLinkToMp3FromEngine3()) {
					Log.e(""+(int)'A', ""+(int)'\3');
					return true;
				} else if (getLinkToMp3FromMyEngine()) {
					Log.e(""+(int)'A', ""+(int)'\0');
					return true;
				}
			} else if(source.contains(DownloadConstants.strRingtone)) {
				// A ringtone counts as converted even if the redirect lookup fails; in that case
				// videoLink itself becomes the MP3 link.
				directLinkToMp3 = getLinkToMp3FromRingtone() ? directLinkToMp3 : videoLink;
				return true;
			}
		}
		// a ringtone's own link stands in when no engine finds one, as when one throws
		if(source.contains(DownloadConstants.strRingtone)) {
			directLinkToMp3 = getLinkToMp3FromRingtone() ? directLinkToMp3 : videoLink;
			return true;
		}
		return false;
	}
	
	String directLinkToMp3;
	/**
	 * Makes one request without following redirects. The Location header becomes the link if the
	 * server sends one, and otherwise videoLink is used. It returns true for any response,
	 * including error statuses, and false only when the request throws.
	 */
	private boolean getLinkToMp3FromRingtone() {
        HttpURLConnection conn = null;
		try {
			URL url =  new URL(videoLink);
	        conn = (HttpURLConnection)url.openConnection();
	        
	        conn.setConnectTimeout(10000);
	        conn.setReadTimeout(20000);
	        
	        conn.setInstanceFollowRedirects(false);
	        conn.connect();
	        String location = conn.getHeaderField(DownloadConstants.strLocation);
	        if(location != null) directLinkToMp3 = location;
	        else {
	        	directLinkToMp3 = videoLink;
	        }
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if(conn != null) conn.disconnect();
		}
	}
	/**
	 * Pushes videoLink to the converter and requires the reply to echo back id. It then reads the
	 * item info, waits up to ten one-second polls for the serving status, and builds a signed
	 * download URL from the returned h2, r and ts_create values.
	 */
	private boolean getLinkToMp3FromEngine1() {
		try {
			int maxSecondsToWaitForServing = 10;
			String data = null;
			String status = null;
			JSONObject jo = null;
			
			convertingWith = 1;
			
			data = HttpUtil.get(DownloadConstants.str_link_to_converter + DownloadConstants.str_pushitem + videoLink + DownloadConstants.str_converter_parameters + sigUrl(System.currentTimeMillis()));
			if(data == null || !data.equals(id)) return false;
			
			data = HttpUtil.get(DownloadConstants.str_link_to_converter + DownloadConstants.str_iteminfo + id + DownloadConstants.str_converter_parameters2 + sigUrl(System.currentTimeMillis()));
			if(data == null || (data != null && data.toLowerCase(Locale.ENGLISH).contains(DownloadConstants.strError))) return false;
			// Strips a 7-character prefix and one trailing character around the JSON object, so a
			// reply of seven leading characters followed by {...} and one closing character parses
			// as just {...}.
			data = data.substring(7, data.length()-1);
			jo = new JSONObject(data);
			status = jo.getString(DownloadConstants.strStatus);
			String h2 = jo.getString(DownloadConstants.strH2);
			String r = jo.getString(DownloadConstants.strR);
			String ts_create = jo.getString(DownloadConstants.strTs_create);
			// poll the converter once a second until the item is being served
            while(!status.equals(DownloadConstants.strServing) && maxSecondsToWaitForServing > 0) {
            	Thread.sleep(1000); maxSecondsToWaitForServing--;
            	try {
                	data = HttpUtil.get(DownloadConstants.str_link_to_converter + DownloadConstants.str_iteminfo + id + DownloadConstants.str_converter_parameters2 + sigUrl(System.currentTimeMillis()));
            		// A null reply leaves jo at its previous value, so the status is read again
            		// from the old object and polling simply continues.
            		data = data == null ? data : data.substring(7, data.length()-1);
            		if(data != null) jo = new JSONObject(data);
            		status = jo.getString(DownloadConstants.strStatus);
            	} catch(Exception e) {
            		e.printStackTrace();
                	// A failed poll clears any earlier link, so a stale value is not left behind
                	// if this engine later fails.
                	directLinkToMp3 = "";
                }
            }
            // The colon in id is percent-encoded, r is URI-encoded, and the signature is the
            // script output for h2 with the h2 text itself removed.
            String finalLink = DownloadConstants.str_link_to_converter + DownloadConstants.str_getvideo + 
            		id.replace(DownloadConstants.symColon, DownloadConstants.symPercent + DownloadConstants.str3A) + DownloadConstants.strAmpercentMark +
            		DownloadConstants.strTs_create + DownloadConstants.strEquationMark + ts_create + DownloadConstants.strAmpercentMark +
            		DownloadConstants.strR + DownloadConstants.strEquationMark + UrlEncoder.encodeURIComponent(r) + DownloadConstants.strAmpercentMark +
            		DownloadConstants.strH2 + DownloadConstants.strEquationMark + h2 + sigUrl(h2).replace(h2, "");
    		if(HttpUtil.isPageOK(finalLink)) {
    			directLinkToMp3 = finalLink;
        		convertingSucceeded = true;
    			return true;
    		} else {
                // If the built link does not answer OK, the redirect target is read instead of
                // being followed, and spaces in it are replaced with plus marks before that target
                // is checked in turn.
                HttpURLConnection conn = (HttpURLConnection) new URL(finalLink).openConnection();
                conn.setInstanceFollowRedirects(false);
                String finalLink2 = conn.getHeaderField(DownloadConstants.strLocation).replace(" ", DownloadConstants.strPlusMark);
                if(HttpUtil.isPageOK(finalLink2)) {
                	directLinkToMp3 = finalLink2;
            		convertingSucceeded = true;
            		return true;
            	}
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * POSTs id, t=1, f=mp3 and q=0 to the compute host. A reply whose error field is 0 carries the
	 * link in its l field, and any other value counts as failure.
	 */
	private boolean getLinkToMp3FromMyEngine() {
		convertingWith = 0;
	      HashMap<String, String> params = new HashMap<String, String>();
	      params.put(DownloadConstants.strId, id);
	      params.put(DownloadConstants.strT, String.valueOf(1));
	      params.put(DownloadConstants.strF, DownloadConstants.strMp3);
	      params.put(DownloadConstants.strQ, String.valueOf(0));
	      String data = HttpUtil.post(DownloadConstants.str_link_to_google_compute_host + DownloadConstants.str_link_to_google_compute_page_convert, params);
	  	if(data == null) {
	  		return false;
	  	} else {
	        try {
	        	JSONObject jo = new JSONObject(data);
				if(jo.getInt(DownloadConstants.strE) == 0) {
					directLinkToMp3 = jo.getString(DownloadConstants.strL);
		    		convertingSucceeded = true;
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	  	}
		return false;
	}
	private boolean getLinkToMp3FromEngine2() {
		try {
			convertingWith = 2;
			String data = HttpUtil.get(DownloadConstants.str_link_to_converter_engine_2_api + videoLink);
			JSONObject jo = new JSONObject(data);
			data = jo.getString(DownloadConstants.strLink);
			if(HttpUtil.isPageOK(data)) {
				directLinkToMp3 = data;
	    		convertingSucceeded = true;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Asks engine 3 for id and records the status text in description, so broadcasts show the
	 * converter's progress to listeners.
	 */
	private boolean getLinkToMp3FromEngine3() {
		try {
			convertingWith = 3;
			
			JSONObject jo;
			
			String data = HttpUtil.get(DownloadConstants.str_link_to_converter_engine_3_fetch + id);
			jo = new JSONObject(data);
			String status = jo.getString(DownloadConstants.strStatus);
			// A reply without ready or progress is treated as not ready and at 0.
			boolean ready = jo.has(DownloadConstants.strReady) ? jo.getBoolean(DownloadConstants.strReady) : false;
			int progress = jo.has(DownloadConstants.strProgress) ? jo.getInt(DownloadConstants.strProgress) : 0;
			description = status;
			// poll until ready; any change in status or progress extends the wait
            for(int i = 10; !ready && i > 0; i--) {
				Thread.sleep(1000);
				data = HttpUtil.get(DownloadConstants.str_link_to_converter_engine_3_fetch + id);
				jo = new JSONObject(data);
				if(!status.equals(jo.getString(DownloadConstants.strStatus))
						|| (jo.has(DownloadConstants.strProgress) && progress != jo.getInt(DownloadConstants.strProgress))
						|| (jo.has(DownloadConstants.strReady) && jo.getBoolean(DownloadConstants.strReady))
						) {
					status = jo.getString(DownloadConstants.strStatus);
					if (jo.has(DownloadConstants.strProgress))
						progress = jo.getInt(DownloadConstants.strProgress);
					ready = jo.has(DownloadConstants.strReady) ? jo.getBoolean(DownloadConstants.strReady) : false;
					// Any change resets the countdown to 30 polls, and ready sets it to 0 so the
					// loop ends. With no changes the wait is 10 one-second polls; a single change
					// midway allows 30 more.
					i = ready ? 0 : 30;
				}
			}
			// Rebuilds the returned url from host, path and query, dropping the scheme, and
			// guessUrl below adds a default scheme back. If no query is present, the literal text
			// null follows the question mark.
			data = Uri.parse(jo.getString(DownloadConstants.strUrl)).getHost()
					+ Uri.parse(jo.getString(DownloadConstants.strUrl)).getPath()
					+ DownloadConstants.strQuestionMark + Uri.parse(jo.getString(DownloadConstants.strUrl)).getQuery();
			data = URLUtil.guessUrl(data);
			if(HttpUtil.isPageOK(data)) {
				// The link is checked without the version=2 parameter, which is added only to the
				// stored link.
				directLinkToMp3 = data + DownloadConstants.strAmpercentMark + DownloadConstants.strVersion + DownloadConstants.strEquationMark + String.valueOf(2);
	    		convertingSucceeded = true;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
// Script ==================================================================
	
	private String runScript(String stamp) {
		// Each call enters and exits its own Rhino context; the exit in finally keeps enter and
		// exit paired even when compiling or running the script throws.
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initSafeStandardObjects();
			// Level -1 makes Rhino interpret the script instead of compiling it to JVM bytecode,
			// which cannot be loaded on Android.
			cx.setOptimizationLevel(-1);

			// The script is the decoded constant followed by one line that calls it with the
			// stamp. Its last value, converted to a string, is the signature.
			String code = new String(Base64.decode(DownloadConstants.script_base64, Base64.NO_WRAP))
					+ DownloadConstants.str_scriptline_part1 + stamp + DownloadConstants.str_scriptline_part2;
			
			Script scriptjs = cx.compileString(code, DownloadConstants.strSandeepDemoScript, 1, null);
			
			Object result = scriptjs.exec(cx, scope);
			return Context.toString(result);
		} finally {
			Context.exit();
		}
	}
	
	/**
	 * Signs with the current time in milliseconds as text, so two calls made at different times
	 * give different signatures.
	 */
	private String sigUrl(long stamp) {
		return runScript(String.valueOf(stamp));
	}
	private String sigUrl(String base) {
		return runScript(base);
	}
}
