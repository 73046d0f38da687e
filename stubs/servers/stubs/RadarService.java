/*
 * Stand-in for the radar image service (https://www.met.hu/img/Rccw/Rccw<yyyyMMdd_HHmm>.jpg, times
 * in UTC): draws a 640x480 JPEG for the asked ten-minute slot, with the slot's time written on it
 * and rain cells in colours of the app's rain colour table, moving from slot to slot. A slot
 * later than now, or a name of another form, is not found.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class RadarService implements HttpHandler {
    private static final Pattern NAME = Pattern.compile("/img/Rccw/Rccw(\\d{8}_\\d{3}0)\\.jpg");
    private static final DateTimeFormatter SLOT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm");

    private final List<Color> rainColors = new ArrayList<>();

    RadarService(File rainTable) throws IOException {
        for (String line : Files.readAllLines(rainTable.toPath())) {
            String[] rgb = line.split(",");
            if (rgb.length == 4) {
                rainColors.add(new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2])));
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher name = NAME.matcher(exchange.getRequestURI().getPath());
        LocalDateTime slot = null;
        if (name.matches()) {
            try {
                slot = LocalDateTime.parse(name.group(1), SLOT);
            } catch (RuntimeException e) {
                slot = null;
            }
        }
        if (slot == null || slot.isAfter(LocalDateTime.now(ZoneOffset.UTC))) {
            StubServers.send(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        StubServers.send(exchange, 200, "image/jpeg", draw(slot));
    }

    /**
     * Each colour of the table gets a cell whose place follows the slot number, so consecutive
     * frames show the cells drifting east.
     */
    private byte[] draw(LocalDateTime slot) throws IOException {
        long step = slot.toEpochSecond(ZoneOffset.UTC) / 600;
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 480);
        for (int i = 0; i < rainColors.size(); i++) {
            int x = (int) ((i * 97 + step * 12) % 640);
            int y = 60 + (i * 53) % 380;
            int radius = 40 - 3 * i;
            g.setColor(rainColors.get(i));
            g.fillOval(x - radius, y - radius, 2 * radius, 2 * radius);
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(slot.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + " UTC", 10, 24);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
