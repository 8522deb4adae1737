/*
 * Keeps the app's shared values in static fields. Keys, texts and HTTP words are compile-time
 * constants, while the addresses, download paths, font and status drawables stay null until
 * init(Context) fills them from resources. DownloadApplication calls init before anything else, so
 * code running later in the process can read them directly. The addresses all hang off one server
 * string with a fixed path per service, and converterOrder gives the engines' order. Options such
 * as iAd are plain mutable statics; MainActivity overwrites iAd from preferences.
 */
package com.velmedex.download;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

/**
 * Constants, options and texts shared by every part of the app. The addresses, the download folders,
 * the font and the converter status art depend on the running app and are set by init().
 */
class DownloadConstants {

    // options
    static int iAd = 0;
    /**
     * These flags are mutable statics with no locking; a change made in one place is seen by every
     * reader in the process and is lost when the process ends, since nothing here saves them.
     */
    static boolean isMp4ButtonEnabled = true;
    static boolean option_add_thumbs = true;
    static boolean option_hd_general = true;
    static boolean option_hd_mobile = false;
    static boolean option_status = true;
    static boolean option_use_color_palette = true;
    /** Converter engines in the order they are tried: 0 own server, 1 to 3 the outside engines. */
    static int[] converterOrder = {0, 1, 2, 3};

    // addresses, set by init() from the stand-in server's address
    static String str_link_to_google_compute_host;
    /**
     * A fixed page name, unlike the host above it, which init sets; it holds no slash, so appended
     * to str_link_to_google_compute_host it gives S/own/convert for a server value S.
     */
    static final String str_link_to_google_compute_page_convert = "convert";
    static String str_link_to_converter;
    static String str_link_to_converter_engine_2_api;
    static String str_link_to_converter_engine_3_fetch;
    static String str_link_to_video_link_extractor;
    static String str_link_to_updater;
    static String str_link_for_lyrics_musixmatch;
    static String str_link_to_search;
    static String str_link_to_details;
    static String str_link_to_feedback;
    static String str_link_to_reports;

    // engine 1: its pages, parameters and the signature script that Rhino runs
    static final String str_pushitem = "pushitem/?item=";
    static final String str_iteminfo = "iteminfo/?video_id=";
    static final String str_getvideo = "getvideo/?video_id=";
    static final String str_converter_parameters = "&time=";
    static final String str_converter_parameters2 = "&time=";
    /**
     * Base64 text of the script; read together, str_scriptline_part1 and part2 wrap an argument in
     * a call to the function named by strSandeepDemoScript, closed by a semicolon.
     */
    static final String script_base64 = "ZnVuY3Rpb24gc2lnKHgpe3ZhciBoPTA7Zm9yKHZhciBpPTA7aTx4Lmxlbmd0aDtpKyspe2g9KGgqMzEreC5jaGFyQ29kZUF0KGkpKSUxMDAwMDAwMDA3O31yZXR1cm4geCsnJnM9JytoLnRvU3RyaW5nKDE2KTt9";
    static final String str_scriptline_part1 = "sig('";
    static final String str_scriptline_part2 = "');";
    static final String strSandeepDemoScript = "sig";

    // files
    static String str_PathForDownloads;
    static String str_PathForDownloadYT3;
    /**
     * MainActivity appends this to a package-like prefix to form the FileProvider authority for
     * the new app's file; the result has to match a provider the app declares, or getUriForFile
     * throws.
     */
    static final String str_suffix_provider = ".fileprovider";
    static final String str_for_mimetype_Audio_Mpeg = "audio/mpeg";
    static final String str_for_mimetype_Video_Mpeg = "video/mp4";
    static final String str_for_mimetype_Image_JPEG = "image/jpeg";

    // database
    static final String strYt3_database = "downloads.db";
    static final String strDownloads = "downloads";
    /**
     * Needs seven String.format arguments: the table, then six column names in order, the first
     * becoming the autoincrement key, the fifth an INTEGER and the rest TEXT; with fewer, format
     * throws MissingFormatArgumentException.
     */
    static final String dbQueryCreateTable = "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s TEXT)";
    /**
     * Takes four arguments: two column names, the table, then the whole WHERE condition, which is
     * inserted as given text.
     */
    static final String dbQuerySelectSong = "SELECT %s, %s FROM %s WHERE %s";

