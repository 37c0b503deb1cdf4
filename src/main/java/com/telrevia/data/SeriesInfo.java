/*
 * Holds one image series' metadata, set either field by field or from a database cursor row. The
 * one-argument cursor constructor reads columns 1 to 11 as stored. The two-argument one decrypts
 * the text columns with MyFolder_DBSeries.DB_KEY, keeps the series number and instance count as
 * plain integers, and also reads successCnt from column 12. The string setters parse numeric text
 * into the int fields.
 */
package com.telrevia.data;

import android.database.Cursor;

import com.telrevia.core.SimpleCrypto;
import com.telrevia.database.MyFolder_DBSeries;

public class SeriesInfo {
    public String uid;
    public int seriesno;
    public String datetime;
    public String modality;
    public String bodypart;
    public int instcnt;
    public String desc;
    public String wadoserver;
    public String thumbnail_uid;
    public String series_key;
    public String serverUid;
    public int successCnt = 0;
    public boolean isChecked;
    public boolean isDownLoading;

    // download mode
    public boolean isCancel;

    public SeriesInfo() {
    }

    /**
     * Column 0 is not read, and the cursor must already be positioned on a row.
     */
    public SeriesInfo(Cursor cr) {
        serverUid = cr.getString(1);
        uid = cr.getString(2);
        seriesno = cr.getInt(3);
        datetime = cr.getString(4);
        modality = cr.getString(5);
        bodypart = cr.getString(6);
        instcnt = cr.getInt(7);
        desc = cr.getString(8);
        wadoserver = cr.getString(9);
        thumbnail_uid = cr.getString(10);
        series_key = cr.getString(11);
    }

    /**
     * bdec is not consulted and only selects this overload; a decryption failure propagates as the
     * thrown Exception.
     */
    public SeriesInfo(Cursor cr, boolean bdec) throws Exception {
        serverUid = SimpleCrypto.decrypt(MyFolder_DBSeries.DB_KEY, cr.getString(1));
        uid = SimpleCrypto.decrypt(MyFolder_DBSeries.DB_KEY, cr.getString(2));
        seriesno = cr.getInt(3);
        datetime = SimpleCrypto.decrypt(MyFolder_DBSeries.DB_KEY, cr.getString(4));
        modality = SimpleCrypto.decrypt(MyFolder_DBSeries.DB_KEY, cr.getString(5));
        bodypart = SimpleCrypto.decrypt(MyFolder_DBSeries.DB_KEY, cr.getString(6));
        instcnt = cr.getInt(7);
        desc = SimpleCrypto.decrypt(MyFolder_DBSeries.DB_KEY, cr.getString(8));
        wadoserver = SimpleCrypto.decrypt(MyFolder_DBSeries.DB_KEY, cr.getString(9));
        thumbnail_uid = SimpleCrypto.decrypt(MyFolder_DBSeries.DB_KEY, cr.getString(10));
        series_key = SimpleCrypto.decrypt(MyFolder_DBSeries.DB_KEY, cr.getString(11));
        successCnt = cr.getInt(12);
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric text such as "12a";
     * setInstCount below behaves the same.
     */
    public void setSeriesNo(String seriesno) {
        this.seriesno = Integer.parseInt(seriesno);
    }

    public void setInstCount(String instcnt) {
        this.instcnt = Integer.parseInt(instcnt);
    }
}
