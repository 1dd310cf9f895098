/*
 * Saves an item's media to the public Pictures directory with Android's DownloadManager and
 * handles its completion broadcasts. The shared instance needs start(context) before any download,
 * because start supplies the context, registers the receiver and obtains the DownloadManager;
 * shutdown undoes the registration. downloadItem checks the network, then chooses URLs by item
 * type. downloadUriStringForItem enqueues each URL and records it in mDownloadIDs, and onReceive
 * removes the record on completion, then reports failure or asks the media scanner to index the
 * file.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.widget.Toast;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.common.album.model.AlbumItem;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ItemDownloadManager extends BroadcastReceiver {

	/**
	 * Null until start runs; it is used for toasts, the connectivity check and the media scan
	 * broadcast.
	 */
	Context mDownloadContext = null;
	private DownloadManager mDownloadManager = null;
	/**
	 * Maps each id returned by enqueue to its item and source URL. An entry is added when its
	 * download is queued and removed when its completion broadcast arrives.
	 */
	private Map<Long, Pair<Item, String>> mDownloadIDs = new HashMap<>();
	private String mDownloadCompleteIntentName = "android.intent.action.DOWNLOAD_COMPLETE";
	/**
	 * The action string is the one DownloadManager broadcasts when a download finishes.
	 */
	private IntentFilter mDownloadCompleteIntentFilter = new IntentFilter(mDownloadCompleteIntentName);
	/**
	 * HH is a 24-hour clock, so 09:00 and 21:00 format differently. This string
	 * becomes part of file names and descriptions.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	/**
	 * Created eagerly, and the private constructor keeps it the only instance.
	 */
	private static ItemDownloadManager ourInstance = new ItemDownloadManager();

	private ItemDownloadManager() {}

	/**
	 * Each page queues its video URL, or else its composite image URL, or else nothing. It
	 * then queues one more download for each video action in its composite image map.
	 */
	final void downloadCollectionItem(final Item item) {
	  final List<CollectionItemPage> pages = item.collectionPages.objects;
    for (CollectionItemPage page : pages) {
      String contentUrl = page.videoUrl;
      if (contentUrl == null) {
        contentUrl = page.compositeImageUrl;
        if (contentUrl == null) {
          // The empty string makes downloadUriStringForItem skip this page's main content, but the
          // page's video actions are still queued below.
          contentUrl = "";
        }
      }
      downloadUriStringForItem(item, contentUrl);
      ArrayList<String> videoUrls = retrieveVideoUrlsFromItemPage(page);
      for (String url : videoUrls) {
        downloadUriStringForItem(item, url);
      }
    }
  }

  private void downloadAlbumItem(final Item item) {
    List<AlbumItem> albumItems = item.albumItemsList;
    // Each album image becomes its own download, in list order.
    for (AlbumItem albumItem : albumItems) {
      downloadUriStringForItem(item, albumItem.imageUrl);
    }
  }

	/**
	 * The extension is the text after the last '.' of the last path segment. For example,
	 * ".../clip.mp4?sig=x" gives "mp4". A segment with no '.' gets a file with no extension.
	 * An empty URL is skipped.
	 */
	private void downloadUriStringForItem(final Item item, final String uriString) {
    if (uriString.isEmpty()) {
      return;
    }
    Uri itemUri = Uri.parse(uriString);
    String contentType = null;
    String lastSegment = itemUri.getLastPathSegment();
    // For example, a last segment of "archive.tar.gz" gives "gz", because only the text after the
    // final dot is used.
    int index = lastSegment == null ? -1 : lastSegment.lastIndexOf(".");
    if (index >= 0) {
      contentType = lastSegment.substring(index + 1);
      if (contentType.contains("?")) {
        String[] sections = contentType.split("\\?");
        contentType = sections[0];
      }
    }

    DownloadManager.Request request = new DownloadManager.Request(itemUri);
    String description = getRequestDescription(item);
    request.setDescription(description);
    request.setDestinationUri(Uri.fromFile(getDownloadDestination(item, contentType)));
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

    // The destination was computed before this put, so a download's own entry never counts toward
    // its suffix.
    long enqueueId = mDownloadManager.enqueue(request);

    // Keep track of the enqueued item
    mDownloadIDs.put(enqueueId, new Pair<>(item, uriString));
  }

	/**
	 * The name is "Seesaw_" plus the created time and extension, for example "Seesaw_05-03-2020
	 * 02:15:00.mp4". When downloads of the same item are pending, "_" and their count follow the time.
	 * The file is placed in the public Pictures directory whatever its type.
	 */
	private File getDownloadDestination(final Item item, final String fileExtension) {
    // Items are compared by reference, so a different Item object with the same content counts
    // separately.
    int fileIndex = 0;
    for (Pair<Item, String> pending : mDownloadIDs.values()) {
      if (pending.first == item) {
        // For an item with three URLs queued in a row, the files get no suffix, then "_1", then
        // "_2", as long as the earlier downloads are still pending.
        fileIndex++;
      }
    }
    String fileName = String.format(
        "Seesaw_%s%s%s",
        mDateFormat.format(item.getCreatedDate()),
        (fileIndex == 0 ? "" : ("_" + fileIndex)),
        (fileExtension == null ? "" : ("." + fileExtension)));

    // Storage: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    File urlFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return new File(urlFile, fileName);
	}

	public static ItemDownloadManager getInstance() {
		return ourInstance;
	}

	private String getRequestDescription(final Item item) {
    String notificationDescription = item.getNamesDescription();
    if (notificationDescription == null) {
      notificationDescription = "Seesaw Item";
    }
    // With no names description the result looks like "Seesaw Item(05-03-2020 02:15:00)", with no
    // space before the parenthesis.
    return String.format("%s(%s)", notificationDescription, mDateFormat.format(item.getCreatedDate()));
  }

	/**
	 * Walks the nested map from compositeImageMap to its "compositeImageMap" list, then each
	 * entry's "actions", then each action whose "action" is "video", and collects
	 * payload.videoSrc. A level that is missing is skipped, and the casts assume values of exactly
	 * these types.
	 */
	private static ArrayList<String> retrieveVideoUrlsFromItemPage(final CollectionItemPage itemPage) {
    ArrayList<String> videoUrls = new ArrayList<>();

    HashMap<String, Object> map = itemPage.compositeImageMap;
    if (map == null) {
      return videoUrls;
    }

    ArrayList<Map> innerMap = (ArrayList) map.get("compositeImageMap");
    if (innerMap == null) {
      return videoUrls;
    }

    for (Map currentMap : innerMap) {
      ArrayList<Map> actionMap = (ArrayList<Map>)currentMap.get("actions");
      if (actionMap == null) {
        continue;
      }

      for (Map action : actionMap) {
        String actionStr = (String)action.get("action");
        if (actionStr == null) {
          continue;
        }

        if (actionStr.equals("video")) {
          Map payloadMap = (Map)action.get("payload");
          if (payloadMap == null) {
            continue;
          }
          String src = (String)payloadMap.get("videoSrc");
          if (src != null) {
            videoUrls.add(src);
          }
        }
      }
    }
    return videoUrls;
  }

	/**
	 * The runnable runs only with a connected active network; in both cases the user gets a short
	 * toast.
	 */
	private void verifyConnectivityBeforeDownload(final Runnable runBeforeDownload) {
    ConnectivityManager cm = (ConnectivityManager) mDownloadContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
    if(activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
      Toast.makeText(mDownloadContext, mDownloadContext.getString(R.string.download_started), Toast.LENGTH_SHORT).show();
      runBeforeDownload.run();
    } else {
      Toast.makeText(mDownloadContext, mDownloadContext.getString(R.string.no_network_try_again), Toast.LENGTH_SHORT).show();
    }
  }

	public void downloadItem(final Item item, final Context context) {
	  // A null item is ignored without any toast.
	  if (item == null) {
	    return;
    }

    // All the work is deferred into this runnable, so nothing is fetched or queued without a
    // network.
    final Runnable runAfterConnectivityVerified = () -> {
      Item.ItemType itemType = item.getItemType();
      if (itemType == Item.ItemType.Collection) {
        // A page count that differs from the loaded pages means the item is partial, so it is
        // downloaded from the fetched response.item, not the one passed in. The dialog is
        // dismissed on both outcomes.
        if (item.numCollectionPages != item.collectionPages.size()) {
          // Not fully loaded, fetch the latest item
          final MaterialDialog dialog = DialogUtils.showLoadingDialog(context);
          NetworkAdaptor.getItem(item.itemId, new NetworkAdaptor.APICallback<ItemResponse>() {

            @Override
            public void failure(NetworkAdaptor.Error error) {
              dialog.dismiss();
              DialogUtils.showErrorMessage(context, mDownloadContext.getString(R.string.load_item_error));
            }

            @Override
            public void success(ItemResponse response) {
              dialog.dismiss();
              downloadCollectionItem(response.item);
            }
          });
        } else {
          downloadCollectionItem(item);
        }
      } else if (itemType == Item.ItemType.Album) {
        downloadAlbumItem(item);
      } else {
        String downloadUri;
        if (itemType == Item.ItemType.Drawing || itemType == Item.ItemType.Image) {
          // Drawings and images download at the Original size.
          downloadUri = item.getMainImageUrlWithSize(Item.ItemImageSize.Original);
        } else if (itemType == Item.ItemType.Video) {
          downloadUri = item.videoFileUrl;
        } else if (itemType == Item.ItemType.PDF) {
          downloadUri = item.linkOrPdf.url;
        } else {
          // Types not listed here pass an empty URL, which is skipped.
          downloadUri = "";
        }
        downloadUriStringForItem(item, downloadUri);
      }
    };

    verifyConnectivityBeforeDownload(runAfterConnectivityVerified);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A missing extra defaults to 0, and ids not present in the map are ignored.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

		if(!mDownloadIDs.keySet().contains(downloadId)) {
		  return;
    }

		// Removing the entry lowers the pending count that later file names use.
		Pair<Item, String> itemPair = mDownloadIDs.remove(downloadId);
		if (itemPair == null) {
			return;
		}

		Item item = itemPair.first;
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = mDownloadManager.query(query);

		// When the query returns no row, the cursor is closed and nothing is reported.
		if (!c.moveToFirst()){
			c.close();
			return;
		}

		// Any status other than successful shows the download-failed string with the item
		// description filled into its format.
		if(DownloadManager.STATUS_SUCCESSFUL != c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))){
			String downloadFailedString = context.getString(R.string.download_failed);
			String description = getRequestDescription(item);
      Toast.makeText(context, String.format(downloadFailedString, description), Toast.LENGTH_SHORT).show();
			c.close();
			return;
		}

    // PDFs only get a success toast. Other types get no toast; they are sent to the media scanner
    // so the new file is added to the media store.
    if (item.getItemType() == Item.ItemType.PDF) {
      Toast.makeText(context, context.getString(R.string.downloaded_successfully), Toast.LENGTH_SHORT).show();
    } else {
      // COLUMN_LOCAL_URI holds a URI string, not a plain file path
      String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
      Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      mediaScanIntent.setData(Uri.parse(filePath));
      mDownloadContext.sendBroadcast(mediaScanIntent);
    }
    c.close();
	}

	public void shutdown() {
		// Must follow start; Android throws IllegalArgumentException when unregistering a receiver
		// that is not registered.
		mDownloadContext.unregisterReceiver(this);
	}

	public void start(final Context context) {
		// Must run before downloadItem, because the connectivity check and enqueue use the context
		// and DownloadManager set here.
		mDownloadContext = context;
		mDownloadContext.registerReceiver(this, mDownloadCompleteIntentFilter);
		mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}
}