    // intents, broadcasts and preferences
    static final String strDownloadServiceYt3 = "com.velmedex.download.DOWNLOAD_SERVICE";
    static final String strDownloadServiceYt3Handler = "DownloadServiceHandler";
    /**
     * Action that mNewAppReceiver filters on for the new app's download; its events also travel in
     * the strAction extra.
     */
    static final String strProgressBanned = "com.velmedex.download.NEW_APP_PROGRESS";
    static final String strBanned_service_constructor = "FileDownloadService";
    /**
     * MainActivity.onCreate reads this preference into iAd, keeping the current iAd as the default
     * when it is unset.
     */
    static final String strPref_ad_type = "ad_type";
    static final String strPref_dont_show_ad_id = "dont_show_ad_";
    static final String strPref_last_update_check = "last_update_check";
    static final String strPref_last_update_response = "last_update_response";

    // keys and words of requests and answers
    static final String strAction = "action";
    static final String strAd = "ad";
    static final String strClass = "class";
    static final String strDate = "date";
    static final String strE = "e";
    static final String strError = "error";
    static final String strF = "f";
    static final String strFeat = "feat";
    static final String strFt = "ft";
    static final String strH2 = "h2";
    static final String strHref = "href";
    static final String strI = "i";
    static final String strId = "id";
    static final String strIdx = "idx";
    static final String strL = "l";
    static final String strLan = "lan";
    static final String strLi = "li";
    static final String strLink = "link";
    static final String strLyrics = "lyrics";
    static final String strMain = "main";
    static final String strMb = "MB";
    static final String strMp3 = "mp3";
    static final String strMp4 = "mp4";
    static final String strMxm_lyrics__content = "mxm-lyrics__content";
    static final String strP = "p";
    static final String strPanel = "panel";
    static final String strPath = "path";
    static final String strPath_video = "path_video";
    static final String strPn = "pn";
    static final String strProgress = "progress";
    static final String strQ = "q";
    static final String strR = "r";
    static final String strReady = "ready";
    static final String strRingtone = "ringtones";
    static final String strS = "s";
    static final String strSearch = "search";
    static final String strServing = "serving";
    static final String strStatus = "status";
    static final String strT = "t";
    /**
     * ti and tx key the title and text of the ban message; MainActivity reads them with optString,
     * so an absent key leaves that part of the dialog blank.
     */
    static final String strTi = "ti";
    static final String strTitle = "title";
    static final String strTs_create = "ts_create";
    static final String strTx = "tx";
    static final String strUrl = "url";
    static final String strUrl64 = "url64";
    static final String strVer = "ver";
    static final String strVersion = "version";
    static final String strVideo_id = "video_id";
    static final String strYoutube = "videos";
    static final String str360p = "360p";
    static final String str720p = "720p";
    static final String str3A = "3A";

    // HTTP
    static final String strGET = "GET";
    static final String strPOST = "POST";
    static final String strHEAD = "HEAD";
    static final String strLocation = "Location";
    static final String strAccept = "Accept";
    static final String strAsterixSlashAsterix = "*/*";
    static final String strUser_Agent = "User-Agent";
    static final String str_user_agent = "Mozilla/5.0 (Linux; Android 7.1)";
    static final String str_user_agent_post = "Mozilla/5.0 (Linux; Android 7.1) Form";
    static final String strUTF8 = "UTF-8";

    // symbols
    static final String strAmpercentMark = "&";
    static final String strDotMark = ".";
    static final String strEquationMark = "=";
    static final String strMinusMark = "-";
    static final String strPlusMark = "+";
    static final String strQuestionMark = "?";
    static final String strQuoteMark = "\"";
    static final String strSlashMark = "/";
    static final String symColon = ":";
    static final String symDot = ".";
    static final String symGT = ">";
    static final String symLT = "<";
    static final String symHashtag = "#";
    static final String symParantesisNormalOpen = "(";
    static final String symParantesisNormalClose = ")";
    static final String symParantesisSquareOpen = "[";
    static final String symPercent = "%";
    static final String symUnderLine = "_";

