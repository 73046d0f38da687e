/*
 * Decodes up to four image files named by intent extras into bitmaps and cycles through them on
 * taps. When a position is given, it first draws a cross on each bitmap at the pixel that
 * MapProcessor computes. All frames are gathered once in onCreate into the frames list, and the
 * click handler then reads that list and the shown index. The order of the extras therefore fixes
 * the tap order, and extras that are missing or fail to decode are skipped without leaving a gap.
 */
package hu.welroro.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import hu.welroro.now.MapProcessor;

import java.util.ArrayList;

/**
 * Shows radar frames full screen: the frame in extra "uri", then on each tap the next of "uri2" to
 * "uri4" when they are given. With "lat", "lon" and "ineov" the place is marked with an X.
 */
public class ImageViewerActivity extends AppCompatActivity {
    /**
     * Decoded frames in extra order. Skipped extras take no slot, so an index here is not the
     * extra's number.
     */
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    /**
     * Index of the frame on screen. It starts at 0, which matches the first frame set in onCreate.
     */
    private int shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        int[] mark = null;
        // The cross position is computed once from lat, lon and ineov. Defaults of 0 and false
        // apply to any of them missing when lat is present.
        if (intent.hasExtra("lat")) {
            mark = new MapProcessor().getPixelFromLocation(new MyLocation(intent.getDoubleExtra("lat", 0),
                    intent.getDoubleExtra("lon", 0), intent.getBooleanExtra("ineov", false)));
        }
        for (String key : new String[]{"uri", "uri2", "uri3", "uri4"}) {
            String uri = intent.getStringExtra(key);
            // decodeFile takes a file path, so only the path part of the URI is used. A null
            // bitmap from an unreadable file is dropped below.
            Bitmap frame = uri == null ? null : BitmapFactory.decodeFile(Uri.parse(uri).getPath());
            if (frame != null) {
                frames.add(mark == null ? frame : marked(frame, mark));
            }
        }

        final ImageView view = new ImageView(this);
        view.setBackgroundColor(Color.BLACK);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (!frames.isEmpty()) {
            view.setImageBitmap(frames.get(0));
        }
        view.setOnClickListener(v -> {
            if (frames.size() > 1) {
                // Wraps around: with three frames the index runs 0, 1, 2, 0.
                shown = (shown + 1) % frames.size();
                view.setImageBitmap(frames.get(shown));
            }
        });
        setContentView(view);
    }

    private static Bitmap marked(Bitmap frame, int[] mark) {
        // Drawing needs a mutable bitmap, so the frame is copied as ARGB_8888 and the copy is
        // returned in its place.
        Bitmap copy = frame.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        Canvas canvas = new Canvas(copy);
        // Two 3-pixel black diagonals cross at the mark, each reaching 12 pixels out on both axes.
        // For a mark at (100, 50) they run from (112, 62) to (88, 38) and from (112, 38) to (88,
        // 62).
        canvas.drawLine(mark[0] + 12, mark[1] + 12, mark[0] - 12, mark[1] - 12, paint);
        canvas.drawLine(mark[0] + 12, mark[1] - 12, mark[0] - 12, mark[1] + 12, paint);
        return copy;
    }
}
