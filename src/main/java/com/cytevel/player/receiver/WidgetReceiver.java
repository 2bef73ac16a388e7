package com.cytevel.player.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.cytevel.player.service.CytevelService;

/**
 * The home screen widget. The service draws it: every start of CytevelService ends in
 * updateWidget, which sets the play state and binds the buttons.
 */
public class WidgetReceiver extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, CytevelService.class));
	}
}
