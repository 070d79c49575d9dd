/*
 * Stand-in backend helper: reads the duration (and video size) of uploaded WAV / MP4 files and
 * draws plain placeholder thumbnails for the seed videos.
 */
package com.bravivio.hzz.backend;

import com.alibaba.fastjson.JSONObject;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

class Media {

    /** {duration (seconds, 0 when unknown), w, h}. */
    static JSONObject probe(byte[] b) {
        JSONObject m = new JSONObject();
        m.put("duration", 0d);
        if (b.length > 12 && type(b, 0).equals("RIFF") && type(b, 8).equals("WAVE")) {
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            int rate = 0;
            for (int p = 12; p + 8 <= b.length; ) {
                int n = bb.getInt(p + 4);
                if (type(b, p).equals("fmt ")) rate = bb.getInt(p + 16);
                if (type(b, p).equals("data") && rate > 0) {
                    m.put("duration", seconds(Math.min(n, b.length - p - 8), rate));
                    break;
                }
                if (n < 0) break;
                p += 8 + n + (n & 1);
            }
        } else if (b.length > 8 && type(b, 4).equals("ftyp")) {
            boxes(ByteBuffer.wrap(b), 0, b.length, m);
        }
        return m;
    }

    private static double seconds(double units, double perSecond) {
        return perSecond > 0 ? Math.round(units / perSecond * 1000) / 1000d : 0;
    }

    private static void boxes(ByteBuffer b, int from, int to, JSONObject m) {
        while (from + 8 <= to) {
            long size = b.getInt(from) & 0xffffffffL;
            int hdr = 8, c;
            if (size == 1 && from + 16 <= to) {
                size = b.getLong(from + 8);
                hdr = 16;
            } else if (size == 0) size = to - from;
            if (size < hdr || from + size > to) return;
            String t = type(b.array(), from + 4);
            c = from + hdr;
            int v = size > hdr ? b.get(c) : 0;
            if (t.equals("moov") || t.equals("trak")) boxes(b, c, (int) (from + size), m);
            else if (t.equals("mvhd") && size >= 32) {
                long scale = b.getInt(c + (v == 1 ? 20 : 12)) & 0xffffffffL;
                double units = v == 1 ? b.getLong(c + 24) : b.getInt(c + 16) & 0xffffffffL;
                m.put("duration", seconds(units, scale));
            } else if (t.equals("tkhd") && !m.containsKey("w") && size >= hdr + (v == 1 ? 96 : 84)) {
                int o = c + (v == 1 ? 88 : 76), w = b.getInt(o) >> 16, h = b.getInt(o + 4) >> 16;
                boolean turned = b.getInt(c + (v == 1 ? 52 : 40)) == 0; // rotation matrix a == 0: 90 / 270 degrees
                if (w > 0 && h > 0) {
                    m.put("w", turned ? h : w);
                    m.put("h", turned ? w : h);
                }
            }
            from += size;
        }
    }

    private static String type(byte[] b, int at) {
        return new String(b, at, 4, StandardCharsets.ISO_8859_1);
    }

    static void png(File f, int seed) throws IOException {
        BufferedImage i = new BufferedImage(180, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = i.createGraphics();
        g.setColor(Color.getHSBColor((seed & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 180, 320);
        g.dispose();
        f.getParentFile().mkdirs();
        ImageIO.write(i, "png", f);
    }

    /** A placeholder for a seed video that was never shipped: 3 s of silent 8 kHz WAV. */
    static void wav(File f) throws IOException {
        int n = 24000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(n);
        while (b.hasRemaining()) b.put((byte) 0x80);
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), b.array());
    }
}
