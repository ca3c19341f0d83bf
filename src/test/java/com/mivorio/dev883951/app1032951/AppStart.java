/*
 * Drives two screens end to end. start serves an RSS feed from a local HttpServer and calls show
 * for each activity class. show registers service binders, builds the activity, feeds it every
 * started service intent, lays out its list and prints the toolbar, the rows, the visible controls
 * and the now-playing text. The services map links binding and delivery: bind stores each created
 * service by class name, and deliverStartedServices hands start intents to those same instances.
 */
package com.mivorio.dev883951.app1032951;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric, the host here: each launcher activity is created, the system's part
 * (bound services, started service intents, the remote content on localhost:8089) is played, and what each
 * screen shows is printed. Run it with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Two items whose enclosures point back at the same local server; only /podcast.xml is
     * registered, so only the feed itself is served.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Weekly</title>"
            + "<item><title>Episode 1</title><description>The first episode</description>"
            + "<enclosure url=\"http://localhost:8089/audio/episode1.wav\" type=\"audio/wav\"/></item>"
            + "<item><title>Episode 2</title><description>The second episode</description>"
            + "<enclosure url=\"http://localhost:8089/audio/episode2.wav\" type=\"audio/wav\"/></item>"
            + "</channel></rss>";

    /**
     * Keyed by class name, so a started intent, which names its component by class name, reaches
     * the instance that was bound.
     */
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        // Created outside the try: if port 8089 cannot be bound, the run fails here with nothing
        // to stop. A backlog of 0 takes the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/podcast.xml", exchange -> {
            final byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
            // Headers with the exact byte length must go out before the body is written; close
            // ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            show(Audio610761.class);
            show(Audio610763.class);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Binders are registered before the activity is built, so binds made during setup connect.
     * setup runs create, start and resume, and the delivery that follows runs the service work the
     * activity started.
     */
    private void show(final Class<? extends AppCompatActivity> type) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        bind(app, AudioCacheService.class);
        bind(app, AudioService.class);
        final AppCompatActivity activity = Robolectric.buildActivity(type).setup().get();
        deliverStartedServices(app);

        final StringBuilder out = new StringBuilder("\n== ").append(type.getSimpleName()).append(" ==\n");
        out.append("Toolbar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // An exact 480 by 4000 pass makes the RecyclerView create and bind holders. Only laid-out
        // rows have one, so every row must fit within 4000 px.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final View row = list.findViewHolderForAdapterPosition(i).itemView;
            out.append(String.format("  %d. %s - %s %s%n", i + 1, text(row, R.id.row_title),
                    text(row, R.id.row_description), text(row, R.id.row_status)));
        }
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Visible controls print padded and hidden ones vanish, for example "[ Prev  Pause  Next
        // ]".
        out.append("Controls: [").append(shown(activity, R.id.prev, "Prev")).append(shown(activity, R.id.play, "Play"))
                .append(shown(activity, R.id.pause, "Pause")).append(shown(activity, R.id.next, "Next"))
                .append(shown(activity, R.id.indicator_shuffle, "Shuffle"))
                .append(shown(activity, R.id.indicator_repeat, "Repeat")).append("]\n");
        out.append("Now playing: ").append(text(activity.getWindow().getDecorView(), R.id.track_title))
                .append("  ").append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
                .append(text(activity.getWindow().getDecorView(), R.id.time_total))
                .append("  seek ").append(seekBar.getProgress()).append('/').append(seekBar.getMax()).append('\n');
        System.out.print(out);
    }

    /** Lets a bind to the service reach the service's own binder, as the system would (the player's binder answers any intent). */
    private void bind(final Application app, final Class<? extends Service> type) {
        // create runs onCreate before the binder is taken; onBind is called once, with a null
        // intent, and that one binder serves every matching bind.
        final Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        if (type == AudioService.class) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type), service.onBind(null));
        }
    }

    /** Hands every started service intent to its service, the way the system would, until none is left. */
    private void deliverStartedServices(final Application app) throws Exception {
        // Idling first runs posted work, so the starts it makes are queued before the loop reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                final IntentService service = Robolectric.buildIntentService(
                        type.asSubclass(IntentService.class), intent).create().get();
                // onHandleIntent is protected, so it is called through reflection with
                // setAccessible. getDeclaredMethod finds it only when the service class itself
                // declares it, and it runs synchronously on the calling thread.
                final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (services.containsKey(type.getName()) && intent.getAction() != null
                    && !intent.getAction().endsWith(".action.START")) {
                // Robolectric records binds among the started services too: they carry no action, or START.
                services.get(type.getName()).onStartCommand(intent, 0, 1);
            }
            // Idling after each delivery lets its results run and may queue further starts; the
            // loop ends only when the queue is empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(final View parent, final int id) {
        // The id must name a TextView in parent's tree; a missing view throws
        // NullPointerException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String shown(final Activity activity, final int id, final String word) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? " " + word + " " : "";
    }
}
