/*
 * Stand-in backend helper: reads the duration (and video size) of uploaded WAV / MP4 files and
 * draws plain placeholder thumbnails for the seed videos.
 */
package com.bravivio.hzz.backend;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

class Media {

    /** {duration (seconds, 0 when unknown), w, h}. */
    static JSONObject probe(byte[] bytes) {
        JSONObject info = new JSONObject();
        info.put("duration", 0d);
        if (bytes.length > 12 && type(bytes, 0).equals("RIFF") && type(bytes, 8).equals("WAVE")) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int rate = 0;
            for (int offset = 12; offset + 8 <= bytes.length; ) {
                int size = buffer.getInt(offset + 4);
                if (type(bytes, offset).equals("fmt ")) {
                    rate = buffer.getInt(offset + 16);
                }
                if (type(bytes, offset).equals("data") && rate > 0) {
                    info.put("duration", seconds(Math.min(size, bytes.length - offset - 8), rate));
                    break;
                }
                if (size < 0) {
                    break;
                }
                offset += 8 + size + (size & 1);
            }
        } else if (bytes.length > 8 && type(bytes, 4).equals("ftyp")) {
            boxes(ByteBuffer.wrap(bytes), 0, bytes.length, info);
        }
        return info;
    }

    private static double seconds(double units, double perSecond) {
        return perSecond > 0 ? Math.round(units / perSecond * 1000) / 1000d : 0;
    }

    private static void boxes(ByteBuffer buffer, int from, int to, JSONObject info) {
        while (from + 8 <= to) {
            long size = buffer.getInt(from) & 0xffffffffL;
            int headerSize = 8;
            if (size == 1 && from + 16 <= to) {
                size = buffer.getLong(from + 8);
                headerSize = 16;
            } else if (size == 0) {
                size = to - from;
            }
            if (size < headerSize || from + size > to) {
                return;
            }
            String boxType = type(buffer.array(), from + 4);
            int content = from + headerSize;
            int version = size > headerSize ? buffer.get(content) : 0;
            if (boxType.equals("moov") || boxType.equals("trak")) {
                boxes(buffer, content, (int) (from + size), info);
            } else if (boxType.equals("mvhd") && size >= 32) {
                long scale = buffer.getInt(content + (version == 1 ? 20 : 12)) & 0xffffffffL;
                double units = version == 1 ? buffer.getLong(content + 24) : buffer.getInt(content + 16) & 0xffffffffL;
                info.put("duration", seconds(units, scale));
            } else if (boxType.equals("tkhd") && !info.containsKey("w") && size >= headerSize + (version == 1 ? 96 : 84)) {
                int sizeAt = content + (version == 1 ? 88 : 76);
                int width = buffer.getInt(sizeAt) >> 16;
                int height = buffer.getInt(sizeAt + 4) >> 16;
                boolean turned = buffer.getInt(content + (version == 1 ? 52 : 40)) == 0; // rotation matrix a == 0: 90 / 270 degrees
                if (width > 0 && height > 0) {
                    info.put("w", turned ? height : width);
                    info.put("h", turned ? width : height);
                }
            }
            from += size;
        }
    }

    private static String type(byte[] bytes, int at) {
        return new String(bytes, at, 4, StandardCharsets.ISO_8859_1);
    }

    static void png(File file, int seed) throws IOException {
        BufferedImage image = new BufferedImage(180, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((seed & 0xff) / 255f, 0.45f, 0.85f));
        graphics.fillRect(0, 0, 180, 320);
        graphics.dispose();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    /** A placeholder for a seed video that was never shipped: 3 s of silent 8 kHz WAV. */
    static void wav(File file) throws IOException {
        int samples = 24000;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(samples);
        while (buffer.hasRemaining()) {
            buffer.put((byte) 0x80);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), buffer.array());
    }
}
