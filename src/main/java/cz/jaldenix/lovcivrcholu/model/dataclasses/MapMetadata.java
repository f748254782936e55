/*
 * A stored description of a downloadable offline map, held as one file (fileName) or as several
 * comma-separated parts (fileNames), and able to hold child maps in childrens. resolveStatus works
 * out the transient offlineMapStatus from the running download task, the files on disk, the
 * database's downloaded copy and the children's tasks. Along the way it deletes files whose length
 * differs from size, through deleteMap, which also removes the database entry. The view and the
 * task are runtime-only and are left out of the JSON.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.model.enums.OfflineMapStatus;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

@TableClassAnnotation(tableName = "MapMetadata", processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS)
public class MapMetadata {

    @ColumnAnnotation(columnName = "ID", dataType = ColumnAnnotation.DataType.LONG, modificators = ColumnAnnotation.MODIFICATORS.PRIMARY_KEY)
    public long id;

    @ColumnAnnotation(columnName = "REV", dataType = ColumnAnnotation.DataType.INTEGER)
    public int rev;

    @ColumnAnnotation(columnName = "name", dataType = ColumnAnnotation.DataType.STRING)
    public String name;

    @ColumnAnnotation(columnName = "size", dataType = ColumnAnnotation.DataType.LONG)
    public long size;

    @ColumnAnnotation(columnName = "fileName", dataType = ColumnAnnotation.DataType.STRING)
    public String fileName;

    @ColumnAnnotation(columnName = "fileNames", dataType = ColumnAnnotation.DataType.STRING)
    public String fileNames;

    @ColumnAnnotation(columnName = "mapGroup", dataType = ColumnAnnotation.DataType.STRING)
    public String mapGroup;

    @ColumnAnnotation(columnName = "icon", dataType = ColumnAnnotation.DataType.STRING)
    public String icon;

    @ColumnAnnotation(columnName = "countryID", dataType = ColumnAnnotation.DataType.LONG)
    public long countryID;

    /**
     * Transient fields are skipped by Gson both ways, so the status, view and task never appear in
     * toJsonString output.
     */
    public transient OfflineMapStatus offlineMapStatus = OfflineMapStatus.TO_DOWNLOAD;

    public transient View tempView;

    public transient NetworkTask downloadTask;

    /**
     * Not transient, so the child maps are serialized, nested, along with their own children; it
     * carries no ColumnAnnotation.
     */
    public List<MapMetadata> childrens;



    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static MapMetadata fromJson(JSONObject jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), MapMetadata.class);
    }

    /**
     * A running download task gives DOWNLOADING and nothing else is checked. Otherwise later steps
     * override earlier ones. The file check gives DOWNLOADED or TO_DOWNLOAD. A rev differing from
     * the stored downloaded copy gives TO_UPDATE. A download running on a child of a "whole"
     * group gives DOWNLOADING.
     */
    public void resolveStatus(Context context) {
        // A running download is left alone: its files are still shorter than size.
        if(downloadTask != null){
            offlineMapStatus = OfflineMapStatus.DOWNLOADING;
            return;
        }
        // Multi-part branch: every part is compared with the same size, and the loop stops at the
        // first missing, unreadable or wrongly sized part. Example: size 1000 with parts of 1000
        // and 800 bytes; the second part triggers deleteMap, which removes all the parts, and the
        // status becomes TO_DOWNLOAD.
        boolean downloaded = true;
        if(fileNames != null){
            for (File f : Tools.getCustomMapFilesPath(context, this) ) {
                if (downloaded == true && f.exists() && f.canRead()) {
                    if(f.length() != size){
                        Log.v("mapFile", "deleting uncompleted file " + fileName);
                        deleteMap(context);
                        downloaded = false;
                    }
                } else {
                    downloaded = false;
                }
                if(downloaded == false) break;
            }
            offlineMapStatus = downloaded ? OfflineMapStatus.DOWNLOADED : OfflineMapStatus.TO_DOWNLOAD;
        }else {
            // Single-file branch: the status is first set from whether the file exists and is
            // readable, and the length check below can then turn DOWNLOADED back into TO_DOWNLOAD.
            // Example: size 5000 and a 3000-byte file gives DOWNLOADED, then deletion and
            // TO_DOWNLOAD.
            File offlineFile = Tools.getCustomMapFilePath(context, fileName);
            if (offlineFile.exists() && offlineFile.canRead()) {
                offlineMapStatus = OfflineMapStatus.DOWNLOADED;
            } else {
                offlineMapStatus = OfflineMapStatus.TO_DOWNLOAD;
            }

            if (offlineFile.exists() && offlineFile.canRead()){
                if (offlineFile.length() != size){
                    Log.v("mapFile", "deleting uncompleted file " + fileName);
                    deleteMap(context);
                    offlineMapStatus = OfflineMapStatus.TO_DOWNLOAD;
                }
            }
        }

        // Runs after the file checks, so a downloaded copy stored with a different rev gives
        // TO_UPDATE whatever the files showed.
        MapMetadata downloadedMap = LovciVrcholu.getDatabaseHelper().getDownloadedOfflineMap(this);
        if (downloadedMap != null) {
            if (downloadedMap.rev != rev) {
                offlineMapStatus = OfflineMapStatus.TO_UPDATE;
            }
        }
        // mapGroup must not be null here, since compareToIgnoreCase is called on it; the match is
        // case-insensitive, so "Whole" counts too.
        if(mapGroup.compareToIgnoreCase("whole") ==  0){
            if(childrens != null && !childrens.isEmpty()) {
                for (MapMetadata mapMetadata : childrens) {
                    if (mapMetadata.downloadTask != null) {
                        offlineMapStatus = OfflineMapStatus.DOWNLOADING;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes every file the record names and then its downloaded-map database entry, so a later
     * lookup no longer reports an older rev for it.
     */
    private void deleteMap(Context context) {

        // Example: fileNames "a.map,b.map" deletes two files through getCustomMapFilePath; with no
        // fileNames only fileName is deleted. Failed deletions are ignored because the return
        // value of delete is not checked.
        for(String i : (fileNames == null ? new String[]{fileName} : fileNames.split(","))){
            Tools.getCustomMapFilePath(context, i).delete();
        }
        LovciVrcholu.getDatabaseHelper().deleteDownloadedOfflineMap(this);
    }
}
