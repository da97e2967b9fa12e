// Stands in for the media side of the app's backend, which can't be had here: the replay addresses
// (on the RTMP server StreamRouter names), the replay chat files (the room messages of a live, kept
// as the chat server passes them on), and the gift art zips (files/gift_<id>.zip) that
// GiftResourceHelper unpacks, made on request from the gift catalogue: plain placeholder frames, the
// <gift name>.json the room reads ({type, time}) and, for the activity's zip, lang.txt (the hot gift
// dialog's texts), the "get" picture and the room button's two states (the nor and hig pictures).
package server;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class RoomMedia {
    static final int FRAMES = 3, GIFT_TIME = 1500;

    /** A room message of a live that is on, as a line of its replay chat file (time: ms into the live). */
    static void record(BackendServer.Live l, int uid, int type, String msg, Gson gson) {
        if (l == null || l.status != 1 || type == 11) return; // gifts: gift/send writes their line
        Map<String, Object> line = new LinkedHashMap<String, Object>();
        line.put("time", System.currentTimeMillis() - l.started);
        line.put("user", uid);
        line.put("type", type);
        line.put("msg", msg);
        l.msgs.add(gson.toJson(line));
    }

    /** Where the RTMP server plays the recording it made of an ended live's stream (its creator's uid, token its id). */
    static String replayAddress(BackendServer.Live l, String base) {
        return "rtmp://" + System.getProperty("itsme.rtmp", URI.create(base).getHost()) + "/vod/" + l.uid + "_" + l.id + ".flv";
    }

    /** The art zip of the gifts (and activity) whose img_bag is name; null if none names it. */
    static byte[] giftZip(String name, BackendServer.Gift[] gifts, Map<String, Object> activity) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean found = false;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (BackendServer.Gift g : gifts) {
                if (!name.equals("gift_" + g.id + ".zip")) continue;
                found = true;
                put(zip, g.name + ".json", ("{\"type\":" + g.type + ",\"time\":" + GIFT_TIME + "}").getBytes(StandardCharsets.UTF_8));
                for (int i = 1; i <= FRAMES; i++) put(zip, "frame_" + i + ".png", png(new Color(255, 60 * i, 90)));
            }
            if (name.equals(activity.get("img_bag")) || name.equals(activity.get("img_bag_live"))) {
                found = true;
                put(zip, "get.png", png(Color.ORANGE));
                put(zip, "act_nor.png", png(Color.PINK));   // the room's activity button, as drawn and pressed
                put(zip, "act_hig.png", png(Color.RED));
                // Read as "Unicode" text: UTF-16 with a byte order mark.
                put(zip, "lang.txt", ("{\"result\":[{\"lang\":\"en\",\"halloweentips1\":\"" + activity.get("title")
                        + "\",\"halloweentips2\":\"" + activity.get("name") + "\"}]}").getBytes(StandardCharsets.UTF_16));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return found ? bytes.toByteArray() : null;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
