package com.galbebex.sc_music.views;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import com.galbebex.sc_music.app.MyApp;
import com.galbebex.sc_music.model.Track;
import com.galbebex.sc_music.player_music.MyPlayerService;

/**
 * The home-screen player: shows the current track with the player's controls.
 */
public class PlayerWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Without a service or a current track, the widgets are left as they are.
        MyPlayerService service = MyPlayerService.get(context);
        Track track = MyApp.getInstance().getmCurrentTrack();
        if(service != null && track != null) {
            // The service sends no real ids, so every widget of this provider is updated.
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlayerWidget.class));
            // The widget is drawn from the notification's content view, so both share one layout.
            appWidgetManager.updateAppWidget(ids, service.createNotification(track).contentView);
        }
    }
}
