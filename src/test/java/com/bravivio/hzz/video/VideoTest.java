package com.bravivio.hzz.video;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.hzz.AppTestBase;
import com.bravivio.hzz.utils.AppUtils;


import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okhttp3.*;


/** Helpers of the video tests: direct backend calls, location, list rows. */
abstract class VideoTest extends AppTestBase {

    /** Calls the backend as another client ("a=1&b=2"). */
    static JSONObject post(String path, String form) throws Exception {
        FormBody.Builder b = new FormBody.Builder();
        for (String kv : form.split("&")) b.add(kv.split("=")[0], kv.split("=")[1]);
        return post(path, b.build());
    }

    /** Uploads a file to the backend; returns its URL there. */
    static String upload(String name, byte[] data) throws Exception {
        return post("upload", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(data)).build()).getJSONObject("data").getString("url");
    }

    private static JSONObject post(String path, RequestBody body) throws Exception {
        Request r = new Request.Builder().url(server.url() + path).header("token", "t").post(body).build();
        try (Response res = new OkHttpClient().newCall(r).execute()) {
            return JSON.parseObject(res.body().string());
        }
    }

    /** A silent mono 8 kHz 8-bit WAV of this many milliseconds. */
    static byte[] wav(int ms) {
        ByteBuffer b = ByteBuffer.allocate(44 + 8 * ms).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 8 * ms).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8 * ms);
        return b.array();
    }

    static void locate(double lat, double lng, String city) {
        AMapLocation l = new AMapLocation("");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setProvince("广东省");
        l.setCity(city);
        AppUtils.setMapLocation(l);
    }

    /** The view id of the row at position, null when that row is not laid out. */
    static View row(BravivioRecyclerView<?> list, int position, int id) {
        RecyclerView.ViewHolder h = list.getSuperRecyclerView().findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView.findViewById(id);
    }

    static boolean hasText(View v, String s) {
        return s.equals(((TextView) v).getText().toString());
    }
}
