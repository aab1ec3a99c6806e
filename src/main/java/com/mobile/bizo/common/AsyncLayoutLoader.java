package com.mobile.bizo.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Inflates a layout after the current main-thread message and hands the view to the callback (a
 * suspend-style function of view and continuation; the continuation given is null).
 */
public class AsyncLayoutLoader {
	protected Context context;

	public AsyncLayoutLoader(Context context) {
		this.context = context;
	}

	public void inflate(final int layoutId, final ViewGroup parent, final Function2<View, Continuation<?>, Object> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.invoke(LayoutInflater.from(context).inflate(layoutId, parent, false), null);
			}
		});
	}
}