    // texts
    static final String str_converters = "Converters:";
    static final String str_download_queued = "Queued";
    static final String str_download_preparing = "Preparing…";
    static final String str_downloading = "Downloading";
    static final String str_downloaded = "Downloaded";
    static final String str_download_failed = "Download failed";
    static final String str_error_msg_link_extraction_failed = "No download link was found";
    static final String str_no_app_for_mp3 = "No app can play this MP3";
    static final String str_no_app_for_mp4 = "No app can play this video";
    static final String str_preview = "Preview";
    static final String str_stop = "Stop";
    static final String str_searchview_hint = "Search tracks";

    // Font Awesome and its glyphs
    static Typeface awsomeFont;
    /**
     * Private-use code points of the icon font: they draw as icons only in a text view whose
     * typeface is awsomeFont.
     */
    static final String fa_music = "\uf001";
    static final String fa_video = "\uf008";
    static final String fa_remove = "\uf00d";
    static final String fa_delete = "\uf1f8";
    static final String fa_queued = "\uf017";
    static final String fa_download = "\uf019";
    static final String fa_downloading = "\uf01a";
    static final String fa_play = "\uf04b";
    static final String fa_pause = "\uf04c";
    static final String fa_str_mp3 = "MP3 ";
    static final String fa_str_mp4 = "MP4 ";
    static final String fa_str_cancel = "Cancel";
    static final String fa_str_delete = "Delete";

    // converter status art
    static Drawable drwStatusNatural;
    static Drawable drwStatusSuccess;
    static Drawable drwStatusFail;
    static AnimationDrawable drwStatusWorking;

    /**
     * Must run before any field it sets is read; DownloadApplication.onCreate calls it first.
     * Calling it again only rebuilds the same values from the same resources.
     */
    static void init(Context c) {
        String server = c.getString(R.string.stub_server);
        // With a server value S the hosts come out as S/own/, S/e1/, S/e2/api?url= and so on; S
        // needs no trailing slash, or each path gets a double slash.
        str_link_to_google_compute_host = server + "/own/";
        str_link_to_converter = server + "/e1/";
        // These end in a parameter name and an equals sign, so callers append only the value, a
        // URL or an id.
        str_link_to_converter_engine_2_api = server + "/e2/api?url=";
        str_link_to_converter_engine_3_fetch = server + "/e3/fetch?id=";
        // Ends with a bare question mark, so callers append the whole query string.
        str_link_to_video_link_extractor = server + "/wp/api?";
        str_link_to_updater = server + "/updater";
        str_link_for_lyrics_musixmatch = server + "/lyrics/";
        str_link_to_search = server + "/search?q=";
        str_link_to_details = server + "/details?id=";
        str_link_to_feedback = server + "/feedback";
        str_link_to_reports = server + "/acra";

        // Gives the Download folder at the root of external storage.
        str_PathForDownloads = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
        // A single fixed name, the file that MainActivity's install intent points at; each new
        // download of the app targets the same path.
        str_PathForDownloadYT3 = str_PathForDownloads + "/update.apk";

        // createFromAsset throws a RuntimeException when the asset is missing, which would stop
        // the app during its start.
        awsomeFont = Typeface.createFromAsset(c.getAssets(), "fonts/fontawesome-webfont.ttf");
        drwStatusNatural = c.getResources().getDrawable(R.drawable.status_natural);
        drwStatusSuccess = c.getResources().getDrawable(R.drawable.status_success);
        drwStatusFail = c.getResources().getDrawable(R.drawable.status_fail);
        // status_working must be an animation list: otherwise this cast throws ClassCastException,
        // and since init runs from Application.onCreate, it does so at app start.
        drwStatusWorking = (AnimationDrawable) c.getResources().getDrawable(R.drawable.status_working);
    }
}
