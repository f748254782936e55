/*
 * Presents a dialog where the user picks the map tile source and manages offline map packages.
 * Tapping a source image or the offline checkbox stores the choice in selectedTileSource and
 * closes the dialog, and the caller reads it with getSelectedTileSource. The offline list is built
 * from metadata fetched through OfflineMapUpdater and kept in offlineMeta. Each row's action icon
 * cycles through download, cancel, update and delete. Every download completion, stop or delete
 * rebuilds the list through fillOfflineMapsList, and downloadMap makes the dialog non-cancellable
 * until a completion or delete restores it.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.fragments.MapFragmentOSM.TILE_SOURCE;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.MapMetadata;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;
import cz.jaldenix.lovcivrcholu.network.updators.OfflineMapUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

import static cz.jaldenix.lovcivrcholu.model.enums.OfflineMapStatus.DOWNLOADING;
import static cz.jaldenix.lovcivrcholu.model.enums.OfflineMapStatus.TO_DOWNLOAD;
import static cz.jaldenix.lovcivrcholu.model.enums.OfflineMapStatus.TO_UPDATE;

public class TileSelectionPopup extends BaseDialog {
  private static final String TAG = TileSelectionPopup.class.getSimpleName();

  /**
   * Read only by isBulkDownloadEnabled; it stays null when the dialog is built with the two
   * Context constructors.
   */
  private MapView mapView;

  /**
   * Supplies tile cache usage to getCacheSize; when it is null the usage is reported as zero.
   */
  private CacheManager cacheManager;

  Button b_cancel;
  ImageView aiv_normal;
  ImageView aiv_hikebike;
  CheckBox cb_use_offline;

  LinearLayout gv_offlineMaps;
  ImageView aiv_offline_tile_cache;
  ImageView aiv_offline_tile_cache_del;
  ImageView aiv_offline_tile_cache_download;
  TextView aiv_offline_tile_cache_size;
  LinearLayout ll_offline_tile_cache;

  /**
   * Set only by the three-argument constructor, while onCreate, the metadata callback and
   * downloads all use it; the other constructors leave it null.
   */
  Activity activity;

  /**
   * Set by the source images, by the checkbox listeners, and indirectly by downloadMap checking
   * the box. Closing through b_cancel or back keeps the previous value, which is null on first
   * use.
   */
  private TILE_SOURCE selectedTileSource;

  /**
   * Offline map metadata is loaded once per dialog instance; once it is set, initOfflineMaps
   * builds the list from it without a network request.
   */
  List<MapMetadata> offlineMeta;


  public TileSelectionPopup(Activity a, CacheManager cacheManager, MapView mapView) {
    super(a);

    this.activity = a;
    this.cacheManager = cacheManager;
    this.mapView = mapView;
  }

  public TileSelectionPopup(Context context, int themeResId) {
    super(context, themeResId);
  }

  protected TileSelectionPopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.popup_tile_selection);

    b_cancel = (Button) findViewById(R.id.b_cancel);

    aiv_normal = (ImageView) findViewById(R.id.aiv_normal);
    aiv_hikebike = (ImageView) findViewById(R.id.aiv_hikebike);
    cb_use_offline = (CheckBox) findViewById(R.id.cb_use_offline);

    gv_offlineMaps = (LinearLayout) findViewById(R.id.gv_offlineMaps);

    b_cancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dismiss();
      }
    });

    // Each image records its source before closing, so the choice is already in place once the
    // dialog is dismissed.
    aiv_normal.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        selectedTileSource = TILE_SOURCE.NORMAL;
        TileSelectionPopup.this.dismiss();
      }
    });

    aiv_hikebike.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        selectedTileSource = TILE_SOURCE.BULB_HIKEBIKE;
        TileSelectionPopup.this.dismiss();
      }
    });

    initOfflineMaps();

    // ask for camera permission if not granted yet
    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 0);
    }
  }

  @Override
  public void show() {
    super.show();

    Tools.showView(view);
  }

  @Override
  public void dismiss() {
    Tools.hideView(view);

    super.dismiss();
  }

  private void initOfflineMaps() {
    // The saved "map_source" setting decides the initial checkbox state, and a missing setting
    // means unchecked. The state is restored before the listeners below are attached, so restoring
    // it does not change selectedTileSource.
    CommonSettings mapType = LovciVrcholu.getDatabaseHelper().getCommonSettings("map_source");
    if (mapType != null) {
      if (TILE_SOURCE.valueOf(mapType.VALUE) == TILE_SOURCE.OFFLINE) {
        cb_use_offline.setChecked(true);
      } else {
        cb_use_offline.setChecked(false);
      }
    } else {
      cb_use_offline.setChecked(false);
    }

    // Both listeners map checked to OFFLINE and unchecked to BULB_HIKEBIKE. The change listener
    // also fires when code calls setChecked, as downloadMap does, while only the click listener
    // closes the dialog.
    cb_use_offline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          selectedTileSource = TILE_SOURCE.OFFLINE;
        } else {
          selectedTileSource = TILE_SOURCE.BULB_HIKEBIKE;
        }
        Log.v(TAG, "selectedTileSource:" + selectedTileSource.name());
      }
    });

    cb_use_offline.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CheckBox cb = (CheckBox) v;
        if (cb.isChecked()) {
          selectedTileSource = TILE_SOURCE.OFFLINE;
        } else {
          selectedTileSource = TILE_SOURCE.BULB_HIKEBIKE;
        }
        Log.v(TAG, "selectedTileSource:" + selectedTileSource.name());

        dismiss();
      }
    });

    // The first call fetches metadata asynchronously, and the list is built on the UI thread only
    // for a 200 response; any other result leaves the list empty.
    if (offlineMeta == null) {
      OfflineMapUpdater.getOfflineMapsMeta(activity, new TaskListener() {
        @Override
        public void threadComplete(Runnable runner, int what, int resultCode, String responseText, String message,
                                   Object object) {
          if (resultCode == 200) {
            offlineMeta = new ArrayList<>();

            Gson gson = new Gson();
            // The response is parsed as a JSON array of MapMetadata, and Arrays.asList wraps it in
            // a fixed-size list backed by that array.
            offlineMeta = Arrays.asList(gson.fromJson(responseText, MapMetadata[].class));

            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                fillOfflineMapsList();
              }
            });
          }
        }

        @Override
        public void taskMessage(Runnable runner, String result) {
        }
      });
    } else {
      fillOfflineMapsList();
    }
  }

  /**
   * Returns the CacheManager's current usage, or 0 when no cache manager was given.
   */
  private long getCacheSize() {
    long size = 0;

    if (cacheManager != null) {
      size = cacheManager.currentCacheUsage();
    }

    return size;
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Returns null if no source was chosen since the dialog was created.
   */
  public TILE_SOURCE getSelectedTileSource() {
    return selectedTileSource;
  }


  /**
   * Converts a bounding box into the inclusive rectangle of tile indices that covers it at the
   * given zoom. At zoom 2 there are 4 tiles per axis. A box from westX 3 to eastX 0 crosses the
   * edge, so tilesX is 0-3+1 = -2, which wraps to 2 and gives a right edge of 3+2-1 = 4. A wrapped
   * range is therefore returned as one that runs past maxTiles-1.
   */
  public static Rect getTilesRect(BoundingBox boundingBox, int zoomLevel) {
    int eastX = MapView.getTileSystem().getTileXFromLongitude(boundingBox.getLonEast(), zoomLevel);
    int southY = MapView.getTileSystem().getTileYFromLatitude(boundingBox.getLatSouth(), zoomLevel);

    int westX = MapView.getTileSystem().getTileXFromLongitude(boundingBox.getLonWest(), zoomLevel);
    int northY = MapView.getTileSystem().getTileYFromLatitude(boundingBox.getLatNorth(), zoomLevel);

    // wrap around when the box crosses the edge of the map
    final int maxTiles = 1 << zoomLevel;//2^zoomLevel;
    int tilesX = eastX - westX + 1;
    if (tilesX <= 0) {
      tilesX += maxTiles;
    }
    int tilesY = southY - northY + 1;
    if (tilesY <= 0) {
      tilesY += maxTiles;
    }
    return new Rect(westX, northY, westX + tilesX - 1, northY + tilesY - 1);
  }

  /**
   * True only when a map view exists and the tile source policy of its provider accepts bulk
   * download.
   */
  public boolean isBulkDownloadEnabled() {
    boolean result = false;

    if (mapView != null && ((OnlineTileSourceBase) mapView.getTileProvider().getTileSource()).getTileSourcePolicy()
               .acceptsBulkDownload()) {

      result = true;
    }

    return result;
  }

  @SuppressLint({"SetTextI18n", "UseCompatLoadingForDrawables"})
  private void downloadMap(MapMetadata item) {
    item.offlineMapStatus = DOWNLOADING;

    cb_use_offline.setChecked(true);

    TextView aiv_offline_tile_cache_size = item.tempView.findViewById(R.id.pmdi_size);
    ImageView aiv_offline_tile_cache_delete = item.tempView.findViewById(R.id.pmdi_delete);

    // Cancelling stays blocked until threadComplete or a delete turns it back on.
    setCancelable(false);
    setCanceledOnTouchOutside(false);
    b_cancel.setEnabled(false);
    aiv_offline_tile_cache_delete.setImageResource(R.drawable.ic_cancel);
    aiv_offline_tile_cache_size.setText("0% 0kB/s");

    OfflineMapUpdater.getOfflineMap3(activity, new TaskListener() {
      @Override
      public void threadComplete(Runnable runner, int what, int resultCode, String mUrl, String responseText,
                                 Object object) {
        // Deleting before inserting replaces the stored record of the map that is returned in
        // object.
        LovciVrcholu.getDatabaseHelper().deleteDownloadedOfflineMap((MapMetadata) object);
        LovciVrcholu.getDatabaseHelper().insertDownloadedOfflineMap((MapMetadata) object);

        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The completion can arrive after the dialog was dismissed, so the views are touched
            // only while it is still showing.
            if (isShowing()) {
              setCancelable(true);
              setCanceledOnTouchOutside(true);
              b_cancel.setEnabled(true);
              fillOfflineMapsList();
              Log.v(TAG, "threadComplete");
            }
          }
        });
      }

      @Override
      public void taskMessage(Runnable runner, String result) {
      }
    }, item, aiv_offline_tile_cache_size);
  }

  /**
   * Downloads all child maps, or the map itself when it has no children
   */
  private void downloadMapAll(MapMetadata item) {
    if ((item.childrens == null) || (item.childrens.isEmpty())) {
      downloadMap(item);
    } else {
      // Each child gets its own download, and the parent's status is set by the click handler.
      for (MapMetadata mapChildMetadata : item.childrens) {
        downloadMap(mapChildMetadata);
      }
    }
  }

  /**
   * This stops downloading for one map
   */
  private void stopMapDownload(MapMetadata item) {
    // Cancels only this item's task and leaves its status as it is, then rebuilds the rows. Unlike
    // stopMapDownloadAll, it does not call OfflineMapUpdater.stopDownloadTask.
    if (item != null) {
      if (item.downloadTask != null) {
        item.downloadTask.cancel();
        item.downloadTask = null;
      }
    }

    b_cancel.setEnabled(true);
    fillOfflineMapsList();
  }

  /**
   * Cancels the parent's task and each child's task, resetting those that had a task to
   * TO_DOWNLOAD, then stops the updater's running task too. Children without a task keep their
   * status.
   */
  private void stopMapDownloadAll(MapMetadata item) {
    if (item != null) {
      if (item.downloadTask != null) {
        item.downloadTask.cancel();
        item.downloadTask = null;
        item.offlineMapStatus = TO_DOWNLOAD;
      }

      if ((item.childrens != null) && (!item.childrens.isEmpty())) {
        for (MapMetadata child : item.childrens) {
          if (child.downloadTask != null) {
            child.downloadTask.cancel();
            child.downloadTask = null;
            child.offlineMapStatus = TO_DOWNLOAD;
          }
        }
      }
    }

    OfflineMapUpdater.stopDownloadTask();

    b_cancel.setEnabled(true);
    fillOfflineMapsList();
  }

  /**
   * Deletes the map and reloads the list
   */
  private void deleteMap(MapMetadata mdi) {
    deleteMap(mdi, true);
  }

  /**
   * @param mdi         - map to delete
   */
  private void deleteMap(MapMetadata mdi, boolean shouldReloadList) {
    // When fileNames is set it holds a comma-separated list, so "a.map,b.map" deletes two files;
    // otherwise the single fileName is deleted. The results of File.delete are ignored, so missing
    // files are skipped.
    String[] fileNames;

    if (mdi.fileNames == null) {
      fileNames = new String[]{mdi.fileName};
    } else {
      fileNames = mdi.fileNames.split(",");
    }

    for (String fileName : fileNames) {
      File mapPath = Tools.getCustomMapFilePath(getContext(), fileName);
      mapPath.delete();
    }

    // The one-argument overload always reloads. Passing false removes only the files and the
    // database record and leaves the dialog state and list alone.
    if (shouldReloadList) {
      OfflineMapUpdater.stopDownloadTask();
      setCancelable(true);
      setCanceledOnTouchOutside(true);
      b_cancel.setEnabled(true);
      fillOfflineMapsList();
    }

    LovciVrcholu.getDatabaseHelper().deleteDownloadedOfflineMap(mdi);
  }

  /**
   * @param item - map from the list to delete with all sub-maps
   */
  private void deleteMapAll(MapMetadata item) {
    // With no children, the map itself is deleted.
    if ((item.childrens == null) || (item.childrens.isEmpty())) {
      item.offlineMapStatus = TO_DOWNLOAD;
      deleteMap(item);
      return;
    }

    // Each child loses its record and files and returns to TO_DOWNLOAD. Children are handled
    // inline, so the list is rebuilt once at the end rather than once per child.
    for (MapMetadata mapChildMetadata : item.childrens) {
      String[] fileNames;

      if (mapChildMetadata.fileNames == null) {
        fileNames = new String[]{mapChildMetadata.fileName};
      } else {
        fileNames = mapChildMetadata.fileNames.split(",");
      }

      LovciVrcholu.getDatabaseHelper().deleteDownloadedOfflineMap(mapChildMetadata);
      mapChildMetadata.offlineMapStatus = TO_DOWNLOAD;

      for (String fileName : fileNames) {
        File mapPath = Tools.getCustomMapFilePath(getContext(), fileName);
        mapPath.delete();
      }
    }

    item.offlineMapStatus = TO_DOWNLOAD;

    // Any running download is stopped and the dialog becomes cancellable again, since a TO_UPDATE
    // click calls this just before downloading anew.
    OfflineMapUpdater.stopDownloadTask();

    setCancelable(true);
    setCanceledOnTouchOutside(true);
    b_cancel.setEnabled(true);
    fillOfflineMapsList();
  }

  /**
   * Rebuilds every row from offlineMeta: each top-level map, then its children, whose status is
   * first recomputed by resolveStatus. Rows reuse their cached tempView, so removeAllViews
   * detaches them before they are added back.
   */
  private void fillOfflineMapsList() {
    gv_offlineMaps.removeAllViews();

    for (MapMetadata item : offlineMeta) {
      createLine(item);

      // child items
      if ((item.childrens != null) && (!item.childrens.isEmpty())) {
        for (MapMetadata child : item.childrens) {
          child.resolveStatus(getContext());

          createLine(child);
        }
      }
    }
  }

  @SuppressLint({"InflateParams", "SetTextI18n", "UseCompatLoadingForDrawables"})
  private void createLine(MapMetadata item) {
    // The row view is inflated once per item and kept in tempView, so downloadMap and later
    // rebuilds find the same labels.
    if (item.tempView == null) {
      LayoutInflater li = getLayoutInflater();
      item.tempView = li.inflate(R.layout.popup_map_download_item_compact, null);
    }

    View convertView = item.tempView;

    TextView tv_title = convertView.findViewById(R.id.pmdi_title);
    TextView pmdi_size = convertView.findViewById(R.id.pmdi_size);
    final ImageView pmdi_delete = convertView.findViewById(R.id.pmdi_delete);
    ImageView pmdi_circle = convertView.findViewById(R.id.pmdi_circle);

    // Rows whose mapGroup is not "whole" are child rows, and they show a circle marker tinted for
    // the current theme.
    pmdi_circle.setVisibility(item.mapGroup.compareToIgnoreCase("whole") != 0 ? View.VISIBLE : View.GONE);
    pmdi_circle.setImageTintList(ColorStateList.valueOf(getContext().getResources().getColor(
            LovciVrcholu.getDatabaseHelper().getSelectedTheme() == AppTheme.LIGHT ? R.color.blue_dark :
            R.color.white)));

    tv_title.setText(item.name);
    long size = 0;
    // A "whole" row with children shows the sum of their sizes, so children sized 120 and 80 give
    // 200; in every other case the item's own size is shown.
    if (item.mapGroup.compareToIgnoreCase("whole") == 0) {
      if ((item.childrens == null) || (item.childrens.isEmpty())) {
        size = item.size;
      } else {
        for (MapMetadata child : item.childrens) {
          size += child.size;
        }
      }

    } else {
      size = item.size;
    }
    pmdi_size.setText(Tools.formatSize(size, 2));

    // The tag holds the same object as item, so the handler's status checks and updates act on one
    // record.
    pmdi_delete.setTag(item);
    pmdi_delete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MapMetadata tag = (MapMetadata) v.getTag();

        // A "whole" row acts on all its children and sets its own status explicitly, while a child
        // row acts only on itself. In both cases TO_UPDATE deletes and then downloads, DOWNLOADING
        // stops the download, and any other status deletes the map.
        if (tag.mapGroup.compareToIgnoreCase("whole") == 0) {
          if (item.offlineMapStatus == TO_DOWNLOAD) {
            downloadMapAll(item);
            tag.offlineMapStatus = DOWNLOADING;

            setLineButton(item, pmdi_delete);
          } else if (item.offlineMapStatus == TO_UPDATE) {
            deleteMapAll(item);
            downloadMapAll(item);
            tag.offlineMapStatus = DOWNLOADING;

            setLineButton(item, pmdi_delete);
          } else if (item.offlineMapStatus == DOWNLOADING) {
            stopMapDownloadAll(item);
            tag.offlineMapStatus = TO_DOWNLOAD;

            setLineButton(item, pmdi_delete);
          } else {
            deleteMapAll(item);
            tag.offlineMapStatus = TO_DOWNLOAD;

            setLineButton(item, pmdi_delete);
          }
        } else {
          if (item.offlineMapStatus == TO_DOWNLOAD) {
            downloadMap(item);
          } else if (item.offlineMapStatus == TO_UPDATE) {
            deleteMap(item);
            downloadMap(item);
          } else if (item.offlineMapStatus == DOWNLOADING) {
            stopMapDownload(item);
          } else {
            deleteMap(item);
          }
        }
      }
    });

    // set text from running download task if exists
    if (item.downloadTask != null) {
      pmdi_size.setText("0% 0kB/s");
    }

    setLineButton(item, pmdi_delete);

    gv_offlineMaps.addView(convertView);
  }

  /**
   * Picks the action icon from the status: delete when downloaded, cancel while downloading,
   * download when absent, and a white-tinted rotate icon when an update is available.
   */
  private void setLineButton(MapMetadata mapItem, ImageView deleteImageView) {
    switch (mapItem.offlineMapStatus) {
      case DOWNLOADED:
        deleteImageView.setImageResource(R.drawable.ic_delete);
        break;

      case DOWNLOADING:
        deleteImageView.setImageResource(R.drawable.ic_cancel);
        break;

      case TO_DOWNLOAD:
        deleteImageView.setImageResource(R.drawable.ic_download);
        break;

      case TO_UPDATE:
        deleteImageView.setImageResource(R.drawable.icn_rotate);

        ColorStateList colorStateList = ColorStateList.valueOf(getContext().getResources().getColor(R.color.white));
        deleteImageView.setImageTintList(colorStateList);

        break;
    }
  }


}
